package com.selnotia.layout;

import com.selnotia.border.Rect;
import com.selnotia.style.PointList;

/**
 * The points of a path and the box around them.
 */
class PathPoints extends Rect {

	private final PointList points = new PointList();

	PointList getPoints() {
		return points;
	}
}
