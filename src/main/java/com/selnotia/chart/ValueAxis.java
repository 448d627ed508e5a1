package com.selnotia.chart;

import com.selnotia.util.XlsException;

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

	/**
	 * Whether the range runs in powers of ten: min, max and unit are then their logarithms.
	 */
	private boolean logarithmic;

	ValueAxis(GroupContext context)
	{
		super(context);
	}

	/**
	 * Sets the range to the values from low to high, widened to take in 0 and to end on whole
	 * steps of 1, 2 or 5 times a power of ten, about five of them over the range. A minimum, a
	 * maximum or a major unit the scale of the axis fixes is taken as it is. A logarithmic scale
	 * runs from its fixed minimum, else 1, up to a power of ten, a step to each.
	 */
	void setRange(double low, double high)
	{
		ValueAxisScale scale = sheet instanceof ValueAxisScale ? (ValueAxisScale) sheet : null;
		boolean fixedMin = scale != null && !scale.isFlagM();
		boolean fixedMax = scale != null && !scale.isFlagL();
		try
		{
			low = fixedMin ? scale.getLeftValue() : Math.min(low, 0);
			high = fixedMax ? scale.getHeightValue() : Math.max(high, 0);
		}
		catch (XlsException e)
		{
		}
		logarithmic = scale != null && scale.isFlagP();
		if (logarithmic)
		{
			min = fixedMin ? Math.log10(low) : 0;
			max = fixedMax ? Math.log10(high) : Math.max(Math.ceil(Math.log10(high)), min + 1);
			unit = 1;
			return;
		}
		if (high <= low)
			high = low + 1;
		double raw = (high - low) / 5;
		double power = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = raw / power > 5 ? 10 * power : raw / power > 2 ? 5 * power : raw / power > 1 ? 2 * power : power;
		min = fixedMin ? low : Math.floor(low / step) * step;
		max = fixedMax ? high : Math.ceil(high / step) * step;
		unit = scale != null && !scale.isFlagN() && scale.getDoubleValue() > 0 ? scale.getDoubleValue() : step;
	}

	/**
	 * Gives the scale of the axis a label per step, from the minimum to the maximum.
	 */
	void setLabels()
	{
		sheet.setArrayIndex(1);
		sheet.ensureSize(sheet.getFirstCells(), 0);
		for (int i = 0; i <= Math.round((max - min) / unit); i++)
			sheet.appendValue(sheet.getFirstCells(), logarithmic ? Math.pow(10, min + i * unit) : min + i * unit);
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
	 * The value the partner axis crosses at: 0, or the nearer end of the range when 0 lies outside
	 * it.
	 */
	double getBase()
	{
		return logarithmic ? Math.pow(10, min) : Math.max(min, Math.min(max, 0));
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
		return pixelAt(((logarithmic ? Math.log10(value) : value) - min) * getLength() / (max - min));
	}

	/**
	 * The pixel of the step at the index: its labels, tick marks and grid lines are counted in steps
	 * from the minimum.
	 */
	@Override
	int getIndexAt(int index, boolean edge)
	{
		return pixelAt(index * unit * getLength() / (max - min));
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
