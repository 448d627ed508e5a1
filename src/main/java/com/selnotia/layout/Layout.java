package com.selnotia.layout;

/**
 * A shape that a selection takes as a whole: the path of its points and the box around them.
 */
class Layout {

	PathPoints shape = new PathPoints();

	/**
	 * The number of points of the path of the shape.
	 */
	int itemCount() {
		return shape.getPoints().count;
	}

	/**
	 * Writes the anchor of the shape, the top left corner of its box, into the first two entries
	 * of bounds.
	 */
	void fillBounds(int[] bounds) {
		bounds[0] = shape.left;
		bounds[1] = shape.top;
	}
}
