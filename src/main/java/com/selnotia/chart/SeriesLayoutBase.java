package com.selnotia.chart;

/**
 * A series layout whose points are joined by lines while the series of the group are not stacked.
 */
public abstract class SeriesLayoutBase extends SeriesRenderer
{
	public SeriesLayoutBase(PlotRenderer sheet)
	{
		super(sheet);
	}

	/**
	 * The settings of the group the series is stacked by.
	 */
	ChartSettings getLayout()
	{
		return getSettings();
	}

	/**
	 * Whether the points are joined by the series lines of the group.
	 */
	boolean hasConnectors()
	{
		return getSettings().getSeriesLines().isVisible();
	}
}
