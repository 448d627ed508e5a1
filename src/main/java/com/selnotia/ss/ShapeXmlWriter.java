package com.selnotia.ss;

import com.selnotia.drawing.DrawingObject;
import com.selnotia.spreadsheet.SheetDrawingWriter;

import java.io.StringWriter;

/**
 * Writes the VML of one kind of shape: the shapetype it uses, once, and each shape.
 */
public abstract class ShapeXmlWriter {

	public abstract void writeShapeType(StringWriter sw);

	public abstract void writeShape(StringWriter sw, DrawingObject shape, SheetDrawingWriter ctx);
}
