package com.selnotia.drawing;

import com.selnotia.graphics.Range;

/**
 * A shape together with the cell range it is placed over.
 */
public class ShapeInfo {

	private final Shape shape;

	private final Range range;

	public ShapeInfo(Shape shape, Range range) {
		this.shape = shape;
		this.range = range;
	}

	public Shape getShape() {
		return shape;
	}

	public Range getRange() {
		return range;
	}
}
