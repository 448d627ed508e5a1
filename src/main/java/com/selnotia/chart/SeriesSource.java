package com.selnotia.chart;

/**
 * The options of one point of a series renderer of a three-dimensional plot: the renderer, the
 * chart it is drawn in and the data point it stands for. The label shape of the point reads them.
 */
public class SeriesSource extends PointOptions
{
	/**
	 * The data point; set when the renderer is bound to its series.
	 */
	public DataPoint point;

	public SeriesSource(ChartSeriesBase renderer)
	{
		super(renderer.view.getBook());
	}
}
