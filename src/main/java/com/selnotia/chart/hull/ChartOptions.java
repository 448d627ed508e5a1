package com.selnotia.chart.hull;

import com.selnotia.chart.render.shape.Vertex;

/**
 * The options of a three-dimensional series renderer that ChartRenderer's accessors read: the
 * number of items, the kind of the shape, the major and minor corners of its box and whether it
 * is shown. No renderer of the plot reads them while it draws.
 */
interface ChartOptions
{
	int getMinorStyle();

	short kindFor(boolean flag);

	Vertex getMajor();

	Vertex getMinor();

	boolean isVisible();
}
