package com.selnotia.chart;

/**
 * The value axis of a plot: the values from its minimum to its maximum are spread over the length
 * of the axis, the minimum at its start. Its range is widened to whole steps of a round size, and
 * takes in 0, where the shapes of the series grow from.
 */
class ValueAxis extends PlotAxis
{
	private double min = 0;

	private double max = 1;

	private double unit = 1;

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
		unit = step;
	}

	/**
	 * Gives the scale of the axis a label per step, from the minimum to the maximum.
	 */
	void setLabels()
	{
		sheet.setArrayIndex(1);
		sheet.ensureSize(sheet.getFirstCells(), 0);
		for (int i = 0; i <= Math.round((max - min) / unit); i++)
			sheet.appendValue(sheet.getFirstCells(), min + i * unit);
	}

	double getMin()
	{
		return min;
	}

	double getMax()
	{
		return max;
	}

	/**
	 * The size of a step of the range.
	 */
	double getUnit()
	{
		return unit;
	}

	@Override
	int toIndexAt(double value, boolean edge)
	{
		return pixelAt((value - min) * getLength() / (max - min));
	}

	/**
	 * The pixel of the step at the index: its labels, tick marks and grid lines are counted in steps
	 * from the minimum.
	 */
	@Override
	int getIndexAt(int index, boolean edge)
	{
		return toIndexAt(min + index * unit, edge);
	}

	@Override
	int getSlot(int index, int start)
	{
		return getIndexAt(index, false);
	}

	@Override
	int toOffset(double value)
	{
		return toIndexAt(value, false);
	}

	/**
	 * Where the axis crosses its partner, across the axis: the start edge of the category axis, or
	 * its far edge when the axis crosses it at its maximum.
	 */
	@Override
	int getBaseOffset()
	{
		GroupLayout partner = context2.getPartner(this);
		if (partner != null && vertical)
			return ((PlotAxis) partner).pixelAt(partner.getLength());
		return partner != null ? partner.toIndexAt(0, true) : toIndexAt(0, false);
	}
}
