package com.selnotia.chart;

import com.selnotia.style.RenderContext;

/**
 * The line an axis layout draws for one data point of its axis, such as a grid line at the
 * point's value: its segments are set by the layout, and they are drawn in the line of the point,
 * an automatic line in the point's colour and weight.
 */
class LineLayout extends LineSegment
{
	DataLayer spec;

	LineLayout(LayoutNode parent)
	{
		super(parent.context);
	}

	/**
	 * spec must be set through setSpec before painting.
	 */
	@Override
	public void paintTo(RenderContext g)
	{
		plot.drawRotated(g, spec.getPageSetup(), spec.getColumnCount(), spec.getRowCount());
	}

	/**
	 * Draws the segments of the line while the point is visible.
	 */
	public void paint(RenderContext g)
	{
		draw(g);
	}

	@Override
	ValidationException validation()
	{
		return spec;
	}

	void setSpec(DataLayer spec)
	{
		this.spec = spec;
	}
}
