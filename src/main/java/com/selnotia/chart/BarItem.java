package com.selnotia.chart;

import com.selnotia.style.RenderContext;

/**
 * The drawing of one trend line of a series: its segments, set by the series layout in pixels of
 * the plot, drawn in the line format of the trend line. A curve, laid out in several steps, is
 * drawn as one polyline through the ends of its segments.
 */
class BarItem extends LineSegment
{
	/**
	 * The trend line drawn.
	 */
	Trendline barSeries;

	private final SeriesRenderer owner;

	BarItem(SeriesRenderer owner)
	{
		super(owner.sheet);
		this.owner = owner;
	}

	/**
	 * Drawn unless its format has no line.
	 */
	@Override
	boolean isVisible()
	{
		return !barSeries.getFormat().getPageSetup().isNone();
	}

	/**
	 * An automatic line takes the colour of the series.
	 */
	@Override
	public void paintTo(RenderContext g)
	{
		PlotRenderer.applyLine(g, barSeries.getFormat().getPageSetup(), owner.seriesData.getIndex());
	}

	void setData(Trendline line)
	{
		barSeries = line;
		setValidation(line.getFormat());
	}

	/**
	 * Sizes the line to the number of segments; steps is the number of steps it was laid out in,
	 * more than one for a curve.
	 */
	void setCount(int segments, int steps)
	{
		setQuad(steps > 1);
		setCount(segments);
	}

	/**
	 * Sets the segment at the index, from its start to its end, each given across (y) then along
	 * (x).
	 */
	void setSegment(int index, int y1, int x1, int y2, int x2)
	{
		setRect(index, x1, y1, x2, y2);
	}

	void paint(RenderContext g)
	{
		draw(g);
	}
}
