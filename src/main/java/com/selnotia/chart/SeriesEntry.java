package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.IntRect;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;
import com.selnotia.util.CellValue;
import com.selnotia.util.TypedList;

/**
 * The axes of a part of the plot that SeriesLayout2 gives a group of axes: the category axis its
 * series are spread along (or the value axis of their x values, where the group's category axis
 * has a value scale), the value axis of the primary group and that of the secondary group, over
 * the box the entry is placed in. The steps of laying out and drawing the plot are handed to
 * the axis nodes, which draw only what their own state shows.
 */
class SeriesEntry
{
	/**
	 * The box of the entry in the plot.
	 */
	final Box bounds = new Box();

	/**
	 * The category axis, and the value axes of the primary and of the secondary group.
	 */
	final CategoryAxis mainAxis;

	final ValueAxis multiAxis;

	final ValueAxis singleAxis;

	/**
	 * The axis the x values of the points are spread along where the group's category axis has a
	 * value scale, as that of a scatter chart has; the category axis is then not used.
	 */
	final ValueAxis crossAxis;

	private final PlotRenderer plot;

	private final GroupContext primary;

	private final GroupContext secondary;

	private ChartSeriesGroup group;

	/**
	 * Whether the secondary group has series in the entry.
	 */
	private boolean visible;

	private boolean ready;

	SeriesEntry(PlotRenderer plot)
	{
		this.plot = plot;
		FormatToken spec = new FormatToken();
		primary = new GroupContext(plot, spec);
		mainAxis = new CategoryAxis(primary);
		multiAxis = new ValueAxis(primary);
		primary.setNodes(mainAxis, multiAxis);
		secondary = new GroupContext(plot, spec);
		singleAxis = new ValueAxis(secondary);
		secondary.setNodes(singleAxis, mainAxis);
		crossAxis = new ValueAxis(primary);
	}

	/**
	 * Binds the entry to the axis group its axes take their models from.
	 */
	void bind(ChartSeriesGroup group)
	{
		this.group = group;
	}

	void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Whether the entry has been placed and its axes laid out over it.
	 */
	boolean isReady()
	{
		return ready;
	}

	/**
	 * The number of categories of the group the entry is bound to.
	 */
	int getLength()
	{
		return group.getLength();
	}

	void place(int x, int y, int width, int height)
	{
		bounds.setBounds(x, y, width, height);
	}

	/**
	 * Spreads the axes over the box of the entry.
	 */
	void layoutAt(RenderContext gfx, Point size)
	{
		primary.setBoundsFrom(bounds);
		primary.box.setBoundsFrom(bounds);
		secondary.setBoundsFrom(bounds);
		secondary.box.setBoundsFrom(bounds);
		ready = true;
	}

	/**
	 * Aligns the axes to the series placed against them: the categories of the longest series,
	 * and the values of the series of each group from their lowest to their highest. The category
	 * axis runs up the plot when the plot is transposed. The axes take their models from the axis
	 * groups of their series, and every series of a type drawn against axes gets them. Each axis
	 * with a model then takes its flags from it, its labels (the categories, or the steps of its
	 * range) and its line where it crosses its partner, and lays its labels out.
	 */
	void alignTo(RenderContext gfx, Point size)
	{
		SeriesLayout2 layout = (SeriesLayout2) plot.getAxisLayout();
		GroupLayout across = getFirstAxis();
		primary.setNodes(across, multiAxis);
		secondary.setNodes(singleAxis, across);
		int count = 0;
		SeriesData names = null;
		double[] low = new double[3];
		double[] high = new double[3];
		mainAxis.layer = null;
		for (int i = 0, n = layout.getSeriesCount(); i < n; i++)
		{
			LabelSeries series = layout.getSeries(i);
			SeriesData data = series.seriesData;
			if (!series.isShown() || !SeriesLayout2.hasAxes(data.getType()) || layout.getSeriesFor(data) != this)
				continue;
			int axis = visible && data.getGroupIndex() == 1 ? 1 : 0;
			LabelVectorList values = series.getPoints();
			if (values.size() > count)
				names = data;
			count = Math.max(count, values.size());
			for (int j = 0; j < values.size(); j++)
			{
				LabelVector vector = values.get(j);
				low[axis] = Math.min(low[axis], Math.min(vector.getValue0(), vector.getValue2()));
				high[axis] = Math.max(high[axis], Math.max(vector.getValue0(), vector.getValue2()));
				low[2] = Math.min(low[2], vector.getX());
				high[2] = Math.max(high[2], vector.getX());
			}
			if (mainAxis.layer == null && data.getKind() == 1)
				mainAxis.layer = series.getSettings();
			ChartSeriesGroup owner = data.getSettings().getGroup();
			if (owner != null)
			{
				GroupLayout value = layout.getSecondAxis(data);
				if (value.owner != owner.getBaseLayer())
					value.setOwner(owner.getBaseLayer());
				if (across.owner != owner.getPrimaryLayer() && axis == 0)
					across.setOwner(owner.getPrimaryLayer());
			}
		}
		mainAxis.flipped = layout.transposed;
		crossAxis.flipped = layout.transposed;
		multiAxis.flipped = !layout.transposed;
		singleAxis.flipped = !layout.transposed;
		mainAxis.setCount(count);
		multiAxis.setRange(low[0], high[0]);
		singleAxis.setRange(low[1], high[1]);
		crossAxis.setRange(low[2], high[2]);
		for (GroupLayout axis : axes())
		{
			axis.updateFlags();
			if (axis == mainAxis)
				setLabels(names, mainAxis.getCount());
			else
				((ValueAxis) axis).setLabels();
			int base = axis.getBaseOffset();
			if (axis.flipped)
				axis.bounds.setCorners(base, bounds.originY, base, bounds.getBottom());
			else
				axis.bounds.setCorners(bounds.originX, base, bounds.getRight(), base);
			plot.minBarHeight = plot.maxPlotWidth = gfx.toDeviceY(axis.getContentSize());
			axis.paintFrame(gfx);
		}
		for (int i = 0, n = layout.getSeriesCount(); i < n; i++)
		{
			SeriesData data = layout.getSeries(i).seriesData;
			if (data != null && SeriesLayout2.hasAxes(data.getType()) && layout.getSeriesFor(data) == this)
				layout.getSeries(i).setAxes(layout.getFirstAxis(data), layout.getSecondAxis(data));
		}
	}

	/**
	 * The axis the points are spread along: the category axis, or the value axis of the x values
	 * where the category axis of the group has a value scale.
	 */
	GroupLayout getFirstAxis()
	{
		return group != null && group.hasLabelOnFirst() ? crossAxis : mainAxis;
	}

	/**
	 * Gives the scale of the category axis a label per category: the category of the point of the
	 * longest series, or the number of the category where the point has none or an empty text, or
	 * where no series has a point: a level of labels that shows no text is laid out again with ever
	 * more room.
	 */
	private void setLabels(SeriesData names, int count)
	{
		AbstractCell scale = mainAxis.sheet;
		scale.setArrayIndex(1);
		scale.ensureSize(scale.getFirstCells(), count);
		for (int j = 0; j < count; j++)
		{
			CellValue name = names != null ? names.getPoint(j).getCategory().getValue() : null;
			CellValue label = scale.getCellAtIndex(0, j);
			if (name == null || name.isEmpty() || name.isText() && name.getText(null).length() == 0)
				label.setDouble(j + 1);
			else
				label.assignFrom(name);
		}
	}

	/**
	 * Places the marks, labels and lines of the axes.
	 */
	void setupFrame(RenderContext gfx)
	{
		for (GroupLayout axis : axes())
			axis.paintDecorations(gfx);
	}

	/**
	 * Adds the lines of the axes that run across the plot in the direction asked for: those of an
	 * axis along the plot (not flipped) are vertical.
	 */
	void collect(TypedList list, boolean vertical)
	{
		for (GroupLayout axis : axes())
			if (axis.flipped != vertical)
				for (int i = 0; i < axis.getRowCount(); i++)
					list.add(axis.getRow(i));
	}

	/**
	 * Widens pads by the room the labels of the axes take.
	 */
	void layoutInto(RenderContext gfx, IntRect pads)
	{
		for (GroupLayout axis : axes())
			axis.measureSize(gfx, pads);
	}

	void prepare(RenderContext gfx)
	{
		for (GroupLayout axis : axes())
			axis.layoutContent(gfx);
	}

	/**
	 * Draws the lines of the axes of the one phase.
	 */
	void setPhase(RenderContext gfx, boolean first)
	{
		for (GroupLayout axis : axes())
			axis.paintRows(gfx, first);
	}

	void paint(RenderContext gfx)
	{
		for (GroupLayout axis : axes())
			axis.paintAll(gfx);
	}

	void measure(RenderContext gfx)
	{
		for (GroupLayout axis : axes())
			axis.paintCells(gfx);
	}

	void paintOverlay(RenderContext gfx)
	{
		for (GroupLayout axis : axes())
			axis.paintCellsWith(gfx, true);
	}

	/**
	 * Widens cover by the labels of the axes.
	 */
	void unionBounds(Box cover)
	{
		for (GroupLayout axis : axes())
			axis.paintBackground(cover);
	}

	/**
	 * The axes that have their models: the axis the points are spread along and the primary value
	 * axis, and the secondary value axis while the secondary group has series here.
	 */
	private java.util.List<GroupLayout> axes()
	{
		java.util.ArrayList<GroupLayout> list = new java.util.ArrayList<GroupLayout>(3);
		for (GroupLayout axis : new GroupLayout[] { getFirstAxis(), multiAxis, singleAxis })
			if (axis.owner != null && (axis != singleAxis || visible))
				list.add(axis);
		return list;
	}
}
