package com.selnotia.chart;

import java.util.ArrayList;

/**
 * The points of the slices of a pie plot, in the order of the slices.
 */
class SliceValues extends ArrayList<DataPoint>
{
	private static final long serialVersionUID = 1L;
}
