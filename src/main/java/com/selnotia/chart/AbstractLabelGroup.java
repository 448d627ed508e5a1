/*
 * Keeps one LabelSeries per series in the chart template and drives their layout, painting and
 * bounds. syncSeries rebuilds or rebinds the list from getData(). refreshIfDirty runs syncSeries
 * only after markDirty, and it refreshes leader lines on every call. Bounds flow from fillBounds
 * through computeBounds to applyBounds on each series. refreshLabels paints the series only while
 * sheet.layoutPending is set, then clears that flag. redraw and the two applyScale overrides keep
 * the template's scale and manual inner layout in step with the page layout.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.util.MutableArray;
import com.selnotia.util.ObjectArray;

public abstract class AbstractLabelGroup extends SheetObject
{
    public boolean showLabels;
    public ObjectArray labelSeries;
    public DataLabelList labelLines;
    private ConstPool labelCache;
    /**
     * Scratch box that computeBounds fills and returns by reference; fillBounds copies it out with
     * assignFrom, so a later call overwrites the earlier result.
     */
    private Box tempRect;
    private boolean dirty;

    public AbstractLabelGroup(PlotRenderer host) {
	super(host);
	labelSeries = new ObjectArray(LabelSeries.class);
	tempRect = new Box();
	labelCache = new ConstPool();
	labelLines = new DataLabelList(this.sheet, "Data Label Lines", (short) 13, true, false);
	// Starts dirty so the first refreshIfDirty call builds the series list from the template.
	markDirty();
    }

    @Override
    boolean isFixedBounds() {
	return false;
    }

    void markDirty() {
	dirty = true;
    }

    Box getBounds() {
	return this;
    }

    Box boundsFor(SeriesData series) {
	// Ignores the series argument, so every series gets the group's own box.
	return this;
    }

    LabelSeries getSeries(int index) {
	return (LabelSeries) labelSeries.get(index);
    }

    public int getSeriesCount() {
	return labelSeries.size();
    }

    LabelSeries findSeries(SeriesData series) {
	// Scans from the last index down and matches by identity, so the highest index wins if the
	// same data is bound twice; returns null when none match.
	for (int i = getSeriesCount(); i-- > 0; ) {
	    LabelSeries _series = getSeries(i);
	    if (_series.seriesData == series) {
		return _series;
	    }
	}
	return null;
    }

    @Override
    public void applyBounds(Box parent) {
	for (int i = getSeriesCount(); i-- > 0; ) {
	    getSeries(i).applyBounds(parent);
	}
    }

    public abstract LabelSeries createSeries(short i);

    public abstract void layoutSeries(RenderContext ctx);

    public abstract void paintSeries(RenderContext ctx);

    public abstract boolean isLabelVisible();

    /**
     * True if the plot of the group takes part in the chart.
     */
    public boolean isGroupActive() {
	return getData().isActive();
    }

    public boolean isAutoLayout() {
	return getData().isAutoPosition();
    }

    public abstract boolean isSeriesVisible(short type);

    int countLabelPoints() {
	int count = 0;
	for (int i = getSeriesCount(); i-- > 0; ) {
	    count += getSeries(i).getPointCount();
	}
	return count;
    }

    @Override
    public boolean isAnchored() {
	return true;
    }

    public ChartSheet getChart() {
	return sheet.getBook();
    }

    public short getChartType() {
	return getChart().getType();
    }

    public ChartTemplate getData() {
	return sheet.getStyles();
    }

    public ChartSettings getDataSettings() {
	return getData().getSettings();
    }

    public FormatSettings getFormatSettings() {
	return sheet.getHost();
    }

    public void refreshIfDirty() {
	if (dirty) {
	    syncSeries();
	    dirty = false;
	}
        // Runs on every call, dirty or not, so leader lines follow the template's current
        // hasLeaderLines setting.
        updateLines();
    }

    public void syncSeries() {
	ChartTemplate chart = getData();
	this.showLabels = chart.isShowLabels();
	labelLines.setValidation(chart.getLeaderFormat());
	MutableArray seriesList = chart.getSeriesList(false);
	int series = seriesList.size();
	// Resizes to the template's series count with the second argument true, which drops trailing
	// series when the template has fewer; empty slots are null-checked below.
	labelSeries.reallocate(series, true);
	for (int i = 0; i < series; i++) {
	    SeriesData data = (SeriesData) seriesList.get(i);
	    LabelSeries found = getSeries(i);
	    // A series is kept only when matches accepts the new data; otherwise a fresh one is
	    // created for the data's type and stored in the same slot.
	    if ((found == null) || (!found.matches(data))) {
		found = createSeries(data.getType());
		labelSeries.putElement(i, found);
	    }
	    found.bind(data);
	}
    }

    public void repositionFor(RenderContext target) { 
  	// Origin plus offset is read before updateLabels runs; with origin (100, 50) and offset (10,
  	// 5), the box is then translated by (-110, -55).
  	int locX = sheet.originX + sheet.offsetX;
  	int locY = sheet.originY + sheet.offsetY;
	updateLabels(target);
	translate(-locX, -locY);
    }

    private void updateLines() {
	ChartTemplate data = getData();
	if (data.hasLeaderLines()) {
	    labelLines.loadFrom(this);
	} else {
	    labelLines.clear();
	}
   }

    private Box computeBounds(RenderContext target) {
	super.fillBounds(this.tempRect);
	applyBounds(this.tempRect);
	// With a target and layout mode 1, labels are refreshed, which may paint the series and reset
	// plot area 0, and bounds are applied again so that result is included.
	if ((target != null) && (getChart().getLayoutMode() == 1)) {
	    refreshLabels(target);
	    applyBounds(this.tempRect);
	}
	return this.tempRect;
    }

    void refreshLabels(RenderContext target) {
	refreshIfDirty();
	// Painting happens once per pending layout: the flag is cleared afterwards, so later calls
	// skip it until layoutPending is set again.
	if (this.sheet.layoutPending) {
	    paintSeries(target);
	    addSeriesBounds(boundsFor(null), getData().getPlotArea(0));
	    this.sheet.layoutPending = false;
	}
    }

    /**
     * Sets the plot area to the box the series were laid out in, widened by the parts of the series
     * drawn outside it.
     */
    void addSeriesBounds(Box bounds, Box plotArea) {
	plotArea.setBoundsFrom(bounds);
	applyBounds(plotArea);
    }

    void updateLabels(RenderContext target) {
	if (target == null) {
	    return;
	}
	refreshLabels(target);
	if (isLabelVisible()) {
	    // Bounds are computed without a target here, so this check never triggers a second refresh
	    // or paint.
	    if (this.sheet.intersects(computeBounds(null))) {
		layoutSeries(target);
	    }
	}
    }

    void paintPoints(RenderContext target) {
	for (int i = 0, count = getSeriesCount(); i < count; i++) {
	    LabelSeries series = getSeries(i);
	    if (series.isShown()) {
		series.paintPoints(target);
	    }
	}
    }

    void drawLabels(RenderContext target) {
	if (target == null) {
	    return;
	}
	for (int i = 0, count = getSeriesCount(); i < count; i++) {
	    LabelSeries series = getSeries(i);
	    if (series.isShown()) {
		// Labels are painted in series order, then by label index, skipping series that are not
		// shown.
		for (int j = 0, pts = series.getLabelCount(); j < pts; j++) {
		    series.getLabel(j).paint(target);
		}
	    }
	}
    }

    void drawLines(RenderContext target) {
	labelLines.draw(target);
    }

    void drawMarkers(RenderContext target) {
	if (target == null) {
	    return;
	}
	for (int i = 0, count = getSeriesCount(); i < count; i++) {
	    LabelSeries series = getSeries(i);
	    if (series.isShown()) {
		series.drawMarkers(target);
	    }
	}
    }

    void drawLeaders(RenderContext target) {
	if (target == null) {
	    return;
	}
	for (int i = 0, count = getSeriesCount(); i < count; i++) {
	    LabelSeries series = getSeries(i);
	    if (series.isShown()) {
		// Each shown series gets prepare, render and finish in that order before the next series
		// starts.
		series.prepare(target);
		series.render(target);
		series.finish(target);
	    }
	}
    }

    void applyFormat(RenderContext target) {
	for (int i = 0, count = getSeriesCount(); i < count; i++) {
	    // Unlike the draw methods, this formats every series whether it is shown or not.
	    getSeries(i).format(target);
	}
    }

    int indexOf(LabelSeries series) {
	return this.labelSeries.indexOf(series);
    }

    @Override
    protected PageLayout getLayout() {
	return getData().getLayout();
    }

    @Override
    protected ChartFormat getAppearance() {
	return getData().getFormat();
    }

    @Override
    protected ContentState getDrawStyle() {
	return null;
    }

    @Override
    public void redraw() {
	ChartTemplate chart = getData();
	// With a fixed scale, the template scale is reset to 1 by 1 before redrawing, and no ratio is
	// computed.
	if (sheet.fixedScale) {
	    chart.setScale(1.0D, 1.0D);
	    super.redraw();
	    return;
	}
	PageLayout layout = getLayout();
	double w = layout.width;
	double h = layout.height;
	super.redraw();
	double newWidth = layout.width;
	double newHeight = layout.height;
	// Scale follows the size change as a ratio: width 200 becoming 300 with scaleX 1.5 gives 300 /
	// 200 * 1.5 = 2.25; equal sizes leave the scale alone.
	if ((w != newWidth) || (h != newHeight)) {
	    chart.setScale(newWidth / w * chart.getScaleX(), newHeight / h * chart.getScaleY());
	}
    }

    @Override
    protected void applyScaleToOrigin(PageLayout layout) {
	// Manual X and Y are fractions of the chart size. An X of 0.1 on a 500-wide chart targets 50,
	// and a plot area at 30 shifts the inner bounds right by 20 before toInnerBounds turns them
	// into layout left and top. The casts truncate.
	if (layout.hasManualLayout() && layout.getManualLayout().isInnerTarget() && sheet.getBook().isLayoutEnabled()) {
	    int x = (int) (layout.getManualLayout().getX() * getChart().getSize().width);
	    int y = (int) (layout.getManualLayout().getY() * getChart().getSize().height);
	    Box dimension = new Box();
	    getChart().getElementBounds(getData().getPlotArea(0), dimension);
	    int dx = x - dimension.originX;
	    int dy = y - dimension.originY;
	    Box bound = new Box(getData().getInnerBounds());
	    bound.originX += dx;
	    bound.originY += dy;
	    Box layoutBound = new Box();
	    sheet.getBook().toInnerBounds(bound, layoutBound);
	    layout.left = layoutBound.originX;
	    layout.top = layoutBound.originY;
	} else {
	    super.applyScaleToOrigin(layout);
	}
    }

    @Override
    protected void applyScaleToSize(PageLayout layout) {
	// Same scheme as applyScaleToOrigin, applied to size: the fractional width and height become
	// pixel targets, and the difference from the current plot-area size is added to the inner
	// bounds before conversion.
	if (layout.hasManualLayout() && layout.getManualLayout().isInnerTarget() && sheet.getBook().isLayoutEnabled()) {
	    int w = (int) (layout.getManualLayout().getWidth() * getChart().getSize().width);
	    int h = (int) (layout.getManualLayout().getHeight() * getChart().getSize().height);
	    Box dimension = new Box();
	    getChart().getElementBounds(getData().getPlotArea(0), dimension);
	    int dw = w - dimension.width;
	    int dh = h - dimension.height;
	    Box bound = new Box(getData().getInnerBounds());
	    bound.width += dw;
	    bound.height += dh;
	    Box layoutBound = new Box();
	    sheet.getBook().toInnerBounds(bound, layoutBound);
	    layout.width = layoutBound.width;
	    layout.height = layoutBound.height;
	} else {
	    super.applyScaleToSize(layout);
	}
    }

    // Hook for subclasses; draws nothing by default.
    public void paintOverlay(RenderContext target) {
    }

    // Uses the pending render target when a layout is pending, otherwise computes without one.
    @Override
    Box fillBounds(Box bounds) {
	boolean fallback = true;
	if (sheet.layoutPending) {
	    FormatSettings settings = getFormatSettings();
	    if (settings.isPending()) {
		bounds.assignFrom(computeBounds(settings.target));
		// Clearing the settings consumes the pending target, so the next call computes without a
		// target until the settings report pending again.
		settings.clear();
		fallback = false;
	    }
	}
	if (fallback) {
	    bounds.assignFrom(computeBounds(null));
	}
	return bounds;
    }
}
