package com.selnotia.ss;

import com.selnotia.pool.CommentShapeImp;

/**
 * The place of a drawing in the drawing table of its sheet: the shape and the slot it holds.
 */
public class CopyStrategy {

	public final CommentShapeImp shape;

	/** The slot of the shape in the drawing table; 0 until the sheet assigns one. */
	public int slot;

	public CopyStrategy(CommentShapeImp shape) {
		this.shape = shape;
	}
}
