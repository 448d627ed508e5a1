/*
 * Builds the band lines and label bars that run across a group of chart series and draws them,
 * clipped to the plot area. refresh must run first: it rebuilds the series cache from the host
 * axis's series group, keeping only kind 1 series that belong to this axis. It then loads formats
 * from the first series' options and sets the hasLower, hasUpper and hasLabels flags. layoutBars
 * then reads each series' value at every point to place the lines and bars, and draw paints
 * whichever parts those flags enable.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.DrawContext;
import com.selnotia.util.ObjectArrayList;

class SeriesLayout
{
	/**
	 * Axis layout that supplies the chart context, config, model, origin and reversed flag used
	 * throughout.
	 */
	private AxisLayout host;

	/**
	 * Series matched by the last collectSeries; cleared by refresh when no part is shown.
	 */
	private ObjectArrayList seriesCache;

	private boolean hasData() {
		return this.hasLower || this.hasUpper || this.hasLabels;
	}

	private boolean usesNewLayout() {
		return this.getHost().model.usesNewLayout();
	}

	/**
	 * X position of a point: from the first series under the new layout, else the category
	 * position on the host axis.
	 */
	private int getValue(int index) {
		if (this.usesNewLayout()) {
			return this.getFirstSeries().getPointPosition(index);
		}
		return this.getHost().getCategoryPosition((double)index, false);
	}

	/**
	 * A result of -1 is treated by layoutBars as a missing value and skipped.
	 */
	private int getPointValue(int seriesindex, int pointindex) {
		if (this.usesNewLayout()) {
			return this.getSeries(seriesindex).getPlotValue(pointindex);
		}
		return this.getSeries(seriesindex).getValue(pointindex);
	}

	private SeriesData getSeries(int i) {
		return (SeriesData)this.seriesCache.get(i);
	}

	private int getSeriesCount() {
		return this.seriesCache.size();
	}

	/**
	 * Bar width. Under the old layout it is the category width divided by one plus the gap
	 * percentage, e.g. width 150 with gap 50 gives 150 / 1.5 = 100.
	 */
	private double computeOffset(DrawContext g, int index) {
		if (this.usesNewLayout()) {
			return this.getConfig().barWidth;
		}
		// category width reduced by the gap width percentage
		return (double)this.getHost().getCategoryWidth((double)index) / (1.0 + (double)this.getSeriesOptions().getGapWidth() / 100);
	}

	private int getPointCount() {
		return this.usesNewLayout() ? this.getFirstSeries().getPointCount() : this.getHost().categories.getCount();
	}

	private AxisLayout getHost() {
		return this.getRenderState().axis;
	}

	private SeriesGroup getSheetData() {
		return this.getHost().getSeriesGroup();
	}

	private Bounds getAnchor() {
		return this.getRenderState().plotArea;
	}

	private ChartContext getRenderState() {
		return this.host.context;
	}

	ChartSeriesList getSeriesOptions() {
		return this.getFirstSeries().getOptions();
	}

	/**
	 * Needs a non-empty cache; refresh reads options only after checking count > 0.
	 */
	private SeriesData getFirstSeries() {
		return this.getSeries(0);
	}

	/**
	 * For each point, pos and neg become the smallest and largest present series value, and first
	 * and last the first and last present ones. E.g. origin 200 and values 120, 180, 90 give pos
	 * 90, neg 180, first 120, last 90, so the lower band runs 90..200 and the upper band 90..180.
	 */
	void layoutBars(DrawContext g) {
		if (!this.hasData()) {
			return;
		}
		if (this.hasLabels) {
			this.lowerLabels.clearBars();
			this.upperLabels.clearBars();
		}
		int pointcount = this.getPointCount();
		int origin = this.host.getOrigin();
		for (int i = 0; i < pointcount; i++) {
			// Both start at the origin but are overwritten by the first present value.
			int pos = origin;
			int neg = origin;
			int first = -1;
			int last = -1;
			boolean firstpoint = true;
			int count = this.getSeriesCount();
			for (int j = 0; j < count; j++) {
				final int posy = this.getPointValue(j, i);
				if (posy != -1) {
					last = posy;
					if (firstpoint) {
						first = (neg = (pos = last));
						firstpoint = false;
					} else {
						pos = Math.min(pos, last);
						neg = Math.max(neg, last);
					}
				}
			}
			int posx = this.getValue(i);
			if (this.hasLower) {
				// The lower band is stretched to always include the axis origin.
				this.lowerBand.setLine(i, posx, Math.min(pos, Math.min(neg, origin)), posx, Math.max(pos, Math.max(neg, origin)));
			}
			if (this.hasUpper) {
				this.upperBand.setLine(i, posx, pos, posx, neg);
			}
			if (this.hasLabels && first != -1 && last != -1) {
				double width = this.computeOffset(g, i);
				// Centres the bar on the point, e.g. posx 300 and width 100 give left 250.
				double left = posx - width / 2;
				final int space = Math.abs(last - first);
				// a reversed axis swaps the first and last series
				if (this.host.reversed) {
					final int swap = first;
					first = last;
					last = swap;
				}
				Bounds bounds;
				// Either way the bar starts at the smaller of first and last and is space tall;
				// which group takes it depends on their order after the swap.
				if (first > last) {
					bounds = this.lowerLabels.addBar((int)left, last, (int)width, space);
				} else {
					bounds = this.upperLabels.addBar((int)left, first, (int)width, space);
				}
				// keep the bar inside the plot area
				Bounds anchor = this.getAnchor();
				// Shifts the bar right when it starts left of the plot area, e.g. anchor left 40
				// and bar left 25 give a move of 15.
				int move = anchor.left - bounds.left;
				if (move > 0) {
					bounds.translateX(move);
				}
				// Then trims the width so the right edge ends inside the plot area, e.g. bar right
				// 510 and anchor right 500 cut 11.
				int over = (bounds.getRight() - anchor.getRight()) + 1;
				if (over > 0) {
					bounds.width -= over;
				}
			}
		}
	}

	/**
	 * Paints bands before labels, so the labels land on top, all inside the plot-area clip set by
	 * beginDraw.
	 */
	void draw(DrawContext g) {
		if (!this.hasData()) {
			return;
		}
		this.beginDraw(g);
		if (this.hasLower) {
			this.lowerBand.draw(g);
		}
		if (this.hasUpper) {
			this.upperBand.draw(g);
		}
		if (this.hasLabels) {
			this.lowerLabels.draw(g);
			this.upperLabels.draw(g);
		}
		this.endDraw(g);
	}

	/**
	 * The lower band needs one series; the upper band and the labels need at least two. Any part
	 * left off is reset.
	 */
	void refresh() {
		this.hasLabels = false;
		this.hasUpper = false;
		this.hasLower = false;
		if (this.host.model.supportsBands()) {
			this.collectSeries();
			final int count = this.getSeriesCount();
			if (count > 0) {
				final ChartSeriesList options = this.getSeriesOptions();
				final ChartSpec lowerband = options.getLowerBand();
				final ChartSpec upperband = options.getUpperBand();
				final BarElement lowerlabels = options.getLowerBarFormat();
				final BarElement upperlabels = options.getUpperBarFormat();
				this.lowerBand.setFormat(lowerband);
				this.upperBand.setFormat(upperband);
				this.lowerLabels.setFormat(lowerlabels);
				this.upperLabels.setFormat(upperlabels);
				final int points = this.getPointCount();
				if (lowerband.isVisible()) {
					this.lowerBand.setPointCount(points);
					this.hasLower = true;
				}
				if (count > 1) {
					if (upperband.isVisible()) {
						this.upperBand.setPointCount(points);
						this.hasUpper = true;
					}
					this.hasLabels = options.hasBarLabels();
				}
			}
		}
		if (!this.hasLower) {
			this.lowerBand.reset();
		}
		if (!this.hasUpper) {
			this.upperBand.reset();
		}
		if (!this.hasLabels) {
			this.lowerLabels.reset();
			this.upperLabels.reset();
		}
		if (!this.hasData()) {
			this.seriesCache.clear();
		}
	}

	/**
	 * Empties the cache first so each refresh rebuilds it rather than appending; the axis match is
	 * by identity.
	 */
	private void collectSeries() {
		this.seriesCache.resize(0, false);
		final SeriesGroup sheet = this.getSheetData();
		final int count = sheet.getCount();
		for (int i = 0; i < count; i++) {
			final SeriesRenderer serie = sheet.getRenderer(i);
			final SeriesCollection series = serie.collection;
			if (series.getKind() == 1 && sheet.getAxis(series) == this.host) {
				this.seriesCache.add(serie);
			}
		}
	}

	/**
	 * A null context skips drawing state; this must pair with beginDraw.
	 */
	private void endDraw(DrawContext g) {
		if (g != null) {
			g.restoreState();
		}
	}

	private void beginDraw(DrawContext g) {
		if (g != null) {
			g.saveState();
			g.clip(this.getAnchor());
		}
	}

	/**
	 * Both highlighters share the host's config; each label group gets this layout and its own
	 * short code.
	 */
	SeriesLayout(final AxisLayout host) {
		this.host = host;
		this.seriesCache = new ObjectArrayList(SeriesData.class);
		this.lowerBand = new Highlighter(this.host.config);
		this.upperBand = new Highlighter(this.host.config);
		this.lowerLabels = new LabelGroup(this, (short)17);
		this.upperLabels = new LabelGroup(this, (short)18);
	}

	ChartConfig getConfig() {
		return this.host.config;
	}

	private Highlighter lowerBand;

	private Highlighter upperBand;

	private LabelGroup lowerLabels;

	private LabelGroup upperLabels;

	/**
	 * Set only by refresh and read by layoutBars and draw.
	 */
	private boolean hasLower;

	private boolean hasUpper;

	private boolean hasLabels;
}
