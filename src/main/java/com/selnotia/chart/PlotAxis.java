package com.selnotia.chart;

/**
 * An axis of the plot: it places the points of the series over the box of its context, from the
 * left edge, or from the bottom edge when it is flipped to run up the plot; reversed starts it at
 * the other end. Its labels, tick marks and grid lines are laid out by an AxisLayout.
 */
abstract class PlotAxis extends GroupLayout
{
	PlotAxis(GroupContext context)
	{
		super(context);
	}

	@Override
	public boolean isEnabled(short code)
	{
		return visible;
	}

	@Override
	public LayoutRenderer createRenderer()
	{
		return new AxisLayout(this);
	}

	@Override
	int getLength()
	{
		return flipped ? context2.height : context2.width;
	}

	/**
	 * The pixel at the offset from the start of the axis.
	 */
	int pixelAt(double offset)
	{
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
