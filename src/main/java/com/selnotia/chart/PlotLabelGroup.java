package com.selnotia.chart;

import com.selnotia.chart.hull.HullPlot;
import com.selnotia.style.RenderContext;

import java.util.ArrayList;

/**
 * The label group of the plot area: one series layout per series of the chart, chosen by the
 * chart type of the series. Every series is laid out in the box of the group, which is the box of
 * the plot area; only the series that have their two axes are laid out and drawn. The series of
 * the types drawn against axes share one category axis and one value axis over that box. The
 * series drawn as closed outlines (areas, and the steps of a three-dimensional chart) are drawn
 * by a HullPlot over the same box and axes, behind the others.
 */
public class PlotLabelGroup extends AbstractLabelGroup
{
	private final GroupContext axes;

	private final CategoryAxis categoryAxis;

	private final ValueAxis valueAxis;

	/**
	 * The drop lines, high-low lines and up-down bars of the line series.
	 */
	private final BarLayoutHelper lines;

	/**
	 * The plot of the series drawn as closed outlines.
	 */
	private final HullPlot outlines;

	private final ArrayList<SeriesData> outlined = new ArrayList<SeriesData>();

	public PlotLabelGroup(PlotRenderer host)
	{
		super(host);
		axes = new GroupContext(host, new FormatToken());
		categoryAxis = new CategoryAxis(axes);
		valueAxis = new ValueAxis(axes);
		axes.setNodes(categoryAxis, valueAxis);
		lines = new BarLayoutHelper(categoryAxis);
		outlines = new HullPlot(host);
	}

	/**
	 * The layout for series of the chart type: bars (0 upright, 4 across), markers joined by lines
	 * (1, 8), areas (3), circles sized by the third value (9), pies and doughnuts (6, 7) and the
	 * pie of pie (10); a series of another type gets the base layout, which places the labels of
	 * its points and draws no shapes of its own.
	 */
	@Override
	public LabelSeries createSeries(short type)
	{
		switch (type)
		{
			case 0:
			case 4:
				return new BarLayout(sheet);
			case 1:
			case 8:
				return new SeriesView(sheet);
			case 3:
				return new DropLineRenderer(sheet);
			case 9:
				return new PieLayout(sheet);
			case 6:
			case 7:
				return new SeriesPlot(sheet);
			case 10:
				return new PieSeries(sheet);
			default:
				return new LabelLayout(sheet, type);
		}
	}

	/**
	 * Whether series of the chart type are drawn by a layout of their own: all types up to 10 but
	 * 2 and 5.
	 */
	@Override
	public boolean isSeriesVisible(short type)
	{
		return type >= 0 && type <= 10 && type != 2 && type != 5;
	}

	/**
	 * Whether the data labels of the series are shown, as the chart said at the last sync.
	 */
	@Override
	public boolean isLabelVisible()
	{
		return showLabels;
	}

	/**
	 * Lays the points and labels of the series out, once for each layout the renderer asks for.
	 */
	@Override
	public void paintSeries(RenderContext ctx)
	{
		applyFormat(ctx);
	}

	/**
	 * Lays the points and labels of the series out again on the context the labels are shown on.
	 */
	@Override
	public void layoutSeries(RenderContext ctx)
	{
		applyFormat(ctx);
	}

	/**
	 * Whether the series can be laid out and drawn: it is shown and, unless it is a pie, has the
	 * two axes its points are placed against.
	 */
	boolean isPlaced(LabelSeries series)
	{
		return series.isShown() && !outlined.contains(series.seriesData) && (!hasAxes(series.seriesData.getType()) || series.getFirst() != null && series.getSecond() != null);
	}

	/**
	 * Gives every series that has axes the box of the group as its area and lays out its points
	 * and labels; the others have no positions.
	 */
	@Override
	void applyFormat(RenderContext target)
	{
		placeAxes();
		for (int i = 0, count = getSeriesCount(); i < count; i++)
		{
			LabelSeries series = getSeries(i);
			if (isPlaced(series))
			{
				series.applyLayout(boundsFor(series.seriesData));
				series.format(target);
			}
		}
	}

	@Override
	void paintPoints(RenderContext target)
	{
		if (target != null)
			outlines.paint(target);
		for (int i = 0, count = getSeriesCount(); i < count; i++)
		{
			LabelSeries series = getSeries(i);
			if (isPlaced(series))
				series.paintPoints(target);
		}
	}

	@Override
	void drawMarkers(RenderContext target)
	{
		if (target == null)
			return;
		for (int i = 0, count = getSeriesCount(); i < count; i++)
		{
			LabelSeries series = getSeries(i);
			if (isPlaced(series))
				series.drawMarkers(target);
		}
		if (categoryAxis.layer != null)
		{
			lines.refreshState();
			lines.renderBars(target);
			lines.render(target);
		}
	}

	@Override
	void drawLeaders(RenderContext target)
	{
		if (target == null)
			return;
		for (int i = 0, count = getSeriesCount(); i < count; i++)
		{
			LabelSeries series = getSeries(i);
			if (isPlaced(series))
			{
				series.prepare(target);
				series.render(target);
				series.finish(target);
			}
		}
	}

	@Override
	void drawLabels(RenderContext target)
	{
		if (target == null)
			return;
		for (int i = 0, count = getSeriesCount(); i < count; i++)
		{
			LabelSeries series = getSeries(i);
			if (isPlaced(series))
			{
				for (int j = 0, labels = series.getLabelCount(); j < labels; j++)
					series.getLabel(j).paint(target);
			}
		}
	}

	/**
	 * Whether series of the chart type are placed against a category axis and a value axis: all
	 * but the pies and doughnuts (6, 7, 10).
	 */
	static boolean hasAxes(short type)
	{
		return type != 6 && type != 7 && type != 10;
	}

	/**
	 * Spreads the axes over the box of the group: the categories of the longest series, and the
	 * values of all series from their lowest to their highest. The category axis runs up the plot
	 * when the series lie across it (type 4). The axes take their models from the axis group of
	 * the first series drawn against axes. Every series of a type drawn against axes gets them.
	 */
	void placeAxes()
	{
		axes.setBoundsFrom(this);
		axes.box.setBoundsFrom(this);
		int count = 0;
		double low = 0;
		double high = 0;
		boolean across = false;
		for (int i = 0, n = getSeriesCount(); i < n; i++)
		{
			LabelSeries series = getSeries(i);
			if (!series.isShown() || !hasAxes(series.seriesData.getType()))
				continue;
			across |= series.seriesData.getType() == 4;
			LabelVectorList values = series.getPoints();
			count = Math.max(count, values.size());
			for (int j = 0; j < values.size(); j++)
			{
				LabelVector vector = values.get(j);
				low = Math.min(low, Math.min(vector.getValue0(), vector.getValue2()));
				high = Math.max(high, Math.max(vector.getValue0(), vector.getValue2()));
			}
		}
		categoryAxis.layer = null;
		for (int i = 0, n = getSeriesCount(); i < n && categoryAxis.layer == null; i++)
		{
			LabelSeries series = getSeries(i);
			if (series.isShown() && series.seriesData.getKind() == 1)
				categoryAxis.layer = series.getSettings();
		}
		categoryAxis.flipped = across;
		valueAxis.flipped = !across;
		for (int i = 0, n = getSeriesCount(); i < n; i++)
		{
			ChartSeriesGroup group = getSeries(i).seriesData.getSettings().getGroup();
			if (group != null && hasAxes(getSeries(i).seriesData.getType()))
			{
				if (categoryAxis.owner != group.getPrimaryLayer())
					categoryAxis.setOwner(group.getPrimaryLayer());
				if (valueAxis.owner != group.getBaseLayer())
					valueAxis.setOwner(group.getBaseLayer());
				break;
			}
		}
		categoryAxis.setCount(count);
		valueAxis.setRange(low, high);
		outlined.clear();
		for (int i = 0, n = getSeriesCount(); i < n; i++)
		{
			SeriesData data = getSeries(i).seriesData;
			if (getSeries(i).isShown() && isOutlined(data))
				outlined.add(data);
		}
		outlines.bind(outlined);
		outlines.layout(this, count, valueAxis.getMin(), valueAxis.getMax(), valueAxis.getUnit());
		for (int i = 0, n = getSeriesCount(); i < n; i++)
		{
			LabelSeries series = getSeries(i);
			if (series.seriesData != null && hasAxes(series.seriesData.getType()))
				series.setAxes(categoryAxis, valueAxis);
		}
	}

	/**
	 * Whether the series is drawn as a closed outline by the HullPlot: it draws series of its
	 * type, and the chart is three-dimensional or has no layout of its own for the type.
	 */
	boolean isOutlined(SeriesData data)
	{
		return outlines.accepts(data) && (data.getSettings().is3D() || !isSeriesVisible(data.getType()));
	}

	/**
	 * The layout of a series type without shapes of its own: the labels at the point positions.
	 */
	static final class LabelLayout extends LabelSeries
	{
		private final short type;

		LabelLayout(PlotRenderer sheet, short type)
		{
			super(sheet);
			this.type = type;
		}

		@Override
		public boolean accepts(SeriesData series)
		{
			return series.getType() == type;
		}
	}
}
