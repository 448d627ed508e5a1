package com.selnotia.chart.hull;

import com.selnotia.chart.DataPoint;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.SeriesData;
import com.selnotia.chart.hull.render.RadarOptions;
import com.selnotia.chart.render.shape.ShapeBase;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.util.ObjectArray;

/**
 * A renderer that draws its series as one closed outline in a HullPlot: it places the values of
 * the points against the two axes of the plot, builds the outline in the hull the plot shares,
 * and hands its layer, the band built from the outline, to the plot to be drawn. Each point keeps
 * a marker box at its place.
 */
abstract class SeriesRenderer extends ChartRenderer
{
	private HullPlot plot;

	private AxisLabelRenderer valueAxis;

	private AxisLabelRenderer categoryAxis;

	private final ObjectArray layers = new ObjectArray(RadarOptions.class);

	SeriesRenderer(PlotRenderer view)
	{
		super(view);
	}

	/**
	 * Whether the renderer draws series of the type of the given series.
	 */
	public abstract boolean acceptsSeries(SeriesData series);

	/**
	 * Whether the series has points enough to make an outline: one.
	 */
	public boolean hasEnoughPoints()
	{
		return getPointCount() > 0;
	}

	/**
	 * A new layer of the series.
	 */
	abstract RadarOptions newOptions();

	/**
	 * The series type the marker boxes of the points are drawn for.
	 */
	abstract int getSeriesType();

	/**
	 * Gives the layers the fill and line of the series.
	 */
	abstract void applyOptions();

	@Override
	ShapeBase createModel()
	{
		return new SeriesMarker(view, (short) getSeriesType());
	}

	/**
	 * Binds the series as the base does, makes the layer of the series the first time, and gives
	 * it the format of the series.
	 */
	@Override
	public void bindData(SeriesData data)
	{
		super.bindData(data);
		if (layers.size() == 0)
		{
			layers.reallocate(1, true);
			layers.putElement(0, newOptions());
		}
		applyOptions();
	}

	/**
	 * Places the renderer in the plot: the axis its categories run along (the value axis of the
	 * outline's x) and the axis its values run along.
	 */
	void setPlot(HullPlot plot, AxisLabelRenderer valueAxis, AxisLabelRenderer categoryAxis)
	{
		this.plot = plot;
		this.valueAxis = valueAxis;
		this.categoryAxis = categoryAxis;
	}

	HullPlot getHullHost()
	{
		return plot;
	}

	/**
	 * The axis the positions of the points are placed on.
	 */
	AxisLabelRenderer getValueAxis()
	{
		return valueAxis;
	}

	/**
	 * The axis the values of the points are placed on.
	 */
	AxisLabelRenderer getCategoryAxis()
	{
		return categoryAxis;
	}

	RadarOptions getLayer(int index)
	{
		return (RadarOptions) layers.get(index);
	}

	/**
	 * Puts the depth of the series into limits: y its front, x its back.
	 */
	void fillLimits(Vertex limits)
	{
		plot.fillDepth(this, limits);
	}

	boolean isFirstSeries()
	{
		return plot.isFirst(this);
	}

	boolean isLastSeries()
	{
		return plot.isLast(this);
	}

	/**
	 * Sets the marker box of the point at the index at (x, y), across the depth of the series,
	 * in the format of the point. Tells whether the point is plotted: it is not blank.
	 */
	boolean renderPoint(ShapeBuilder rs, Vertex limits, float x, float y, int index)
	{
		DataPoint point = fetchItem(index).point;
		SeriesMarker marker = (SeriesMarker) getShape(index);
		marker.updateData(point.getFormat());
		marker.setBox(rs, x, x, y, y, limits.y, limits.x);
		return !point.isBlank();
	}

	/**
	 * The layer is drawn only when a point of the series is plotted.
	 */
	void applyStyle(RadarOptions layer, boolean plotted)
	{
		layer.getListener().setActive(plotted);
	}
}
