package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;

import java.io.StringWriter;

/**
 * Writes the shapes of one kind to a VML drawing part: each shape, and once the shape type they
 * refer to.
 */
public abstract class ShapeWriterBase
{
	/**
	 * Writes the VML shape element of the shape.
	 */
	public abstract void writeShape(StringWriter out, Shape shape, WriteContext context);

	/**
	 * Writes the VML shapetype element that the shapes refer to.
	 */
	public abstract void writeShapeType(StringWriter out);

	/**
	 * The x:Anchor text of a form control: its first column, the pixel offset into it, its first
	 * row and the offset into it, then the same four for the bottom-right corner.
	 */
	protected static String anchorString(Shape shape)
	{
		ControlProps anchor = (ControlProps) shape.getProperties();
		return anchor.firstCol + ", " + anchor.firstColOffset + ", " + anchor.firstRow + ", " + anchor.firstRowOffset + ", "
				+ anchor.lastCol + ", " + anchor.lastColOffset + ", " + anchor.lastRow + ", " + anchor.lastRowOffset;
	}
}
