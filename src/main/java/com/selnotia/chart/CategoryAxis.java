package com.selnotia.chart;

/**
 * The category axis of a plot: its categories share the length of the box of its context in
 * equal bands, the first at the start of the axis, which is the left edge, or the bottom edge when
 * the axis is flipped to run up the plot; reversed starts it at the other end. A category value v
 * is placed at the middle of band v, or at its start edge.
 */
class CategoryAxis extends GroupLayout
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

	@Override
	public boolean isEnabled(short code)
	{
		return visible;
	}

	/**
	 * The axis only places the points of the series; it draws nothing of its own.
	 */
	@Override
	public LayoutRenderer createRenderer()
	{
		return null;
	}

	@Override
	int getLength()
	{
		return flipped ? context2.height : context2.width;
	}

	@Override
	int toIndexAt(double value, boolean edge)
	{
		double offset = (edge ? value : value + 0.5) * getLength() / count;
		boolean forward = flipped == reversed;
		int start = flipped ? (reversed ? context2.originY : context2.getBottom())
				: (reversed ? context2.getRight() : context2.originX);
		return (int) Math.round(forward ? start + offset : start - offset);
	}

	@Override
	int toIndex(double value)
	{
		return toIndexAt(value, false);
	}

	@Override
	int toEdgeIndex(double value)
	{
		return toIndexAt(value, true);
	}

	@Override
	int toOffset(double value)
	{
		return toIndexAt(value, true);
	}

	/**
	 * Where the axis crosses its partner, across the axis: the pixel of 0 on the value axis.
	 */
	@Override
	int getBaseOffset()
	{
		GroupLayout partner = context2.getPartner(this);
		return partner != null ? partner.toIndexAt(0, false) : toIndexAt(0, true);
	}

	@Override
	int getSlot(int index, int start)
	{
		return toIndexAt(index, false);
	}

	@Override
	int getIndexAt(int index, boolean edge)
	{
		return toIndexAt(index, edge);
	}
}
