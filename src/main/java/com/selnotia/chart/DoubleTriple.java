package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.DoubleArrayList;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

/**
 * Coordinates stored by index: 0 is X, 1 is Y, 2 is Z.
 */
public class DoubleTriple extends DoubleArrayList
{
	DoubleTriple(int totalDimensions)
	{
		// The list is sized to the dimension count; getZ needs at least three entries.
		resize(totalDimensions, true);
	}

	@Override
	public com.selnotia.util.Mutable newInstance(CopyInfo supplier)
	{
		// Triples cannot be created or copied through the pooled API.
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(Const spec, CopyInfo supplier)
	{
		throw new UnsupportedOperationException();
	}

	// Returns the Z coordinate for this triple.
	public double getZ()
	{
		return get(2);
	}

	// Returns the Y coordinate for this triple.
	public double getY()
	{
		return get(1);
	}

	// Returns the X coordinate for this triple.
	public double getX()
	{
		return get(0);
	}

	// Sets the Z coordinate for this triple.
	void setZ(double value)
	{
		set(2, value);
	}

	// Sets the Y coordinate for this triple.
	void setY(double value)
	{
		set(1, value);
	}

	// Sets the X coordinate for this triple.
	void setX(double value)
	{
		set(0, value);
	}
}
