package com.selnotia.chart;

/**
 * The options of one point of a series layout: the series layout it belongs to and the chart it is
 * drawn in. The label shape of the point reads them.
 */
public class PointOptions
{
	/**
	 * The series layout of the point, or null for a point of a three-dimensional plot.
	 */
	public final LabelSeries series;

	/**
	 * The chart the point is drawn in.
	 */
	public final ChartSheet chart;

	public PointOptions(LabelSeries series)
	{
		this.series = series;
		this.chart = series.sheet.getBook();
	}

	/**
	 * The options of a point drawn by a renderer that is no series layout.
	 */
	protected PointOptions(ChartSheet chart)
	{
		this.series = null;
		this.chart = chart;
	}
}
