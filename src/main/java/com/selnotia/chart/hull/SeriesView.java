package com.selnotia.chart.hull;

import com.selnotia.chart.ChartShape;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.SeriesSource;

/**
 * The label shape of one point of a series that a hull renderer draws.
 */
class SeriesView extends ChartShape
{
	SeriesView(PlotRenderer view, SeriesSource source)
	{
		super(view, source);
	}
}
