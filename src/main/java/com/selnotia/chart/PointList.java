package com.selnotia.chart;

import com.selnotia.util.ObjectArrayList;

/**
 * Ordered list of coordinate triples, all created with this list's dimension.
 */
public class PointList
{
	private int dimension;
	private ObjectArrayList points = new ObjectArrayList(DoubleTriple.class);

	PointList(int dimension)
	{
		this.dimension = dimension;
	}

	// Exposes the backing point list for direct access when needed.
	public ObjectArrayList getPoints()
	{
		return this.points;
	}

	// Returns the point at a given index, or null if missing.
	public DoubleTriple getPoint(int index)
	{
		return (DoubleTriple)this.points.getOrNull(index);
	}

	// Returns the total number of points.
	public int getCount()
	{
		return this.points.size();
	}

	// Appends a point.
	void addPoint(double y, double x)
	{
		int index = this.getCount();
		// Grows by one and fills the new slot, so the point exists before its Y and X are set.
		this.resizePoints(index + 1, true, false);
		DoubleTriple point = this.getPoint(index);
		point.setY(y);
		point.setX(x);
	}

	// Resizes the point list and optionally fills newly added entries.
	void resizePoints(int newCount, boolean fill, boolean exact)
	{
		int count = this.getCount();
		// Shrinking drops the tail entries. When filling, only null slots get a new triple, so
		// existing ones are reused.
		if (count != newCount)
		{
			this.points.resize(newCount, exact);
			if (fill)
			{
				for (int i = count; i < newCount; ++i)
				{
					if (this.points.getOrNull(i) == null)
					{
						this.points.set(i, new DoubleTriple(this.dimension));
					}
				}
			}

		}
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
