package com.selnotia.chart.hull;

import com.selnotia.chart.hull.render.Gradient;

/**
 * The walls of the plot box on which the grid lines of an axis are drawn: the wall its forward
 * lines run on and the wall its backward lines run on.
 */
class ScaleSource
{
	private final Gradient forward = new Gradient();

	private final Gradient backward = new Gradient();

	Gradient getForward()
	{
		return forward;
	}

	Gradient getBackward()
	{
		return backward;
	}
}
