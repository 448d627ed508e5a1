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

	public DoubleRect(DoubleRect other)
	{
		setBounds(other.left, other.top, other.right, other.bottom);
		firstColWidth = other.firstColWidth;
		lastColWidth = other.lastColWidth;
		firstRowHeight = other.firstRowHeight;
		lastRowHeight = other.lastRowHeight;
		leftWidth = other.leftWidth;
		rightWidth = other.rightWidth;
		topHeight = other.topHeight;
		bottomHeight = other.bottomHeight;
	}

	public DoubleRect(IntRect other)
	{
		setBounds(other.left, other.top, other.right, other.bottom);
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
