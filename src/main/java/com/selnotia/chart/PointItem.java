package com.selnotia.chart;

import com.selnotia.style.RenderContext;

/**
 * The drawing of one error bar of a series: a bar for each point of the series, followed, when
 * the error bar ends in a cap, by the cap across the end of each bar, drawn in the line format of
 * the error bar. The series layout sets them in pixels of the plot.
 */
class PointItem extends LineSegment
{
	/**
	 * The error bar drawn.
	 */
	ErrorBar seriesLine;

	private int count;

	PointItem(SeriesRenderer owner)
	{
		super(owner.sheet);
	}

	/**
	 * Drawn unless its format has no line.
	 */
	@Override
	boolean isVisible()
	{
		return !seriesLine.getFormat().getPageSetup().isNone();
	}

	void setSeries(ErrorBar line)
	{
		seriesLine = line;
		setValidation(line.getFormat());
	}

	/**
	 * Sizes the item to count bars, and as many caps when the error bar has them.
	 */
	void setCount(int count)
	{
		this.count = count;
		super.setCount(seriesLine.hasError() ? count * 2 : count);
	}

	/**
	 * Sets the bar of the point at the index, from its start to its end, each given across (y)
	 * then along (x).
	 */
	void setBar(int index, int y1, int x1, int y2, int x2)
	{
		setRect(index, x1, y1, x2, y2);
	}

	/**
	 * Sets the cap across the end of the bar of the point at the index.
	 */
	void setError(int index, int y1, int x1, int y2, int x2)
	{
		setRect(count + index, x1, y1, x2, y2);
	}

	void paint(RenderContext g)
	{
		draw(g);
	}
}
