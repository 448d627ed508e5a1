package com.selnotia.chart;

import com.selnotia.style.PointList;
import com.selnotia.style.RenderContext;

/**
 * A series layout that accepts series by their kind and lays out its drop lines in the layout
 * phase: one closed outline through all the points of the series, getLayoutKind() corners for
 * each point, drawn in the format of the series.
 */
public abstract class SeriesSizeLayout extends SeriesRenderer
{
	/**
	 * The corners of the outline of the series.
	 */
	protected final PointList sizes = new PointList();

	public SeriesSizeLayout(PlotRenderer sheet)
	{
		super(sheet);
	}

	@Override
	public boolean accepts(SeriesData series)
	{
		return acceptsType(series);
	}

	public abstract boolean acceptsType(SeriesData series);

	/**
	 * The number of corners of the outline for each point.
	 */
	abstract short getLayoutKind();

	/**
	 * Takes the series and sizes the outline to getLayoutKind() corners for each point.
	 */
	@Override
	public void afterLoad(SeriesData series)
	{
		super.afterLoad(series);
		int count = getPointCount() * getLayoutKind();
		if (sizes.xs.length < count)
		{
			sizes.xs = new int[count];
			sizes.ys = new int[count];
		}
		sizes.count = count;
	}

	/**
	 * The number of points of the series, each of which adds its corners to the outline.
	 */
	int getSeriesCount()
	{
		return getPointCount();
	}

	/**
	 * The model of the first axis, whose flags decide how the points are spread along it.
	 */
	Chart getOwnerSettings()
	{
		return getPrimaryAxis().owner;
	}

	/**
	 * The label shape of the point at the index, placed on its part of the outline.
	 */
	ChartShape segmentAt(int index)
	{
		return getLabel(index);
	}

	/**
	 * Lays out the outline and the labels; without axes the points have no position and nothing
	 * is laid out.
	 */
	@Override
	public void paintLabels(RenderContext g)
	{
		if (getFirst() == null || getSecond() == null)
			return;
		layoutDropLines(g);
	}

	public abstract void layoutDropLines(RenderContext g);

	/**
	 * Fills and frames the outline in the format of the series, clipped to the series area.
	 */
	@Override
	void drawFrame(RenderContext g)
	{
		if (!isDrawable() || sizes.count == 0)
			return;
		beginPaint(g);
		ChartFormat format = seriesData.getFormat();
		PlotRenderer.applyLine(g, format.getFrame());
		PlotRenderer.applyFill(g, format.getFill(), seriesData.getIndex());
		PlotRenderer.drawShape(g, sizes);
		endPaint(g);
	}
}
