package com.selnotia.chart;

import com.selnotia.style.Box;

/**
 * The second plot of a pie of pie: the slices of the points that the settings split off from the
 * first plot, drawn beside it.
 */
class BarSeriesPainter extends SeriesPlot
{
	private final PieSeries owner;

	BarSeriesPainter(PlotRenderer renderer, PieSeries owner)
	{
		super(renderer);
		this.owner = owner;
	}

	/**
	 * The right part of the area of the series, beside the first plot, scaled by the size of the
	 * second plot in percent of the first.
	 */
	@Override
	Box getArea(Box area)
	{
		area.setBoundsFrom(getBounds());
		int left = area.originX + area.width * 55 / 100;
		int width = area.getRight() - left;
		int side = Math.min(width, area.height) * Math.min(getSettings().getSecondPieSize(), 100) / 100;
		area.setBounds(left + (width - side) / 2, area.getCenterY() - side / 2, side, side);
		return area;
	}

	@Override
	public boolean acceptsSeries(SeriesData series)
	{
		return owner.acceptsSeries(series);
	}
}
