package com.selnotia.chart;

/**
 * The settings of a chart's 3D view as a file reads and writes them: the rotation (left margin)
 * and elevation (top margin) in degrees, the perspective (right margin), the height (bottom
 * margin) and depth (spacing) of the plot in percent of its width, and whether the axes stand at
 * right angles (visible).
 */
public interface PlotAreaSettings
{
	int getSpacing();

	void setRightMargin(int value);

	void setHidden(boolean value);

	int getBottomMargin();

	void setBottomMargin(int value);

	int getLeftMargin();

	void setTopMargin(int value);

	void setLeftMargin(int value);

	void setSpacing(int value);

	boolean isVisible();

	int getTopMargin();

	int getRightMargin();
}
