package com.selnotia.chart;

import com.selnotia.drawing.ShapeProperties;

/**
 * The shape properties of a chart element over its line and fill formats: what is read or
 * written here goes to those formats, and the shadow is kept with the line.
 */
public class ShapeFormatImpl implements ShapeProperties
{
	private final ChartSheet chart;

	private final PageSetup line;

	private final PageSetup fill;

	/**
	 * The chart the element belongs to may be null; line or fill is null for an element without
	 * one.
	 */
	public ShapeFormatImpl(ChartSheet chart, PageSetup line, PageSetup fill)
	{
		this.chart = chart;
		this.line = line;
		this.fill = fill;
	}

	@Override
	public boolean hasFill()
	{
		return fill != null;
	}

	@Override
	public PageSetup getFill()
	{
		return fill;
	}

	@Override
	public boolean hasLine()
	{
		return line != null;
	}

	@Override
	public PageSetup getLine()
	{
		return line;
	}

	@Override
	public boolean hasShadow()
	{
		return line != null && line.hasShadow();
	}

	@Override
	public void setShadow(boolean shadow)
	{
		if (line != null)
			line.setShadow(shadow);
	}

	@Override
	public String getShadowXml()
	{
		return line != null ? line.getShadowXml() : null;
	}

	@Override
	public void setShadowXml(String xml)
	{
		if (line != null)
			line.setShadowXml(xml);
	}

	@Override
	public boolean isDefault()
	{
		return (fill == null || fill.isDefault()) && (line == null || line.isDefault());
	}

	@Override
	public void resetDefaults()
	{
		if (fill != null)
			fill.reset();
		if (line != null)
			line.reset();
	}
}
