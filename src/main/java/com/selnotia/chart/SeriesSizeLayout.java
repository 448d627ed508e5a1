package com.selnotia.chart;

import com.selnotia.style.RenderContext;

/**
 * A series layout that accepts series by their kind and lays out its drop lines in the layout
 * phase.
 */
public abstract class SeriesSizeLayout extends LabelSeries
{
	public SeriesSizeLayout(PlotRenderer sheet)
	{
		super(sheet);
	}

	@Override
	public boolean accepts(SeriesData series)
	{
		return acceptsType(series);
	}

	public abstract boolean acceptsType(SeriesData series);

	@Override
	public void paintLabels(RenderContext g)
	{
		layoutDropLines(g);
	}

	public abstract void layoutDropLines(RenderContext g);
}
