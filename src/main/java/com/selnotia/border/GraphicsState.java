package com.selnotia.border;

/**
 * The drawing state of a surface, as getState takes it and setState puts it back: the pen, brush
 * and text colours, the font and the shape mode.
 */
public class GraphicsState
{
	final int penColor;
	final int brushColor;
	final int textColor;
	final FontInfo font;
	final short shapeMode;

	GraphicsState(int penColor, int brushColor, int textColor, FontInfo font, short shapeMode)
	{
		this.penColor = penColor;
		this.brushColor = brushColor;
		this.textColor = textColor;
		this.font = font;
		this.shapeMode = shapeMode;
	}
}
