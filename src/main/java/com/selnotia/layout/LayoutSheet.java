package com.selnotia.layout;

import com.selnotia.pool.CommentShapeImp;
import com.selnotia.ss.SheetContext2;

/**
 * The sheet a sheet layout lays out: its context, and the drawing table that the drawings of the
 * layout enter and leave.
 */
public interface LayoutSheet
{
	SheetContext2 getContext();

	/**
	 * Gives the drawing the next free slot of the table.
	 */
	void addDrawing(CommentShapeImp drawing);

	/**
	 * Puts the drawing into the table at its slot.
	 */
	void registerDrawing(CommentShapeImp drawing);

	void unregisterDrawing(CommentShapeImp drawing);

	void onDrawingAdded(CommentShapeImp drawing);

	void onDrawingRemoved(CommentShapeImp drawing);
}
