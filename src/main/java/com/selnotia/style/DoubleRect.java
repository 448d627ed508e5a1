package com.selnotia.style;

/**
 * A rectangle in double coordinates, with the sizes of the first and last rows and columns it
 * spans and the widths of the cells at its four edges when it is taken from an anchor.
 */
public class DoubleRect
{
	public double left;
	public double top;
	public double right;
	public double bottom;

	public double firstColWidth;
	public double lastColWidth;
	public double firstRowHeight;
	public double lastRowHeight;

	public double leftWidth;
	public double rightWidth;
	public double topHeight;
	public double bottomHeight;

	public DoubleRect()
	{
	}

	public DoubleRect(double left, double top, double right, double bottom)
	{
		setBounds(left, top, right, bottom);
	}

	public void setBounds(double left, double top, double right, double bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void setFrom(Box box)
	{
		setBounds(box.originX, box.originY, box.originX + box.width, box.originY + box.height);
	}

	public double getWidth()
	{
		return right - left;
	}

	public double getHeight()
	{
		return bottom - top;
	}

	public boolean isEmpty()
	{
		return right <= left || bottom <= top;
	}

	@Override
	public String toString()
	{
		return "DoubleRect(" + left + "," + top + "," + right + "," + bottom + ")";
	}
}
