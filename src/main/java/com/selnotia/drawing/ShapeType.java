package com.selnotia.drawing;

/**
 * Object types of the drawing objects that a sheet's drawing creates by number.
 */
public final class ShapeType {

	/**
	 * A cell comment, the type that the drawing code reads comments by.
	 */
	public static final int COMMENT = 4;

	private ShapeType() {
	}
}
