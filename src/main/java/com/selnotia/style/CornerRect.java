package com.selnotia.style;

import com.selnotia.math.ByteConverter;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * CornerRect is used to represent a rectangle given by two corner points
 * (x1, y1) and (x2, y2).
 */
public class CornerRect extends AbstractValue
{
	/**
	 * Corners may be stored in any order. The getMin and getMax methods and toBox order them.
	 */
	public int x1;

	public int y1;

	public int x2;

	public int y2;

	@Override
	public Mutable newInstance(CopyInfo copyinfo)
	{
		// The new instance has all corners at 0, and copy supplies the values.
		return new CornerRect();
	}

	/**
	 * Copies or clones specified value object into this object. This method
	 * assigns values of instance variables of this object with values of the
	 * instance variables of the specified source object. The information about
	 * the copy operation is provided by {@link CopyInfo} object.
	 * 
	 * @param other
	 *            the source object, an instance of {@link CornerRect} class.
	 * @param copyInfo
	 *            information about the copy operation.
	 * @throws ClassCastException
	 *             if <code>other</code> object type is not equal to this
	 *             object type.
	 * @throws NullPointerException
	 *             if <code>other</code> is <code>null</code>.
	 */
	@Override
	public void copy(Const other, CopyInfo copyInfo)
	{
		super.copy(other, copyInfo);

		CornerRect r = (CornerRect) other;
		x1 = r.x1;
		y1 = r.y1;
		x2 = r.x2;
		y2 = r.y2;
	}	
	
	/**
	 * Converts corner rectangle to a rectangle.
	 * @param box instance of {@link Box} to receive the calculations.
	 * @return the <code>box</code> param.
	 */
	public Box toBox(Box box)
	{
		// For example, corners (10,5) and (2,9) give origin 2,5 and size 8x4.
		box.setBounds
		(
			ByteConverter.min(x1, x2), 
			ByteConverter.min(y1, y2), 
			Math.abs(x2 - x1), 
			Math.abs(y2 - y1)
			);
		
		return box;
	}
	
	/**
	 * Returns maximum X coordinate of the rectangle.
	 */
	public int getMaxX()
	{
		return ByteConverter.max(x1, x2);
	}

	/**
	 * Returns maximum Y coordinate of the rectangle.
	 */
	public int getMaxY()
	{
		return ByteConverter.max(y1, y2);
	}
	
	/**
	 * Returns minimum X coordinate of the rectangle.
	 */
	public int getMinX()
	{
		return ByteConverter.min(x1, x2);
	}

	/**
	 * Returns minimum Y coordinate of the rectangle.
	 */
	public int getMinY()
	{
		return ByteConverter.min(y1, y2);
	}

	/**
	 * Sets coordinates of the corners.
	 */
	public void setCorners(int left, int top, int right, int bottom)
	{
		// The values are stored as given, so left may end up greater than right. Readers use the
		// getMin and getMax methods.
		this.x1 = left;
		this.y1 = top;
		this.x2 = right;
		this.y2 = bottom;
	}

	/**
	 * Sets coordinates of the corners.
	 */
	public void setCorners(Point corner1, Point corner2)
	{
		this.x1 = corner1.x;
		this.y1 = corner1.y;
		this.x2 = corner2.x;
		this.y2 = corner2.y;
	}
}
