package com.selnotia.chart.hull;

import com.selnotia.chart.Chart;
import com.selnotia.chart.ChartSeriesGroup;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.SeriesData;
import com.selnotia.chart.hull.render.RadarOptions;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The plot of the series that are drawn as closed outlines: area series (RadarRenderer) and
 * stepped series (AreaRenderer). It keeps a renderer for each series it draws, the axis the
 * categories run along and the axis the values run along, the box of the plot in plot space, the
 * hull each renderer builds its outline in, and the shape builder that draws the layers the
 * renderers attach while they render. A three-dimensional chart gives the plot a depth, shared
 * out among its series unless they are stacked.
 */
public class HullPlot
{
	final PlotRenderer renderer;

	/**
	 * The corner of the plot box with the smallest coordinates, and the opposite one.
	 */
	final Vertex origin = new Vertex();

	final Vertex corner = new Vertex();

	/**
	 * The box of the plot on the drawing.
	 */
	final Box box = new Box();

	private final ConvexHull hull = new ConvexHull();

	private final ShapeBuilder builder = new ShapeBuilder();

	private final ArrayList<SeriesRenderer> series = new ArrayList<SeriesRenderer>();

	private final ArrayList<RadarOptions> layers = new ArrayList<RadarOptions>();

	private final ArrayList<SeriesRenderer> layerOwners = new ArrayList<SeriesRenderer>();

	private final RadarPlot categoryScale;

	private final RadarPlot valueScale;

	private final LineRenderer categoryAxis;

	private final LineRenderer valueAxis;

	private SeriesRenderer current;

	public HullPlot(PlotRenderer renderer)
	{
		this.renderer = renderer;
		categoryScale = new RadarPlot(this, (short) 0);
		valueScale = new RadarPlot(this, (short) 1);
		categoryAxis = new LineRenderer(categoryScale);
		valueAxis = new LineRenderer(valueScale);
	}

	/**
	 * A renderer of the plot for the series, or null when none draws series of its type.
	 */
	private SeriesRenderer createRenderer(SeriesData data)
	{
		SeriesRenderer[] candidates = { new AreaRenderer(renderer), new RadarRenderer(renderer) };
		for (SeriesRenderer candidate : candidates)
			if (candidate.acceptsSeries(data))
				return candidate;
		return null;
	}

	/**
	 * Whether a renderer of the plot draws series of the type of the series.
	 */
	public boolean accepts(SeriesData data)
	{
		return createRenderer(data) != null;
	}

	/**
	 * Binds the plot to the series it draws, in order: a renderer is kept while it draws the
	 * type of the series at its place, and made anew otherwise.
	 */
	public void bind(List<SeriesData> drawn)
	{
		while (series.size() > drawn.size())
			series.remove(series.size() - 1);
		for (int i = 0; i < drawn.size(); i++)
		{
			SeriesData data = drawn.get(i);
			SeriesRenderer found = i < series.size() ? series.get(i) : null;
			if (found == null || !found.acceptsSeries(data))
			{
				found = createRenderer(data);
				if (i < series.size())
					series.set(i, found);
				else
					series.add(found);
			}
			found.bindData(data);
			found.setPlot(this, categoryAxis, valueAxis);
		}
	}

	public int getSeriesCount()
	{
		return series.size();
	}

	/**
	 * Lays the plot out over the box: the categories, count of them, each take an equal band of
	 * its width with the point of the category at the middle of its band; the values from min to
	 * max, with a step at every unit, run up its height. A three-dimensional plot is as deep as
	 * its view's depth percent of the width.
	 */
	public void layout(Box box, int count, double min, double max, double unit)
	{
		this.box.setBoundsFrom(box);
		float depth = is3D() ? box.width * renderer.getStyles().getView3D().createBridge(null).getSpacing() / 100f : 0;
		origin.set(box.originX, box.originY, 0);
		corner.set(box.getRight(), box.getBottom(), depth);
		categoryScale.setScale(-0.5, count - 0.5, 1);
		valueScale.setScale(min, max, unit);
		placeAxis(categoryAxis, false);
		placeAxis(valueAxis, true);
	}

	/**
	 * Gives the axis its model from the axis group of the series, the direction it runs in and
	 * its segment of the plot box.
	 */
	private void placeAxis(LineRenderer axis, boolean values)
	{
		ChartSeriesGroup group = series.isEmpty() ? null : series.get(0).getSeriesData().getSettings().getGroup();
		Chart model = group == null ? null : values ? group.getBaseLayer() : group.getPrimaryLayer();
		if (model != null && axis.owner != model)
			axis.setOwner(model);
		axis.flipped = values;
		axis.horizontal = values;
		axis.reversed = axis.chart.isOpposite(axis);
		axis.fillBox(builder, false);
	}

	/**
	 * Renders every series that has points enough and draws the layers they attach, in order,
	 * each in the line of its series.
	 */
	public void paint(RenderContext g)
	{
		builder.setGraphics(g);
		layers.clear();
		layerOwners.clear();
		for (SeriesRenderer renderer : series)
		{
			if (renderer.hasEnoughPoints())
			{
				current = renderer;
				renderer.render(builder);
			}
		}
		current = null;
		for (int i = 0; i < layers.size(); i++)
		{
			RadarOptions layer = layers.get(i);
			PlotRenderer.applyLine(g, layer.getListener().getFill(), layerOwners.get(i).getSeriesData().getIndex());
			layer.draw(builder);
		}
	}

	ConvexHull getHull()
	{
		return hull;
	}

	/**
	 * Takes the layer of the series being rendered to be drawn after all series are rendered.
	 */
	void attach(RadarOptions layer)
	{
		layers.add(layer);
		layerOwners.add(current);
	}

	/**
	 * Puts the depth of the series into limits, y its front and x its back: the whole depth of
	 * the plot when the series are stacked, else its share in the order of the series.
	 */
	void fillDepth(SeriesRenderer renderer, Vertex limits)
	{
		float depth = corner.z - origin.z;
		if (renderer.getOptions().isStacked() || series.isEmpty())
		{
			limits.y = origin.z;
			limits.x = corner.z;
		}
		else
		{
			int index = series.indexOf(renderer);
			limits.y = origin.z + depth * index / series.size();
			limits.x = origin.z + depth * (index + 1) / series.size();
		}
	}

	boolean isFirst(SeriesRenderer renderer)
	{
		return series.indexOf(renderer) == 0;
	}

	boolean isLast(SeriesRenderer renderer)
	{
		return series.indexOf(renderer) == series.size() - 1;
	}

	/**
	 * Whether the chart is drawn in three dimensions.
	 */
	private boolean is3D()
	{
		return !series.isEmpty() && series.get(0).getOptions().is3D();
	}

	/**
	 * The turn of the view about the x axis, in degrees.
	 */
	int getElevation()
	{
		return renderer.getStyles().getView3D().createBridge(null).getTopMargin();
	}

	/**
	 * Whether the series of the plot belong to the primary axis group.
	 */
	boolean isPrimary()
	{
		return series.isEmpty() || series.get(0).getSeriesData().getGroupIndex() == 0;
	}
}
