package com.selnotia.chart;

import com.selnotia.style.Box;

/**
 * The options of one slice of a pie plot: its point, its label, the box of its circle (moved out
 * by its explosion) and its outline.
 */
class PointEntry extends PointOptions
{
	DataPoint point;

	ChartShape label;

	final Box box = new Box();

	final SliceOutline outline = new SliceOutline();

	PointEntry(LabelSeries series)
	{
		super(series);
	}
}
