package com.selnotia.chart.hull;

import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.Range;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.style.Box;
import com.selnotia.style.Point;
import com.selnotia.util.DoubleList;

import java.util.ArrayList;

/**
 * A HullPlot as one of its axes sees it: the renderer the plot is drawn on, the box of the plot
 * in plot space (x along the categories, y down the drawing, z into the depth of the plot; its
 * origin is the corner with the smallest coordinates), and the scale of the axis: the values from
 * its minimum to its maximum and its steps, each a value on the axis. The plot is drawn from the
 * front, so a point of plot space is drawn at its x and y.
 */
public class RadarPlot
{
	/**
	 * The renderer the plot is drawn on.
	 */
	final PlotRenderer parent;

	/**
	 * The categories run up the plot.
	 */
	boolean flipped;

	private final HullPlot plot;

	/**
	 * The kind of the axis: 0 category, 1 value, 2 series.
	 */
	private final short kind;

	private double min;

	private double max = 1;

	private final ArrayList<Range> steps = new ArrayList<Range>();

	private final DoubleList majorSteps = new DoubleList();

	private final ScaleSource walls = new ScaleSource();

	RadarPlot(HullPlot plot, short kind)
	{
		this.plot = plot;
		this.parent = plot.renderer;
		this.kind = kind;
	}

	/**
	 * Sets the scale: the values from min to max, with a step at every unit from min on.
	 */
	void setScale(double min, double max, double unit)
	{
		this.min = min;
		this.max = max > min ? max : min + 1;
		int count = unit > 0 ? (int) Math.round((this.max - min) / unit) + 1 : 2;
		double step = unit > 0 ? unit : this.max - min;
		majorSteps.setSize(count, true);
		while (steps.size() < count)
			steps.add(new Range());
		while (steps.size() > count)
			steps.remove(steps.size() - 1);
		for (int i = 0; i < count; i++)
		{
			double value = min + i * step;
			majorSteps.set(i, value);
			steps.get(i).setIndex(i);
			steps.get(i).setValue(value, false, false);
		}
	}

	/**
	 * The fraction of the length of the axis at which the value lies, from its minimum; with
	 * clamp, kept between 0 and 1.
	 */
	double scaleOffset(double value, boolean clamp)
	{
		double offset = (value - min) / (max - min);
		return clamp ? Math.max(0, Math.min(1, offset)) : offset;
	}

	/**
	 * The step of the scale at the index; the scale has one row of steps, row 0.
	 */
	Range getSeries(int row, int index)
	{
		return steps.get(index);
	}

	/**
	 * The values of the steps.
	 */
	DoubleList getNegativeRange()
	{
		return majorSteps;
	}

	/**
	 * The index of the last step, at the end of the axis.
	 */
	int toPixelsBase()
	{
		return steps.size() - 1;
	}

	Vertex createVertex()
	{
		return new Vertex();
	}

	/**
	 * A new point of plot space at the given one.
	 */
	Vertex createAnchor(Vertex at)
	{
		return new Vertex(at);
	}

	Vertex getOrigin()
	{
		return plot.origin;
	}

	Vertex getCorner()
	{
		return plot.corner;
	}

	/**
	 * The point of the drawing that the point of plot space is drawn at.
	 */
	void toPoint(Vertex vertex, Point point)
	{
		point.setXY(Math.round(vertex.x), Math.round(vertex.y));
	}

	/**
	 * Puts the box of the plot on the drawing into box.
	 */
	void fillPlotArea(Box box)
	{
		box.setBoundsFrom(plot.box);
	}

	boolean isSeriesAxis(AxisLabelRenderer axis)
	{
		return kind == 2;
	}

	/**
	 * Whether the axis lies on the far side of the plot: the plot is drawn from the front, where
	 * its axes lie.
	 */
	boolean isCrossing(AxisLabelRenderer axis)
	{
		return false;
	}

	/**
	 * Whether the values of the axis run against plot space: those of the value axis run up the
	 * drawing, unless its order is reversed; the others run along it unless theirs is.
	 */
	boolean isOpposite(AxisLabelRenderer axis)
	{
		boolean reversedOrder = axis.owner != null && axis.owner.getBody().isSelectedFlag();
		return kind == 1 ? !reversedOrder : reversedOrder;
	}

	/**
	 * The turn of the plot about its x axis, in degrees: negative when it is seen from below.
	 */
	int getFontSize()
	{
		return plot.getElevation();
	}

	/**
	 * The edge of the box the axis lies on: 4, the front edges at the origin, as the plot is drawn
	 * from the front.
	 */
	short getLabelAlign(boolean major)
	{
		return 4;
	}

	/**
	 * Whether the plot belongs to the primary axis group.
	 */
	boolean isPrimary()
	{
		return plot.isPrimary();
	}

	/**
	 * The walls that the grid lines of the axis run on: the back wall forward, and backward the
	 * floor (category and series axes) or the left wall (value axis).
	 */
	ScaleSource getPositiveScale(AxisLabelRenderer axis)
	{
		Vertex o = plot.origin;
		Vertex c = plot.corner;
		walls.getForward().setCorners(new Vertex(o.x, o.y, c.z), new Vertex(o.x, c.y, c.z), new Vertex(c.x, c.y, c.z),
				new Vertex(c.x, o.y, c.z));
		if (kind == 1)
			walls.getBackward().setCorners(new Vertex(o.x, o.y, o.z), new Vertex(o.x, c.y, o.z), new Vertex(o.x, c.y, c.z),
					new Vertex(o.x, o.y, c.z));
		else
			walls.getBackward().setCorners(new Vertex(o.x, c.y, o.z), new Vertex(o.x, c.y, c.z), new Vertex(c.x, c.y, c.z),
					new Vertex(c.x, c.y, o.z));
		return walls;
	}

	/**
	 * The walls of the plot are the same on both sides of the axis.
	 */
	ScaleSource getNegativeScale(AxisLabelRenderer axis)
	{
		return getPositiveScale(axis);
	}
}
