package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.CanvasTarget;
import com.selnotia.style.PointList;
import com.selnotia.style.RenderContext;

/**
 * The layout of a pie series: one slice for each point of the plot, in the order of the points
 * and clockwise from the angle of the first slice, each taking the share of the circle that its
 * value takes of the total of the plot. The circle fills the shorter side of the area of the
 * series; a doughnut leaves a hole of its hole size. It draws pies and doughnuts (types 6 and 7);
 * the pie of pie and its second plot extend it.
 */
public class SeriesPlot extends SeriesRenderer
{
	/**
	 * The labels of the slices, the box of the circle and the total of the values.
	 */
	Pattern plotArea = new Pattern(new ShapeList(this));

	/**
	 * The points of the slices.
	 */
	SliceValues points = new SliceValues();

	public SeriesPlot(PlotRenderer sheet)
	{
		super(sheet);
	}

	@Override
	public boolean accepts(SeriesData series)
	{
		return acceptsSeries(series);
	}

	public boolean acceptsSeries(SeriesData series)
	{
		short type = series.getChartType();
		return type == 6 || type == 7;
	}

	@Override
	public PointOptions createOptions()
	{
		return new PointEntry(this);
	}

	@Override
	public ChartShape createLabelLayout(PointOptions model)
	{
		PointEntry entry = (PointEntry) model;
		entry.label = new ArcShape(renderer, entry);
		return entry.label;
	}

	/**
	 * Takes the points of the series that the plot draws: those of the first plot when primary.
	 */
	@Override
	public void attachSeries(SeriesData series)
	{
		bindSeries(series, true);
	}

	/**
	 * Takes the points of the plot. The first plot of a pie whose points are split between two
	 * plots ends with the total point, the slice that stands for the second plot: it holds the
	 * sum of the values split off.
	 */
	void bindSeries(SeriesData series, boolean primary)
	{
		points.clear();
		com.selnotia.util.MutableArray list = series.getSeriesFor(primary);
		for (int i = 0; i < list.size(); i++)
			points.add((DataPoint) list.get(i));
		ChartSettings settings = series.getSettings();
		if (primary && settings != null && settings.hasSecondary())
		{
			double sum = 0;
			com.selnotia.util.MutableArray second = series.getSeriesFor(false);
			for (int i = 0; i < second.size(); i++)
				sum += Math.abs(((DataPoint) second.get(i)).getValue());
			DataPoint total = series.getTotalPoint();
			total.setPlace(series.getIndex(), series.getPointCount());
			if (total.getItem(0) == null)
				total.setCell(0, new PointValue());
			com.selnotia.util.CellValue value = new com.selnotia.util.CellValue();
			value.setNumber(sum);
			total.getItem(0).applyValue(value);
			points.add(total);
		}
		afterLoad(series);
		for (int i = 0; i < getSliceCount(); i++)
			getPointEntry(i).point = points.get(i);
	}

	@Override
	public int getPointCount()
	{
		return getSliceCount();
	}

	int getSliceCount()
	{
		return points.size();
	}

	@Override
	public DataPoint itemAt(int index)
	{
		return points.get(index);
	}

	PointEntry getPointEntry(int index)
	{
		return (PointEntry) getPointOptions(index);
	}

	DataPoint getPointAt(int index)
	{
		return points.get(index);
	}

	/**
	 * The points of the slices, whose amounts give their shares.
	 */
	SliceValues getOffsets(boolean primary)
	{
		return points;
	}

	PointList getSliceShape(int index)
	{
		return getPointEntry(index).outline;
	}

	SliceOutline getSliceOutline(int index)
	{
		return getPointEntry(index).outline;
	}

	/**
	 * The angle of the first slice, in degrees clockwise from the top of the circle.
	 */
	public int getStartAngle()
	{
		return getSettings().getFirstSliceAngle();
	}

	/**
	 * The settings the slices are drawn with: hole size and the lines to a second plot.
	 */
	ChartSettings getFormat()
	{
		return getSettings();
	}

	/**
	 * Whether the second plot of a pie of pie is a bar.
	 */
	boolean isBarStyle()
	{
		return getSettings().isBarOfPie();
	}

	/**
	 * The plot lays itself out.
	 */
	SeriesPlot getLayout()
	{
		return this;
	}

	/**
	 * Places the circle in the area of the series, leaving room for the labels of the slices
	 * around it when they are shown.
	 */
	void arrange(Pattern area, RenderContext r)
	{
		Box bounds = getArea(new Box());
		int margin = 0;
		for (int i = 0; i < getSliceCount(); i++)
		{
			ChartShape label = getPointEntry(i).label;
			if (label != null && label.isPrintable())
				margin = Math.max(margin, Math.max(label.width, label.height));
		}
		area.box.setBoundsFrom(bounds);
		area.box.inflate(-margin, -margin);
	}

	/**
	 * The part of the area of the series the plot is drawn in: all of it, or the left part of a
	 * pie of pie, whose second plot takes the rest.
	 */
	Box getArea(Box area)
	{
		area.setBoundsFrom(getBounds());
		if (getSettings().getChartType() == 10)
			area.width = area.width * 55 / 100;
		return area;
	}

	/**
	 * Counts the slices whose labels are drawn.
	 */
	int countVisiblePoints()
	{
		int count = 0;
		for (int i = getSliceCount(); i-- > 0;)
			if (getPointLabel(i).isPrintable())
				count++;
		return count;
	}

	@Override
	public ChartShape getPointLabel(int index)
	{
		return getPointEntry(index).label;
	}

	@Override
	public void layoutPoints(RenderContext g)
	{
		applyDrawing(g);
	}

	/**
	 * Lays the slices out in the box of the circle: the total of the values, then the outline of
	 * each slice, moved out from the centre by its explosion.
	 */
	public void applyDrawing(RenderContext target)
	{
		plotArea.prepare(target);
		getLayout().arrange(plotArea, target);
		Box circle = plotArea.box;
		int side = Math.min(circle.width, circle.height);
		circle.setBounds(circle.getCenterX() - side / 2, circle.getCenterY() - side / 2, side, side);
		double total = 0;
		for (int i = 0; i < getSliceCount(); i++)
			if (!getPointAt(i).isBlank())
				total += Math.abs(getPointAt(i).getValue());
		plotArea.total = total;
		double angle = getStartAngle() - 90.0;
		for (int i = 0; i < getSliceCount(); i++)
		{
			DataPoint point = getPointAt(i);
			PointEntry entry = getPointEntry(i);
			double sweep = total > 0 && !point.isBlank() ? 360.0 * Math.abs(point.getValue()) / total : 0;
			entry.box.setBoundsFrom(circle);
			int shift = circle.getHalfWidth() * point.getExplosion() / 100;
			entry.box.translate((int) LabelGeometry.polarX(shift, angle + sweep / 2), (int) LabelGeometry.polarY(shift, angle + sweep / 2));
			entry.outline.start = angle;
			entry.outline.sweep = sweep;
			LabelGeometry.drawArcPath(entry.outline, entry.box, angle, sweep, true);
			if (entry.label != null)
				((ArcShape) entry.label).drawArc(target, entry.box, angle + sweep / 2);
			angle += sweep;
		}
	}

	@Override
	public void drawPoints(RenderContext g)
	{
		drawLabels(g);
	}

	/**
	 * Draws the slices.
	 */
	public void drawLabels(RenderContext target)
	{
		paintSlices(target, true);
	}

	/**
	 * Fills every slice with its style and, when framed, draws its outline; a doughnut then
	 * clears its hole.
	 */
	void paintSlices(RenderContext r, boolean framed)
	{
		for (int i = 0; i < getSliceCount(); i++)
		{
			if (getSliceOutline(i).sweep <= 0)
				continue;
			applyPointStyle(r, getPointAt(i));
			paintSlice(r, getSliceShape(i), framed ? getSliceOutline(i) : null, 0.0D);
		}
		int hole = seriesData != null && seriesData.getChartType() == 7 ? getFormat().getHoleSize() : 0;
		if (hole > 0)
		{
			Box circle = plotArea.box;
			int side = circle.width * hole / 100;
			Box inner = new Box();
			inner.setBounds(circle.getCenterX() - side / 2, circle.getCenterY() - side / 2, side, side);
			PointList shape = new PointList();
			LabelGeometry.drawArcPath(shape, inner, 0, 360, false);
			CanvasTarget clear = new CanvasTarget();
			clear.apply(1, 0xFFFFFF, 0xFFFFFF, false);
			r.setTarget(clear);
			r.setRed();
			PlotRenderer.drawShape(r, shape);
		}
	}

	/**
	 * Fills the shape of a slice and draws its outline, both moved out from the centre of the
	 * circle by the given share of its radius.
	 */
	void paintSlice(RenderContext r, PointList shape, SliceOutline outline, double explode)
	{
		int dx = 0;
		int dy = 0;
		if (explode != 0 && outline != null)
		{
			double middle = outline.start + outline.sweep / 2;
			dx = (int) LabelGeometry.polarX(plotArea.box.getHalfWidth() * explode, middle);
			dy = (int) LabelGeometry.polarY(plotArea.box.getHalfWidth() * explode, middle);
		}
		shape.offset(dx, dy);
		PlotRenderer.drawShape(r, shape);
		shape.offset(-dx, -dy);
	}
}
