package com.selnotia.chart;

/**
 * A series layout that accepts series by their chart type.
 */
public abstract class SeriesPlot extends LabelSeries
{
	public SeriesPlot(PlotRenderer sheet)
	{
		super(sheet);
	}

	@Override
	public boolean accepts(SeriesData series)
	{
		return acceptsSeries(series);
	}

	public abstract boolean acceptsSeries(SeriesData series);
}
