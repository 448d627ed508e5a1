/*
 * Holds an integer rectangle as left, top, right and bottom edges, with width and height derived
 * as edge differences. It offers containment, intersection and inflation tests, plus conversions
 * from Box, DoubleRect and EMU-scaled rectangles. intersect changes this object in place and
 * reports whether any area is left. A rectangle whose right does not exceed its left, or whose
 * bottom does not exceed its top, counts as empty.
 */
package com.selnotia.style;

import com.selnotia.math.ByteConverter;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class IntRect extends AbstractValue
{
	public int left;

	public int top;

	public int right;

	public int bottom;

	public IntRect()
	{
		super();
	}

	public IntRect(IntRect other)
	{
		super();
		this.left = other.left;
		this.top = other.top;
		this.right = other.right;
		this.bottom = other.bottom;
	}

	public IntRect(int left, int top, int right, int bottom)
	{
		super();
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Turns origin and size into edges: origin (2, 3) with size 10 x 4 gives left 2, top 3, right
	 * 12, bottom 7.
	 */
	public IntRect(Box box)
	{
		setFromBox(box);
	}

	/**
	 * Initializing copy constructor used by cloning.
	 * 
	 * @param other
	 *            source object from which clone operation takes place.
	 * @param copyInfo
	 *            information about the objects being cloned.
	 */
	protected IntRect(IntRect other, CopyInfo copyInfo)
	{
		// Only the superclass receives the source here; the four edges keep their default of zero.
		super(other, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo)
	{
		return new IntRect(this, copyinfo);
	}

	public boolean containsRect(int left, int top, int right, int bottom)
	{
		// Inclusive on every edge, so a rectangle equal to this one counts as contained.
		return (left >= this.left && right <= this.right && top >= this.top && bottom <= this.bottom);
	}

	public boolean containsRect(IntRect other)
	{
		return (other.left >= left && other.right <= right && other.top >= top && other.bottom <= bottom);
	}

	public boolean containsPoint(int x, int y)
	{
		// Right and bottom are exclusive: with left 0 and right 10, x = 10 lies outside.
		return (x >= this.left && x < this.right && y >= this.top && y < this.bottom);
	}

	public void assign(IntRect other)
	{
		this.left = other.left;
		this.top = other.top;
		this.right = other.right;
		this.bottom = other.bottom;
	}

	@Override
	public void copy(Const other, CopyInfo copyInfo)
	{
		assign((IntRect) other);
	}

	public void setFromDoubleRect(DoubleRect r)
	{
		// Each cast truncates toward zero, so -1.5 becomes -1 and 1.5 becomes 1.
		this.left = (int) r.left;
		this.top = (int) r.top;
		this.right = (int) r.right;
		this.bottom = (int) r.bottom;
	}

	// 9525 EMUs per pixel
	public void setFromEmu(IntRect other)
	{
		// Truncation after division rounds down for positive values: 19049 EMUs gives 1 pixel, not
		// 2.
		this.left = (int) (other.left / 9525.0);
		this.top = (int) (other.top / 9525.0);
		this.right = (int) (other.right / 9525.0);
		this.bottom = (int) (other.bottom / 9525.0);
	}

	public void setFromDoubleRectClamped(DoubleRect r)
	{
		this.left = (int) ByteConverter.max(r.left, -2147483648L);
		this.top = (int) ByteConverter.max(r.top, -2147483648L);
		this.right = (int) ByteConverter.min(r.right, 2147483647L);
		this.bottom = (int) ByteConverter.min(r.bottom, 2147483647L);
	}

	public boolean sameAs(IntRect other)
	{
		return (left == other.left && top == other.top && 

		right == other.right && bottom == other.bottom);
	}

	public int getHeight()
	{
		return bottom - top;
	}

	public int getWidth()
	{
		return right - left;
	}

	public void inflate(int dx, int dy)
	{
		// Positive amounts grow both sides: dx 2 turns left 5, right 10 into 3 and 12; negative
		// amounts shrink.
		this.left -= dx;
		this.right += dx;
		this.top -= dy;
		this.bottom += dy;
	}

	public boolean intersectWith(IntRect b)
	{
		return intersect(b.left, b.top, b.right, b.bottom);
	}

	public boolean intersect(int left, int top, int right, int bottom)
	{
		// Edges only move inward, and afterwards any crossed edge is pinned to its opposite, so
		// width and height never go negative. Example: this (0,0,10,10) with (12,0,20,10) sets
		// left 12, then pins it to 10, giving width 0 and a false result.
		if (left > this.left)
			this.left = left;
		if (right < this.right)
			this.right = right;
		if (top > this.top)
			this.top = top;
		if (bottom < this.bottom)
			this.bottom = bottom;
		if (this.left > this.right)
			this.left = this.right;
		if (this.top > this.bottom)
			this.top = this.bottom;

		return (this.left < this.right && this.top < this.bottom);
	}

	public boolean intersects(int x1, int y1, int x2, int y2)
	{
		// Strict comparisons mean rectangles that only share an edge, such as x1 equal to right,
		// do not intersect.
		return (x1 < this.right && y1 < this.bottom && x2 > this.left && y2 > this.top);
	}

	/**
	 * Whether the other rectangle intersects this one, by the same strict test.
	 */
	public boolean intersects(IntRect other)
	{
		return intersects(other.left, other.top, other.right, other.bottom);
	}

	@Override
	public boolean isEmpty()
	{
		return (left >= right || top >= bottom);
	}

	public boolean overlaps(int left, int top, int right, int bottom)
	{
		return (left < this.right && top < this.bottom && this.left < right && this.top < bottom);
	}

	public void setBounds(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void setFromBox(Box box)
	{
		// left and top are assigned inside these expressions before right and bottom are summed
		// from them.
		right = (left = box.originX) + box.width;
		bottom = (top = box.originY) + box.height;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public void clear()
	{
		bottom = 0;
		right = 0;
		top = 0;
		left = 0;
	}

}
