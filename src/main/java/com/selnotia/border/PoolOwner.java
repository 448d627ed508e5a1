package com.selnotia.border;

import com.selnotia.b.a.curve.CurvePoint;

/**
 * The points of a side of a path, as a painter fills, joins and caps them.
 */
public class PoolOwner {
	private final CurvePoint[] points;

	public PoolOwner(CurvePoint[] points) {
		this.points = points;
	}

	public int size() {
		return points.length;
	}

	public CurvePoint get(int index) {
		return points[index];
	}
}
