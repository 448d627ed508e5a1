package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SortedConstList;

import java.util.ArrayList;

/**
 * A group of chart series sharing one group index. Every group has its own
 * base layer; only the primary group (index 0) keeps its own primary and
 * overlay layers, the other groups use those of the chart.
 */
public class ChartSeriesGroup extends ContextBase {

	/**
	 * Only the primary group (index 0) creates this and overlayLayer; they stay null otherwise.
	 * Use the getters, which fall back to the chart's layers of group 0.
	 */
	private PrimaryLayer primaryLayer;

	private BaseLayer baseLayer;

	private EmptyLayout overlayLayer;

	private ChartTemplate chartModel;

	// Group index, 0 = Primary series group, any other value = other group
	private int groupIndex;

	// Layout bounds for series group
	private PageLayout layoutBounds;

	private MutableArray seriesList;

	/**
	 * Creates a new series group of the given chart.
	 */
	ChartSeriesGroup(ChartTemplate parent, int index) {
		this.chartModel = parent;
		groupIndex = index;
		layoutBounds = new PageLayout();
		// One ChartSettings entry per chart type; getOrCreateSeries keeps the list sorted.
		seriesList = new MutableArray(ChartSettings.class);
		baseLayer = new BaseLayer(this);
		if (isPrimary()) {
			primaryLayer = new PrimaryLayer(this);
			overlayLayer = new EmptyLayout(this);
		}
	}

	protected ChartSeriesGroup(ChartSeriesGroup param, CopyInfo ci) {
		super(param, ci);
	}

	@Override
	public Mutable newInstance(CopyInfo ci) {
		return new ChartSeriesGroup(this, ci);
	}

	@Override
	public void copy(Const src, CopyInfo ci) {
		ChartSeriesGroup p = (ChartSeriesGroup) src;
		seriesList = (MutableArray) FormatUtil.copyConst(p.seriesList, ci);
		baseLayer = (BaseLayer) FormatUtil.copyConst((Const) p.baseLayer, ci);
		primaryLayer = (PrimaryLayer) FormatUtil.copyConst((Const) p.primaryLayer, ci);
		overlayLayer = (EmptyLayout) FormatUtil.copyConst((Const) p.overlayLayer, ci);
		layoutBounds = (PageLayout) FormatUtil.copyConst(p.layoutBounds, ci);
		groupIndex = p.groupIndex;
		// chartModel is taken as shared after super.copy, while the layers, series list and bounds
		// are copied per instance.
		super.copy(src, ci);
		chartModel = (ChartTemplate) FormatUtil.copyShared((SharedConst) p.chartModel, ci);
	}

	public void applyStyle(SeriesData copy, short sctype) {
		getOrCreateSeries(sctype).addSeries(copy);
	}

	/**
	 * Is at least one series settings entry of this group selected
	 */
	public boolean anySelected() {
		for (int i = 0, n = this.getSeriesCount(); i < n; i++) {
			if (getSeries(i).isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is at least one series settings entry of this group flagged
	 */
	public boolean anyFlagged() {
		for (int i = 0, n = this.getSeriesCount(); i < n; i++) {
			if (getSeries(i).isFlagged()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasNoSeries() {
		return seriesList.isEmpty();
	}

	/**
	 * Returns the 0-indexed order of this series group
	 */
	public int getGroupIndex() {
		return groupIndex;
	}

	public PageLayout getLayoutBounds() {
		return layoutBounds;
	}

	/**
	 * The number of categories of the group: the points of its longest series, at least one.
	 */
	public int getLength() {
		int length = 1;
		for (int i = 0; i < getSeriesCount(); i++) {
			ChartSettings settings = getSeries(i);
			for (int j = 0; j < settings.getSeriesCount(); j++)
				length = Math.max(length, settings.getSeries(j).getPointCount());
		}
		return length;
	}

	/**
	 * Return number of serieses
	 * 
	 * @return number of serieses.
	 */
	public int getSeriesCount() {
		return seriesList.size();
	}

	/**
	 * Return the series settings at the index
	 * 
	 * @param i
	 *            series index
	 * @return the series settings
	 */
	public ChartSettings getSeries(int i) {
		return (ChartSettings) seriesList.get(i);
	}

	/**
	 * Requires at least one settings entry.
	 */
	public ChartSettings getFirstSeries() {
		return getSeries(0);
	}

	public PrimaryLayer getPrimaryLayer() {
		// Non-primary groups share the chart's primary layer of group 0, so changes made through
		// it affect every group.
		return isPrimary() ? primaryLayer : chartModel.getPrimaryLayer(0);
	}

	public BaseLayer getBaseLayer() {
		return baseLayer;
	}

	public EmptyLayout getOverlayLayer() {
		return isPrimary() ? overlayLayer : chartModel.getOverlayLayer(0);
	}

	/**
	 * A series (depth) axis is used only by the primary group of a 3D chart.
	 */
	public boolean hasSeriesAxis() {
		if (!isPrimary())
			return false;
		for (int i = 0; i < getSeriesCount(); i++) {
			if (getSeries(i).is3D())
				return true;
		}
		return false;
	}

	void resetData() {
		baseLayer.resetDefaults();
		if (isPrimary()) {
			primaryLayer.resetDefaults();
			overlayLayer.resetDefaults();
		}
	}

	void finishLoadingAll() {
		int i = getSeriesCount();
		// Walks entries from last to first.
		while (i-- > 0) {
			getSeries(i).finishLoading();
		}
	}

	void finishLoadingAllReverse() {
		int i = getSeriesCount();
		while (i-- > 0) {
			getSeries(i).finishLayout();
		}
	}

	void flushAll() {
		baseLayer.markClean();
		if (isPrimary()) {
			primaryLayer.markClean();
			overlayLayer.markClean();
		}
	}

	final ChartSheet getChartOptions() {
		return chartModel.chart;
	}

	final ChartTemplate getChartModel() {
		return chartModel;
	}

	/**
	 * Get the cell range of the primary layer
	 * 
	 * @return primary layer cell range
	 */
	final AbstractCell getPrimaryRange() {
		return getPrimaryLayer().body;
	}

	/**
	 * Get the cell range of the base layer
	 * 
	 * @return base layer cell range
	 */
	final AbstractCell getBaseRange() {
		return getBaseLayer().body;
	}

	/**
	 * Get the cell range of the overlay layer
	 * 
	 * @return overlay layer cell range
	 */
	final AbstractCell getOverlayRange() {
		return getOverlayLayer().body;
	}

	/**
	 * Clear all series.
	 */
	void clearAll() {
		baseLayer.resetSubParts();
		if (isPrimary()) {
			primaryLayer.resetSubParts();
			overlayLayer.resetSubParts();
		}
		seriesList.clear();
	}

	/**
	 * Tests whether all member layers are selectable
	 */
	boolean isAllSelectable() {
		boolean b = baseLayer.options.selection.isSelectable();
		// Parses as (b && isPrimary()) ? ... : b. A non-selectable base layer gives false, and a
		// non-primary group gives b alone.
		return b && isPrimary() ? primaryLayer.options.selection.isSelectable()
				&& overlayLayer.options.selection.isSelectable() : b;
	}

	/**
	 * Is this group the primary group?
	 * 
	 * @return is this group the primary group?
	 */
	public boolean isPrimary() {
		return groupIndex == 0;
	}

	boolean hasLabelOnFirst() {
		return getPrimaryLayer().isLabelOnFirst();
	}

	/**
	 * Remove serieses that have no data
	 */
	void removeHidden() {
		int i = getSeriesCount();
		// Iterating backwards keeps the indices of entries not yet visited valid while entries are
		// removed.
		while (i-- > 0) {
			if (getSeries(i).hasNoData())
				seriesList.remove(i, 1);
		}
		seriesList.shrink();
	}

	/**
	 * Removes the series from the first settings entry that holds it
	 * 
	 * @param series
	 *            the series data
	 */
	void applyToSeries(SeriesData series) {
		// Stops at the first entry that held the series, so a series listed twice is removed only
		// once.
		for (int i = 0; i < getSeriesCount(); i++) {
			if (getSeries(i).removeSeries(series))
				return;
		}
	}

	/**
	 * Sets the selectable flag of the layers
	 * 
	 * @param b
	 *            the new flag
	 */
	void setStyleFlag(boolean b) {
		baseLayer.options.selection.setSelectable(b);
		if (isPrimary()) {
			primaryLayer.options.selection.setSelectable(b);
			overlayLayer.options.selection.setSelectable(b);
		}
	}

	/**
	 * Clears cached layout information of the layers.
	 */
	void resetLayoutAll() {
		baseLayer.invalidate();
		if (isPrimary()) {
			primaryLayer.invalidate();
			overlayLayer.invalidate();
		}
	}

	/**
	 * recalculate options
	 */
	void recalcAndFlush() {
		refreshRanges();
		baseLayer.options.recalculate();
		if (isPrimary()) {
			primaryLayer.options.recalculate();
			overlayLayer.options.recalculate();
		}
	}

	private void refreshRanges() {
		refreshPrimaryRange();
		refreshOverlayRange();
		updateAnchors();
	}

	/**
	 * Refreshes the primary range unless labels are taken from the first entry.
	 */
	private void refreshPrimaryRange() {
		// When labels come from the first entry, this range is refreshed in updateAnchors instead,
		// and only for linked sheets.
		if (isPrimary() && !hasLabelOnFirst()) {
			getPrimaryRange().refreshState();
		}
	}

	/**
	 * Refreshes the overlay range of the primary group.
	 */
	private void refreshOverlayRange() {
		// The overlay range is refreshed only for a linked sheet, an active chart and the primary
		// group.
		if (getChartOptions().isLinked() && chartModel.isActive() && isPrimary()) {
			getOverlayRange().refreshState();
		}
	}

	/**
	 * Refreshes the base range, and the primary range when labels are taken
	 * from the first entry
	 */
	void updateAnchors() {
		if (getChartOptions().isLinked()) {
			getBaseRange().refreshState();
			if (isPrimary()) {
				if (hasLabelOnFirst()) {
					getPrimaryRange().refreshState();
				}
			}
		}
	}

	/**
	 * Layers take the flag before the series finish loading and layout, so both passes see the new
	 * flag.
	 */
	void setPrimaryFlag(boolean b) {
		if (isPrimary()) {
			primaryLayer.updateMarkers(b);
			overlayLayer.updateMarkers(b);
		}
		baseLayer.updateMarkers(b);
		finishLoadingAll();
		finishLoadingAllReverse();
	}

	void updateType(short newType, short oldType, boolean offset, boolean size) {
		if (isPrimary()) {
			primaryLayer.updateMarkersForType(oldType, newType, offset);
			overlayLayer.updateMarkersForType(oldType, newType, offset);
		}
		baseLayer.updateMarkersForType(oldType, newType, offset);
		finishLoadingAll();
		finishLoadingAllReverse();
		// Included series of this group are moved between settings entries and take the type of
		// the entry. New type 5 sends non-groupable series to the type-0 entry, matching
		// getOrCreateSeries, which stores 5 under 0. Otherwise a series whose type differs from
		// newType is moved into the newType entry.
		for (int i = 0, n = chartModel.getSeriesCount(); i < n; i++) {
			SeriesData s = chartModel.getSeries(i);
			if (s.isIncluded() && s.getGroupIndex() == groupIndex) {
				if (newType == 5) {
					if (!FormatUtil.isGroupableType(s.getChartType())) {
						this.applyToSeries(s);
						applyStyle(s, (short) 0);
						s.setChartType((short) 0);
					}
				} else {
					if (s.getChartType() != newType) {
						this.applyToSeries(s);
						applyStyle(s, newType);
						s.setChartType(newType);
					}
				}
			}
		}
		// Entries left without data are dropped only when size is set.
		if (size) {
			removeHidden();
		}
	}

	boolean anyVisible() {
		for (int i = 0, n = this.getSeriesCount(); i < n; i++) {
			if (getSeries(i).isVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is this group's chartType shown?
	 * 
	 * @return is this group's chartType shown?
	 */
	public boolean isCurrentChartType() {
		return getChartModel().isActive();
	}

	/**
	 * Appends a new series to this group
	 * 
	 * @param s
	 *            the series to add
	 */
	public void addSeries(ChartSettings s) {
		seriesList.add((Object) s);
	}

	/**
	 * Changes this group's primary flag
	 */
	public void setPrimaryMode(boolean b) {
		// Any non-primary state becomes index 1. A primary group keeps or creates its own primary
		// and overlay layers; otherwise both references are cleared here.
		groupIndex = b ? 0 : 1;
		if (b) {
			if (primaryLayer == null)
				primaryLayer = new PrimaryLayer(this);
			if (overlayLayer == null)
				overlayLayer = new EmptyLayout(this);
		} else {
			primaryLayer = null;
			overlayLayer = null;
		}
	}

	/**
	 * Applies the group format to the primary and base layers
	 */
	void applyFormat(GroupContainer fmt) {
		// The overlay layer takes no part in applyFormat or applyValues.
		if (isPrimary())
			primaryLayer.applyFormat(fmt);
		baseLayer.applyFormat(fmt);
	}

	/**
	 * Passes a list of values to the primary and base layers
	 */
	void applyValues(ArrayList arraylist) {
		if (isPrimary())
			primaryLayer.applyValues(arraylist);
		baseLayer.applyValues(arraylist);
	}

	/**
	 * Passes the change information to each layer of this group
	 */
	void applyBounds(SortedConstList bv) {
		baseLayer.applyStyle(bv);
		if (isPrimary()) {
			primaryLayer.applyStyle(bv);
			overlayLayer.applyStyle(bv);
		}
	}

	/**
	 * Get or Create Series Data
	 * 
	 * @param sctype
	 *            series chart type
	 */
	public ChartSettings getOrCreateSeries(short sctype) {
		// Type 5 shares the entry of type 0.
		if (sctype == 5)
			sctype = 0;
		ChartSettings settings = null;
		for (int i = 0, n = this.getSeriesCount(); i < n; i++) {
			ChartSettings s = this.getSeries(i);
			if (s.getChartType() == sctype) {
				settings = s;
				break;
			}
		}
		if (settings == null) {
			settings = new ChartSettings(this);
			settings.setDefaults();
			settings.setChartType(sctype);
			seriesList.add((Object) settings);
			// Sorting after an insert can shift the indices of existing entries, so indices from
			// getSeries must not be kept across this call.
			seriesList.sort();
		}
		return settings;
	}

	/**
	 * With no entries, the result is finalLimit of the initial limit.
	 */
	double computeExtent(boolean minSelector) {
		double total = FormatUtil.initialLimit(minSelector);
		for (int i = 0, n = this.getSeriesCount(); i < n; i++) {
			double value = this.getSeries(i).getCategoryLimit(minSelector);
			total = minSelector ? Math.min(value, total) : Math.max(value, total);
		}
		return FormatUtil.finalLimit(total);
	}

	/**
	 * Spans every group of the chart, not only this one. Per-group results are raw, and finalLimit
	 * is applied once to the overall value.
	 */
	double computeAggregate(boolean minSelector, boolean varSelector) {
		int i = 0;
		double total = FormatUtil.initialLimit(minSelector);
		for (int j = chartModel.getGroupCount(); i < j; i++) {
			double candidate = chartModel.getGroup(i).computeSeriesAggregate(minSelector, varSelector);
			total = minSelector ? Math.min(candidate, total) : Math.max(candidate, total);
		}
		return FormatUtil.finalLimit(total);
	}

	/**
	 * Returns the raw total; the caller applies finalLimit.
	 */
	private double computeSeriesAggregate(boolean flag, boolean varSelector) {
		double total = FormatUtil.initialLimit(flag);
		for (int i = 0, n = this.getSeriesCount(); i < n; i++) {
			double candidate = this.getSeries(i).getValueLimit(flag, varSelector);
			total = flag ? Math.min(candidate, total) : Math.max(candidate, total);
		}
		return total;
	}

	double computeMaxMin(boolean maxMinSelector, boolean primarySelector) {
		double total = FormatUtil.initialLimit(maxMinSelector);
		for (int i = 0, n = this.getSeriesCount(); i < n; i++) {
			double candidate = this.getSeries(i).getSecondaryLimit(maxMinSelector, primarySelector);
			total = maxMinSelector ? Math.min(candidate, total) : Math.max(candidate, total);
		}
		return FormatUtil.finalLimit(total);
	}

	void setAllFlags(boolean b) {
		for (int i = 0, n = this.getSeriesCount(); i < n; i++) {
			this.getSeries(i).setShowFlag(b);
		}
	}

}
