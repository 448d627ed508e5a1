package com.selnotia.chart;

import com.selnotia.util.ObjectArray;

/**
 * The base of the renderers that draw one series of a three-dimensional plot: the renderer the
 * plot is drawn on, the series bound to the renderer, one source and one label shape per point
 * of the series, and the host that hands the render target to the plot.
 */
public abstract class ChartSeriesBase
{
	/**
	 * The renderer the plot is drawn on.
	 */
	protected final PlotRenderer view;

	/**
	 * The series drawn; set by bindData.
	 */
	protected SeriesData owner;

	/**
	 * The host of the renderer: the shapes of the points are shown while it holds a target.
	 */
	protected final FormatSettings chartHost;

	private final ObjectArray items = new ObjectArray(SeriesSource.class);

	private final ObjectArray shapes = new ObjectArray(ChartShape.class);

	public ChartSeriesBase(PlotRenderer view)
	{
		this.view = view;
		this.chartHost = view.getHost();
	}

	/**
	 * A new label shape for the point of the given source.
	 */
	public abstract ChartShape createShape(SeriesSource source);

	/**
	 * Binds the renderer to the series: the sources and label shapes are sized to its points, new
	 * slots getting a new source and its shape, and every source takes its point and every shape
	 * the label of its point, or of the series when the point has none.
	 */
	public void bindData(SeriesData data)
	{
		owner = data;
		int count = data.getPointCount();
		int size = items.size();
		if (size != count)
		{
			items.reallocate(count, true);
			shapes.reallocate(count, true);
			for (int i = size; i < count; i++)
			{
				SeriesSource source = new SeriesSource(this);
				items.putElement(i, source);
				shapes.putElement(i, createShape(source));
			}
		}
		for (int i = 0; i < count; i++)
		{
			fetchItem(i).point = data.getPoint(i);
			DataLabel label = data.getDataLabel(i);
			if (label == null)
				label = data.getDataLabel();
			if (label == null)
				label = data.getPoint(i).ensureLabel();
			lookupSeries(i).attach(label, label.hasTextStyle());
		}
	}

	/**
	 * The series bound to the renderer.
	 */
	public SeriesData getSeriesData()
	{
		return owner;
	}

	/**
	 * The number of points of the series bound.
	 */
	public int getItemTotal()
	{
		return items.size();
	}

	/**
	 * The values of the points: value1 is the position, value0 the top of the point and value2
	 * its base.
	 */
	public LabelVectorList getLabelVectors()
	{
		return owner.getStats().getValues(true);
	}

	/**
	 * The settings of the chart group of the series.
	 */
	public ChartSettings getOptions()
	{
		return owner.getSettings();
	}

	public SeriesSource fetchItem(int index)
	{
		return (SeriesSource) items.get(index);
	}

	/**
	 * The label shape of the point at the index.
	 */
	public ChartShape lookupSeries(int index)
	{
		return (ChartShape) shapes.get(index);
	}
}
