package com.selnotia.drawing;

import com.selnotia.chart.PageSetup;

/**
 * The shape properties of a chart element: the fill of its area, the line of its frame and its
 * shadow. An element may have no fill or no line of its own.
 */
public interface ShapeProperties
{
	boolean hasFill();

	PageSetup getFill();

	boolean hasLine();

	PageSetup getLine();

	boolean hasShadow();

	void setShadow(boolean shadow);

	/**
	 * The effect list of the shadow as read, or null for the default shadow.
	 */
	String getShadowXml();

	void setShadowXml(String xml);

	/**
	 * True when the fill and the line are both default.
	 */
	boolean isDefault();

	/**
	 * Sets the fill and the line back to their defaults.
	 */
	void resetDefaults();
}
