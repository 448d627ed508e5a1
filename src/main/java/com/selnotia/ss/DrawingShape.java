package com.selnotia.ss;

import com.selnotia.border.DrawAction;
import com.selnotia.border.Graphics2;
import com.selnotia.pool.CommentShapeImp;

/**
 * A shape of a sheet that draw actions are applied to.
 */
public class DrawingShape extends CommentShapeImp {

	/**
	 * Applies the action to this shape on the graphics.
	 */
	public void draw(Graphics2 g, DrawAction action) {
		action.apply(g, this);
	}
}
