package com.selnotia.chart.hull;

import com.selnotia.chart.render.shape.Vertex;

/**
 * A point where two edges of an outline cross, with the first two hull indices that meet it.
 */
class HullEntry
{
	final Vertex point = new Vertex();
	int startIndex;
	int endIndex;
}
