package com.selnotia.ss;

import com.selnotia.pool.CommentShapeImp;
import com.selnotia.pool.DrawingId;

/**
 * A drawing of a book with the id it is found by.
 */
public class DrawingEntry
{
	private final DrawingId id;
	private final CommentShapeImp drawing;

	public DrawingEntry(DrawingId id, CommentShapeImp drawing)
	{
		this.id = id;
		this.drawing = drawing;
	}

	public DrawingId getId()
	{
		return id;
	}

	public CommentShapeImp getDrawing()
	{
		return drawing;
	}
}
