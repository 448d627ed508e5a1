package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.util.ObjectArrayList;
import com.selnotia.util.TypedList;

/**
 * Layout node that keeps one Series per series entry of the chart model; the list is rebuilt only
 * by syncSeries, which refresh runs while the group is marked dirty.
 */
public abstract class SeriesGroup extends LayoutNode
{
	/**
	 * After syncSeries, slot i holds the series bound to entry i of getSeriesEntries(false).
	 */
	public ObjectArrayList groups = new ObjectArrayList(Series.class);
	public DataLabelLines dataLabelLines;
	public boolean linkedToData;
	private ColumnHolder displayCache;
	private Bounds bounds = new Bounds();
	private boolean dirty;

	public SeriesGroup(ChartContext chartContext)
	{
		super(chartContext);
		this.displayCache = new ColumnHolder();
		this.dataLabelLines = new DataLabelLines(this.chart, "Data Label Lines", (short)13, true, false);
		// Starts dirty so the first refresh builds the series list.
		this.markDirty();
	}

	@Override
	public void unionBounds(Bounds bounds)
	{
		int totalSeries = this.getSeriesCount();

		// Unions every series into the caller's bounds; with no series the bounds are left
		// unchanged.
		for (int i = totalSeries - 1; i >= 0; --i)
		{
			this.getSeries(i).unionBounds(bounds);
		}

	}

	// Syncs series and data labels if the definition changed.
	public void refresh()
	{
		if (this.dirty)
		{
			this.syncSeries();
			this.dirty = false;
		}

		// Runs on every refresh, not only after a sync, so the label lines follow the model's
		// visibility each time.
		this.updateDataLabels();
	}

	// True if this group's container model is active.
	public boolean isGroupActive()
	{
		return this.getChartModel().isActive();
	}

	// We always support selection.
	@Override
	public boolean supportsSelection()
	{
		return true;
	}

	// Returns the chart's anchor.
	public Anchor getAnchor()
	{
		return this.chart.reloadSubParts();
	}

	public abstract boolean isSeriesEnabled(short i);

	public abstract Series createSeries(short seriesType);

	public abstract boolean hasLabels();

	// Returns the anchor's kind.
	public short getChartType()
	{
		return this.getAnchor().getKind();
	}

	// Returns the container chart model.
	public ChartModel getChartModel()
	{
		return this.chart.getParentChart();
	}

	// Returns the chart model's series list.
	public ChartSeriesList getStyle()
	{
		return this.getChartModel().getSeriesList();
	}

	// Returns the chart's label state.
	public LabelState getLabelState()
	{
		return this.chart.getEgType();
	}

	// Returns the number of series defined for this group.
	public int getSeriesCount()
	{
		return this.groups.size();
	}

	// Counts total points across all series owned by this group.
	int getTotalPoints()
	{
		int count = 0;
		int seriesCount = this.getSeriesCount();

		for (int pointCount = seriesCount - 1; pointCount >= 0; --pointCount)
		{
			count += this.getSeries(pointCount).pointCount();
		}

		return count;
	}

	// Returns a single series by its index.
	Series getSeries(int index)
	{
		// May return null; syncSeries relies on this for slots that have no series yet.
		return (Series)this.groups.getOrNull(index);
	}

	// Return this object as point.
	Bounds asPoint()
	{
		return this;
	}

	// Returns this group as the layout point.
	Bounds getPointOf(SeriesCollection collection)
	{
		return this;
	}

	// Locates the series object bound to a given collection.
	Series findSeriesFor(SeriesCollection collection)
	{
		int seriesCount = this.getSeriesCount();

		Series series;
		// Searches from the last series down and compares collections by identity. If two series
		// share a collection, the higher index wins. Returns null when the group is empty or
		// nothing matches.
		do
		{
			if (seriesCount <= 0)
			{
				return null;
			}

			--seriesCount;
			series = this.getSeries(seriesCount);
		}
		while (series.collection != collection);

		return series;
	}

	// Forces a sync on the next refresh.
	void markDirty()
	{
		this.dirty = true;
	}

	// Always false for series groups.
	@Override
	boolean isStacked()
	{
		return false;
	}

	// Attaches or detaches the data label lines based on model state.
	private void updateDataLabels()
	{
		if (this.getChartModel().isVisible())
		{
			this.dataLabelLines.attach(this);
		}
		else
		{
			this.dataLabelLines.detach();
		}
	}

	// Returns the index of a series.
	int indexOfSeries(Series group)
	{
		return this.groups.indexOf(group);
	}

	public abstract void applyFormat(Canvas canvas);

	// Adjusts min bounds.
	@Override
	protected void adjustMinPosition(FrameSource bounds)
	{
		if (bounds.hasSource() && bounds.getSource().isValid() && this.getAnchor().isValid())
		{
			// The source minimum is a fraction of the anchor area. For example, 0.25 × right 400
			// gives minX 100. With a laid-out label left of 80, the model bounds shift by dx 20
			// before fitting. Only left and top are written back.
			int minX = (int)(bounds.getSource().getMinX() * (double)this.getAnchor().getArea().right);
			int minY = (int)(bounds.getSource().getMinY() * (double)this.getAnchor().getArea().bottom);
			Bounds labelBounds = new Bounds();
			this.getAnchor().layoutInto(this.getChartModel().getSeriesCollection(0), labelBounds);
			int dx = minX - labelBounds.left;
			int dy = minY - labelBounds.top;
			Bounds shifted = new Bounds(this.getChartModel().getBoundsCopy());
			shifted.left += dx;
			shifted.top += dy;
			Bounds fitted = new Bounds();
			this.getAnchor().fitBounds(shifted, fitted);
			bounds.left = fitted.left;
			bounds.top = fitted.top;
		}
		else
		{
			super.adjustMinPosition(bounds);
		}

	}

	// Adjusts max bounds.
	@Override
	protected void adjustMaxPosition(FrameSource bounds)
	{
		if (bounds.hasSource() && bounds.getSource().isValid() && this.getAnchor().isValid())
		{
			// Mirrors adjustMinPosition for the far edges; only right and bottom are written back.
			int maxX = (int)(bounds.getSource().getMaxX() * (double)this.getAnchor().getArea().right);
			int maxY = (int)(bounds.getSource().getMaxY() * (double)this.getAnchor().getArea().bottom);
			Bounds labelBounds = new Bounds();
			this.getAnchor().layoutInto(this.getChartModel().getSeriesCollection(0), labelBounds);
			int dx = maxX - labelBounds.right;
			int dy = maxY - labelBounds.bottom;
			Bounds shifted = new Bounds(this.getChartModel().getBoundsCopy());
			shifted.right += dx;
			shifted.bottom += dy;
			Bounds fitted = new Bounds();
			this.getAnchor().fitBounds(shifted, fitted);
			bounds.right = fitted.right;
			bounds.bottom = fitted.bottom;
		}
		else
		{
			super.adjustMaxPosition(bounds);
		}

	}

	public abstract void setupLayer(Canvas canvas);

	// Hook for subclasses; does nothing by default.
	public void prepareRender(Canvas canvas)
	{
	}

	// Lays the group out and rescales the chart model by the change in frame size.
	@Override
	public void rescaleToFit()
	{
		ChartModel chartModel = this.getChartModel();
		if (this.chart.scaleLocked)
		{
			chartModel.setScale(1.0D, 1.0D);
			super.rescaleToFit();
		}
		else
		{
			FrameSource source = this.getCurrentFrame();
			// The frame object is read before and after layout, so the comparison sees only
			// changes that super.rescaleToFit makes to it in place. For example, a width going
			// from 200 to 300 at scaleX 1.0 gives 1.5.
			double startWidth = source.right;
			double startHeight = source.bottom;
			super.rescaleToFit();
			double endWidth = source.right;
			double endHeight = source.bottom;
			if (startWidth != endWidth || startHeight != endHeight)
			{
				double scaleX = endWidth / startWidth * chartModel.getScaleX();
				double scaleY = endHeight / startHeight * chartModel.getScaleY();
				chartModel.setScale(scaleX, scaleY);
			}

		}
	}

	// Refreshes and lays the group out again when its labels are dirty.
	void renderIfDirty(Canvas canvas)
	{
		// Refresh first so the series match the model before any layout.
		this.refresh();
		if (this.chart.dirtyLabels)
		{
			this.setupLayer(canvas);
			this.layoutAt(this.getPointOf((SeriesCollection)null), this.getChartModel().getSeriesCollection(0));
			// Cleared only after layout, so the next call skips the work unless labels are marked
			// dirty again.
			this.chart.dirtyLabels = false;
		}

	}

	// Renders if dirty and applies the format when labels are shown and in view.
	void applyIfVisible(Canvas canvas)
	{
		if (canvas != null)
		{
			this.renderIfDirty(canvas);
			// Label bounds are built without a canvas here, so building them cannot render again.
			if (this.hasLabels() && this.chart.intersects(this.buildLabelBounds((Canvas)null)))
			{
				this.applyFormat(canvas);
			}
		}

	}

	// Refreshes series-level properties and triggers data item updates.
	void updateSeriesItems(Canvas canvas)
	{
		if (canvas != null)
		{
			int totalSeries = this.getSeriesCount();

			for (int i = 0; i < totalSeries; ++i)
			{
				Series series = this.getSeries(i);
				if (series.isEnabled())
				{
					int totalPoints = series.count();

					for (int j = 0; j < totalPoints; ++j)
					{
						series.getItem(j).updateItem(canvas);
					}
				}
			}
		}

	}

	// Paints the data label lines.
	void paintDataLabelLines(Canvas canvas)
	{
		this.dataLabelLines.paint(canvas);
	}

	// Propagates marker styling to item renderers.
	void applyMarkers(Canvas canvas)
	{
		if (canvas != null)
		{
			int totalSeries = this.getSeriesCount();

			for (int i = 0; i < totalSeries; ++i)
			{
				Series series = this.getSeries(i);
				if (series.isEnabled())
				{
					series.applyMarkers(canvas);
				}
			}
		}

	}

	// Applies fill, outline, and layer styles from the group down to items.
	void applyFills(Canvas canvas)
	{
		if (canvas != null)
		{
			int totalSeries = this.getSeriesCount();

			for (int i = 0; i < totalSeries; ++i)
			{
				Series series = this.getSeries(i);
				if (series.isEnabled())
				{
					series.applyFillToItems(canvas);
					// Order kept: item fills first, then the series fill, then its layer.
					series.applyFill(canvas);
					series.applyFillLayer(canvas);
				}
			}
		}

	}

	// Sets up border colors, widths, and dash styles for series.
	void applyBorders(Canvas canvas)
	{
		// Unlike the other passes, this runs for every series, enabled or not, and does not check
		// for a null canvas.
		int totalSeries = this.getSeriesCount();

		for (int i = 0; i < totalSeries; ++i)
		{
			this.getSeries(i).applyBorders(canvas);
		}

	}

	// Updates border and line styling for items and series.
	void applyStrokes(Canvas canvas)
	{
		int totalSeries = this.getSeriesCount();

		for (int i = 0; i < totalSeries; ++i)
		{
			Series series = this.getSeries(i);
			if (series.isEnabled())
			{
				series.applyStrokes(canvas);
			}
		}

	}

	@Override
	protected ChartElement2 createDrawContext()
	{
		return this.getChartModel().getElement();
	}

	// Groups have no parent layer.
	@Override
	protected RenderState getParentGroup()
	{
		return null;
	}

	// Returns the chart model's frame.
	@Override
	protected FrameSource getCurrentFrame()
	{
		return this.getChartModel().getFrameSource();
	}

	@Override
	Bounds getLabelPosition(Bounds label)
	{
		// A ready label state's canvas is used once and then consumed. In every other case the
		// bounds are built without a canvas.
		boolean stale = true;
		if (this.chart.dirtyLabels)
		{
			LabelState labelState = this.getLabelState();
			if (labelState.isReady())
			{
				label.mergeWith(this.buildLabelBounds(labelState.source));
				labelState.consume();
				stale = false;
			}
		}

		if (stale)
		{
			label.mergeWith(this.buildLabelBounds((Canvas)null));
		}

		return label;
	}

	private Bounds buildLabelBounds(Canvas canvas)
	{
		// Reuses the single bounds field, so the returned object is overwritten by the next call;
		// callers merge it rather than keep it.
		super.getLabelPosition(this.bounds);
		this.unionBounds(this.bounds);
		// Only a single-data anchor with a canvas renders and unions a second time.
		if (canvas != null && this.getAnchor().getDataCount() == 1)
		{
			this.renderIfDirty(canvas);
			this.unionBounds(this.bounds);
		}

		return this.bounds;
	}

	public void syncSeries()
	{
		ChartModel chartModel = this.getChartModel();
		this.linkedToData = chartModel.isLinkedToData();
		this.dataLabelLines.setModel(chartModel.getLabelSource());
		TypedList collections = chartModel.getSeriesEntries(false);
		int totalSeries = collections.size();
		// Resizes to the entry count. Matching series are kept and others are replaced, but every
		// series is rebound so it sees the current collection.
		this.groups.resize(totalSeries, true);

		for (int i = 0; i < totalSeries; ++i)
		{
			SeriesCollection seriesCollection = (SeriesCollection)collections.get(i);
			Series series = this.getSeries(i);
			if (series == null || !series.matches(seriesCollection))
			{
				short seriesType = seriesCollection.getType();
				series = this.createSeries(seriesType);
				this.groups.set(i, series);
			}

			series.bind(seriesCollection);
		}

	}

	// Lays out against the chart and shrinks by the chart's margins.
	public void resetLayout(Canvas canvas)
	{
		// Margins are summed per axis. For example, left 10 plus right 10 shrinks the width by 20
		// after layout.
		int marginX = this.chart.marginLeft + this.chart.marginRight;
		int marginY = this.chart.marginTop + this.chart.marginBottom;
		this.applyIfVisible(this.chart);
		this.grow(-marginX, -marginY);
	}
}
