package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.util.MutableArray;
import com.selnotia.util.ObjectArray;

/**
 * The layout of one series of a chart on its renderer: the series it draws, one options record and
 * one label shape per point of the series, and the two axes the point values are placed against.
 * AbstractLabelGroup keeps one per series of the chart and runs its phases: points (layout of the
 * points and their labels) while the group is laid out, then format (the shapes of the points),
 * leaders between prepare and finish, and markers while it is drawn. Subclasses accept the series
 * types they lay out and draw the shapes of the points.
 */
public abstract class LabelSeries
{
	/**
	 * The renderer the series is drawn on.
	 */
	protected final PlotRenderer sheet;

	/**
	 * The same renderer, under the name the bar and pie layouts read it by.
	 */
	protected final PlotRenderer renderer;

	/**
	 * The series laid out; set by bind.
	 */
	public SeriesData seriesData;

	/**
	 * The label group that keeps this series; set by bind from the renderer.
	 */
	AbstractLabelGroup group;

	private GroupLayout first;

	private GroupLayout second;

	/**
	 * The area the series is drawn in.
	 */
	private final Box bounds = new Box();

	private final ObjectArray options = new ObjectArray(PointOptions.class);

	private final ObjectArray labels = new ObjectArray(ChartShape.class);

	private SeriesFormat seriesFormat;

	public LabelSeries(PlotRenderer sheet)
	{
		this.sheet = sheet;
		this.renderer = sheet;
	}

	/**
	 * Whether the layout draws series of the type of the given series.
	 */
	public abstract boolean accepts(SeriesData series);

	/**
	 * Whether this layout can go on drawing the given series: it draws series of its type.
	 */
	public boolean matches(SeriesData series)
	{
		return accepts(series);
	}

	/**
	 * Binds the layout to the series, anew or again after the series changed.
	 */
	public void bind(SeriesData series)
	{
		attachSeries(series);
	}

	/**
	 * Attaches the series to the layout; the pie layouts attach their second plot here too.
	 */
	public void attachSeries(SeriesData series)
	{
		afterLoad(series);
	}

	/**
	 * Takes the series and sizes the options and the label shapes to its points: new slots get a
	 * new options record and its label shape, and every label shape is attached to the label of its
	 * point, or of the series when the point has none.
	 */
	public void afterLoad(SeriesData series)
	{
		if (seriesFormat == null || seriesData != series)
			seriesFormat = new SeriesFormat(series);
		seriesData = series;
		group = sheet.getAxisLayout();
		int count = getPointCount();
		int size = labels.size();
		if (size != count)
		{
			options.reallocate(count, true);
			labels.reallocate(count, true);
			for (int i = size; i < count; i++)
			{
				PointOptions model = createOptions();
				options.putElement(i, model);
				labels.putElement(i, createLabelLayout(model));
			}
		}
		for (int i = 0; i < count; i++)
		{
			DataLabel label = series.getDataLabel(i);
			if (label == null)
				label = series.getDataLabel();
			if (label == null)
				label = series.getPoint(i).ensureLabel();
			getLabel(i).attach(label, label.hasTextStyle());
		}
	}

	/**
	 * A new options record for one point.
	 */
	public PointOptions createOptions()
	{
		return new PointOptions(this);
	}

	/**
	 * A new label shape for the point with the given options.
	 */
	public ChartShape createLabelLayout(PointOptions model)
	{
		return new ChartShape(sheet, model);
	}

	public ChartSettings getSettings()
	{
		return seriesData.getSettings();
	}

	/**
	 * The format holder of the series laid out, made when the series is bound.
	 */
	public SeriesFormat getSeriesFormat()
	{
		return seriesFormat;
	}

	/**
	 * The number of points of the series.
	 */
	public int getPointCount()
	{
		return seriesData == null ? 0 : seriesData.getPointCount();
	}

	int count()
	{
		return getPointCount();
	}

	public DataPoint itemAt(int index)
	{
		return seriesData.getPoint(index);
	}

	public DataPoint getDataPoint(int index)
	{
		return itemAt(index);
	}

	/**
	 * The values of the points: value1 is placed on the first axis, value0 on the second.
	 */
	public LabelVectorList getPoints()
	{
		return seriesData.getStats().getValues(true);
	}

	public LabelVectorList getLabelVectors()
	{
		return getPoints();
	}

	public PointOptions getPointOptions(int index)
	{
		return (PointOptions) options.get(index);
	}

	public int getLabelCount()
	{
		return labels.size();
	}

	/**
	 * The label shape of the point at the index.
	 */
	public ChartShape getLabel(int index)
	{
		return (ChartShape) labels.get(index);
	}

	ChartShape labelAt(int index)
	{
		return getLabel(index);
	}

	public ChartShape getPointLabel(int index)
	{
		return getLabel(index);
	}

	/**
	 * Sizes the pool of point shapes to count, making new shapes for the added slots.
	 */
	void resizeShapes(MutableArray pool, int count)
	{
		PlotRenderer.resizePool(pool, count);
	}

	/**
	 * The label group that keeps this series.
	 */
	AbstractLabelGroup getLabelGroup()
	{
		return group;
	}

	/**
	 * The series of the group at the index.
	 */
	LabelSeries seriesAt(int index)
	{
		return group.getSeries(index);
	}

	/**
	 * A series is shown while its data is included in the chart; a chart that shows one series
	 * (a pie, a bar of pie) shows only its first.
	 */
	public boolean isShown()
	{
		return seriesData != null && seriesData.isIncluded()
				&& (sheet.getBook().isMultiSeries() || sheet.getBook().getGroupAt(0) == seriesData);
	}

	public boolean isPlotted()
	{
		return isShown();
	}

	/**
	 * Sets the axes the values are placed against: value1 on the first, value0 on the second.
	 */
	public void setAxes(GroupLayout first, GroupLayout second)
	{
		this.first = first;
		this.second = second;
	}

	public GroupLayout getFirst()
	{
		return first;
	}

	public GroupLayout getSecond()
	{
		return second;
	}

	public GroupLayout getCategoryAxis()
	{
		return getFirst();
	}

	public GroupLayout getValueAxis()
	{
		return getSecond();
	}

	public GroupLayout getPrimaryAxis()
	{
		return getFirst();
	}

	public GroupLayout getSecondaryAxis()
	{
		return getSecond();
	}

	/**
	 * Sets the area the series is drawn in.
	 */
	public void applyLayout(Box area)
	{
		bounds.setBoundsFrom(area);
	}

	public Box getBounds()
	{
		return bounds;
	}

	public Box getPlotBounds()
	{
		return getBounds();
	}

	public Box getPlotArea()
	{
		return getBounds();
	}

	/**
	 * Widens box by the label shapes that are shown.
	 */
	public void fitBox(Box box)
	{
		for (int i = getLabelCount(); i-- > 0; )
		{
			ChartShape label = getLabel(i);
			if (label.isShown())
				box.unionWith(label);
		}
	}

	public void applyBounds(Box box)
	{
		fitBox(box);
	}

	/**
	 * Whether the series has an area to be drawn in.
	 */
	boolean isDrawable()
	{
		return isShown() && !bounds.isEmpty();
	}

	/**
	 * Clips the context to the area of the series; endPaint releases the clip.
	 */
	void beginPaint(RenderContext g)
	{
		if (g != null)
			g.resetFrame(bounds.originX, bounds.originY, bounds.width, bounds.height);
	}

	void endPaint(RenderContext g)
	{
		if (g != null)
			g.finish();
	}

	/**
	 * Sets the line and the fill of the point on the context. An automatic line or fill takes the
	 * colour of the series, or of the point where the settings vary the colours by point.
	 */
	void applyPointStyle(RenderContext g, DataPoint point)
	{
		ChartFormat format = point.getFormat();
		int colorIndex = getSettings().isVaryColors() ? point.getIndex() : seriesData.getIndex();
		PlotRenderer.applyLine(g, format.getFrame(), colorIndex);
		PlotRenderer.applyFill(g, format.getFill(), colorIndex);
	}

	void drawItem(RenderContext g, DataPoint point)
	{
		applyPointStyle(g, point);
	}

	/**
	 * Draws the shapes of the points.
	 */
	public void format(RenderContext g)
	{
		drawPoints(g);
	}

	public void layoutPoints(RenderContext g)
	{
		paintLabels(g);
	}

	/**
	 * Places the label of each point at the point's position on the two axes; without axes the
	 * points have no position and nothing is placed.
	 */
	public void paintLabels(RenderContext g)
	{
		if (first == null || second == null)
			return;
		LabelVectorList values = getPoints();
		for (int i = 0, n = Math.min(getLabelCount(), values.size()); i < n; i++)
		{
			LabelVector pt = values.getVector(i);
			int x = first.toPosition(pt.getX(), false);
			int y = second.toPosition(pt.getY(), false);
			getLabel(i).drawAligned(g, x, y, 0);
		}
	}

	/**
	 * The pixel of the point at index along the axis, one past the middle of its shape.
	 */
	int computeIndex(GroupLayout axis, LabelVector vector, int index)
	{
		return axis.toPixel(vector.getValue1(), false) + 1;
	}

	/**
	 * Lays out the points and places their labels.
	 */
	public void paintPoints(RenderContext g)
	{
		layoutPoints(g);
	}

	public void drawPoints(RenderContext g)
	{
		drawFrame(g);
	}

	/**
	 * Draws the shape of each point; the layouts of the series types draw theirs, a series without
	 * shapes of its own draws nothing here.
	 */
	void drawFrame(RenderContext g)
	{
	}

	/**
	 * Draws what joins the points, such as the lines between them.
	 */
	public void drawMarkers(RenderContext g)
	{
		paintBars(g);
	}

	/**
	 * Draws the lines that join the points; a series type without them draws nothing here.
	 */
	void paintBars(RenderContext g)
	{
	}

	public void prepare(RenderContext g)
	{
		beginPaint(g);
	}

	public void render(RenderContext g)
	{
		drawLeaderLines(g);
	}

	public void finish(RenderContext g)
	{
		endPaint(g);
	}

	/**
	 * Draws the leader lines of the series; a series type without them draws nothing here.
	 */
	void drawLeaderLines(RenderContext g)
	{
	}
}
