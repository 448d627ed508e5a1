package com.selnotia.border;

import com.selnotia.ss.DrawingShape;

/**
 * Something done to a shape of a sheet on a drawing surface, such as painting it or its
 * selection.
 */
public interface DrawAction {

	/**
	 * Does the action to the shape on the surface.
	 */
	void apply(Graphics2 g, DrawingShape shape);
}
