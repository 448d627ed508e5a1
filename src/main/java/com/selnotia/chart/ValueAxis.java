package com.selnotia.chart;

/**
 * The value axis of a plot: the values from its minimum to its maximum are spread over the length
 * of the box of its context, the minimum at the left edge, or at the bottom edge when the axis is
 * flipped to run up the plot; reversed swaps the ends. Its range is widened to whole steps of a
 * round size, and takes in 0, where the shapes of the series grow from.
 */
class ValueAxis extends GroupLayout
{
	private double min = 0;

	private double max = 1;

	ValueAxis(GroupContext context)
	{
		super(context);
	}

	/**
	 * Sets the range to the values from low to high, widened to take in 0 and to end on whole
	 * steps of 1, 2 or 5 times a power of ten, about five of them over the range.
	 */
	void setRange(double low, double high)
	{
		low = Math.min(low, 0);
		high = Math.max(high, 0);
		if (high <= low)
			high = low + 1;
		double raw = (high - low) / 5;
		double power = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = raw / power > 5 ? 10 * power : raw / power > 2 ? 5 * power : raw / power > 1 ? 2 * power : power;
		min = Math.floor(low / step) * step;
		max = Math.ceil(high / step) * step;
	}

	double getMin()
	{
		return min;
	}

	double getMax()
	{
		return max;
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
		double offset = (value - min) * getLength() / (max - min);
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
		return toIndexAt(value, false);
	}

	/**
	 * Where the axis crosses its partner, across the axis: the start edge of the category axis.
	 */
	@Override
	int getBaseOffset()
	{
		GroupLayout partner = context2.getPartner(this);
		return partner != null ? partner.toIndexAt(0, true) : toIndexAt(0, false);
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
