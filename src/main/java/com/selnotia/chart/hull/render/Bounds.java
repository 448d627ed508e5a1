package com.selnotia.chart.hull.render;

import com.selnotia.chart.render.shape.Vertex;

/**
 * Bounding box of a hull: its minimum and maximum corners. The corners are owned here and
 * filled in place.
 */
public class Bounds {

	private final Vertex min = new Vertex();

	private final Vertex max = new Vertex();

	public Vertex min() {
		return min;
	}

	public Vertex max() {
		return max;
	}
}
