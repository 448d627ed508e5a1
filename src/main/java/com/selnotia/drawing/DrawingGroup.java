package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * The drawings of a workbook, one for each sheet that has one, in the order they were added; a
 * drawing's index is its place in the group.
 */
public class DrawingGroup
{
	private final ArrayList<ShapeGroup> drawings = new ArrayList<ShapeGroup>();

	public void addDrawing(ShapeGroup drawing)
	{
		drawing.index = drawings.size();
		drawings.add(drawing);
	}

	public void clear()
	{
		drawings.clear();
	}
}
