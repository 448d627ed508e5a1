package com.selnotia.style;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Mutable integer point whose coordinates are public fields.
 */
public class IntPoint extends AbstractValue
{
	public int x;

	public int y;

	public IntPoint()
	{
		super();
	}

	public IntPoint(int x, int y)
	{
		setPoint(x, y);
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo)
	{
		// The new instance is at 0,0, and copy supplies the coordinates.
		return new IntPoint();
	}

	/**
	 * Copies or clones specified value object into this object. This method
	 * assigns values of instance variables of this object with values of the
	 * instance variables of the specified source object. The information about
	 * the copy operation is provided by {@link CopyInfo} object.
	 * 
	 * @param other
	 *            the source object, an instance of {@link IntPoint} class.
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
		setFrom((IntPoint) other);
	}

	public void setFrom(IntPoint point)
	{
		setPoint(point.x, point.y);
	}

	public void setPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
