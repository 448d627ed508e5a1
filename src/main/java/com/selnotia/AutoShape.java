/*
 * Wraps a drawing shape as an auto shape with type codes 0 to 3, passing text reads and writes
 * straight to that shape.
 */
package com.selnotia;

/**
 * Represents common auto shapes.
 */
public class AutoShape extends ShapeObj
{
	public static final short Rectangle = 0;
	public static final short Oval = 1;
	public static final short Line = 2;
	public static final short TextBox = 3;
	/**
	 * setText writes only while this holds 20; any other value makes it return without changing
	 * the text.
	 */
	int textLocked = 20;

	AutoShape(com.selnotia.drawing.Shape shapeImp, short shapeType)
	{
		super(shapeImp,shapeType);
	}

	public String getText()
	{
		return shapeObject.getText();
	}

	public void setText(String strText)
	{
		if (textLocked != 20)
			return;
		shapeObject.setText(strText);
	}
}
