package com.selnotia.chart;

/**
 * The category axis of a plot: its categories share the length of the axis in equal bands, the
 * first at the start of the axis. A category value v is placed at the middle of band v, or at its
 * start edge.
 */
class CategoryAxis extends PlotAxis
{
	private int count = 1;

	CategoryAxis(GroupContext context)
	{
		super(context);
	}

	/**
	 * Sets the number of categories, at least one.
	 */
	void setCount(int count)
	{
		this.count = Math.max(1, count);
	}

	int getCount()
	{
		return count;
	}

	@Override
	int toIndexAt(double value, boolean edge)
	{
		return pixelAt((edge ? value : value + 0.5) * getLength() / count);
	}

	@Override
	int toOffset(double value)
	{
		return toIndexAt(value, true);
	}

	/**
	 * Where the axis crosses its partner, across the axis: the pixel of the base of the value axis.
	 */
	@Override
	int getBaseOffset()
	{
		GroupLayout partner = context2.getPartner(this);
		return partner != null ? partner.toIndexAt(partner instanceof ValueAxis ? ((ValueAxis) partner).getBase() : 0, false) : toIndexAt(0, true);
	}
}
