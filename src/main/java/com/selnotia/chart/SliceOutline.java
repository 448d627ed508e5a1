package com.selnotia.chart;

import com.selnotia.style.PointList;

/**
 * The outline of a slice: the centre of its circle, then the points of its arc, from the angle it
 * starts at over the angle it sweeps, in degrees clockwise from the right of the circle.
 */
class SliceOutline extends PointList
{
	double start;

	double sweep;
}
