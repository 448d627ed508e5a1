/*
 * Lays out and draws the connector elements of one group of series: the lines from the settings'
 * drop-line format, the lines from its high-low format, and up/down bars. refreshState must run
 * first. It gathers the group's series into points, takes the formats from the first series'
 * settings, and sets hasLower, hasUpper and hasMarkers. renderBars then fills each line segment
 * and bar rectangle for every category from pixel positions. render draws only the enabled
 * elements, inside a frame reset to the plot area. Both later steps do nothing when refreshState
 * left all three flags false.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.util.ObjectArray;

class BarLayoutHelper {
    private GroupLayout owner;
    private LineSegment lowerLine, upperLine;
    private RectList startMarker, endMarker;
    private boolean hasLower, hasUpper, hasMarkers;
    private ObjectArray points;

    BarLayoutHelper(GroupLayout group) {
        owner = group;
        points = new ObjectArray(SeriesView.class);
        lowerLine = new LineSegment(this.owner.context);
        upperLine = new LineSegment(this.owner.context);
        startMarker = new RectList(this, (short) 17);
        endMarker = new RectList(this, (short) 18);
    }

    /**
     * beginDraw and endDraw touch the frame only when ctx is not null; the elements themselves are
     * drawn either way.
     */
    void render(RenderContext ctx) {
        if (hasLayout()) {
            beginDraw(ctx);
            if (hasLower)
                lowerLine.draw(ctx);
            if (hasUpper)
                upperLine.draw(ctx);
            if (hasMarkers) {
                startMarker.draw(ctx);
                endMarker.draw(ctx);
            }
            endDraw(ctx);
        }
    }

    PlotRenderer getSeriesModel()
    { return owner.context; }

    ChartSettings getSettings()
    { return getFirstSeries().getSettings(); }

    /**
     * All three flags are cleared up front. An inactive layer or an empty series list therefore
     * ends with every element cleared.
     */
    void refreshState() {
        ChartSettings settings;
        ChartSeriesLink startFormat, endFormat;
        ChartLine lower, upper;
        int lineCount, pointCount;
        hasMarkers = hasUpper = hasLower = false;
        if (owner.layer.isActive()) {
            collectPoints();
            lineCount = getSeriesCount();
            if (lineCount > 0) {
                settings = getSettings();
                lower = settings.getDropLines();
                upper = settings.getHighLowLines();
                startFormat = settings.getUpBars();
                endFormat = settings.getDownBars();
                lowerLine.setValidation(lower);
                upperLine.setValidation(upper);
                startMarker.setFormat(startFormat);
                endMarker.setFormat(endFormat);
                pointCount = getPointCount();
                // The lower line needs only one series. The upper line and the bars compare
                // series, so they need at least two.
                if (lower.isVisible()) {
                    lowerLine.setCount(pointCount);
                    hasLower = true;
                }
                if (lineCount > 1) {
                    if (upper.isVisible()) {
                        upperLine.setCount(pointCount);
                        hasUpper = true;
                    }
                    hasMarkers = settings.hasUpDownBars();
                }
            }
        }
        // Disabled elements are cleared so that geometry from an earlier layout is not drawn
        // again.
        if (!hasLower)
            lowerLine.clear();
        if (!hasUpper)
            upperLine.clear();
        if (!hasMarkers) {
            startMarker.clear();
            endMarker.clear();
        }
        // With nothing to draw the series list is emptied, so getSeriesCount returns 0 until the
        // next refreshState.
        if (!hasLayout())
            points.clear();
    }

    void renderBars(RenderContext ctx) {
        if (hasLayout()) {
            if (hasMarkers) {
                startMarker.reset();
                endMarker.reset();
            }
            int pointCount = getPointCount();
            int base = owner.getBaseOffset();
            // For each category, the series are scanned for their pixel values; -1 means the
            // series has no point there. The first and last found values and their min and max are
            // kept. With no points at all, low and high stay at base.
            for (int i = 0; i < pointCount; i++) {
                int low = base;
                int high = base;
                int firstIdx = -1;
                int lastIdx = -1;
                boolean first = true;
                int seriesCount = getSeriesCount();
                for (int series = 0; series < seriesCount; series++) {
                    int ptRef = pointIndex(series, i);
                    if (ptRef != -1) {
                        lastIdx = ptRef;
                        if (first) {
                            firstIdx = lastIdx;
                            high = lastIdx;
                            low = lastIdx;
                            first = false;
                        }
                        else {
                            low = Math.min(low, lastIdx);
                            high = Math.max(high, lastIdx);
                        }
                    }
                }
                int position = pointPosition(i);
                // The lower line reaches from the group's base offset to the farthest value. With
                // base 200 and values 120 and 80, it runs from 80 to 200.
                if (hasLower)
                    lowerLine.setRect(i, position, Math.min(low, Math.min(high, base)), position, Math.max(low, Math.max(high, base)));
                if (hasUpper)
                    upperLine.setRect(i, position, low, position, high);
                // A bar needs both a first and a last series value. It is centred on position with
                // the band width from valueAt: position 100 and width 20 give left 90.
                if (hasMarkers && firstIdx != -1 && lastIdx != -1) {
                    double width = valueAt(ctx, i);
                    int left = (int) (position - width / 2.0);
                    int height = Math.abs(lastIdx - firstIdx);
                    if (owner.reversed) {
                        int swap = firstIdx;
                        firstIdx = lastIdx;
                        lastIdx = swap;
                    }
                    Box box;
                    // Direction picks the list. With firstIdx 150 and lastIdx 90, the rect goes
                    // into startMarker with top 90 and height 60. A reversed group swaps the ends
                    // first, which sends the same values to endMarker.
                    if (firstIdx > lastIdx)
                        box = startMarker.addRect(left, lastIdx, (int) width, height);
                    else
                        box = endMarker.addRect(left, firstIdx, (int) width, height);
                    // keeps the marker inside the plot area
                    Box plotArea = getPlotArea();
                    // With plot originX 50 and box originX 40, overLeft is 10 and the box is
                    // trimmed on the left by 10. The right edge is cut the same way, counting one
                    // pixel past getRight.
                    int overLeft = plotArea.originX - box.originX;
                    if (overLeft > 0)
                        box.trimLeft(overLeft);
                    int overRight = box.getRight() - plotArea.getRight() + 1;
                    if (overRight > 0)
                        box.width -= overRight;
                }
            }
        }
    }

    /**
     * Rebuilds points with each sheet series of data kind 1 whose first group is the owner, in the
     * sheet's order. Index 0 is therefore the first such series, which supplies settings and the
     * point count.
     */
    private void collectPoints() {
        AbstractLabelGroup host;
        LabelSeries layout;
        SeriesData series;
        int kk, mm;
        points.reallocate(0, false);
        host = getSheetModel();
        mm = host.getSeriesCount();
        for (kk = 0; kk < mm; kk++) {
            layout = host.getSeries(kk);
            series = layout.seriesData;
            if (series.getKind() == 1) {
                if (layout.getFirst() == owner)
                    points.append(layout);
            }
        }
    }

    private GroupContext getAxisGroup() {
        return owner.context2;
    }

    private Box getPlotArea() {
        return getAxisGroup().box;
    }

    private AbstractLabelGroup getSheetModel() {
        return owner.getSheetModel();
    }

    private GroupLayout getChartGroup() {
        return getAxisGroup().getFirst();
    }

    private SeriesView getFirstSeries() {
        return getSeries(0);
    }

    /**
     * The categories are the points of the first series.
     */
    private int getPointCount() {
        return this.getFirstSeries().count();
    }

    /**
     * Stacked layers use the renderer's maxPlotWidth. Otherwise the band width is shrunk by the
     * gap: a band of 60 with a 50 percent gap gives 40.
     */
    private double valueAt(RenderContext ctx, int ptIndex) {
        return this.isStacked() ? getSeriesModel().maxPlotWidth : this.getChartGroup().getBandWidth((double) ptIndex) / (1.0d + this.getSettings().getGapPercent() / 100.0d);
    }

    private int getSeriesCount() {
        return points.size();
    }

    private SeriesView getSeries(int seriesIndex) {
        return (SeriesView) this.points.getOrNull(seriesIndex);
    }

    /**
     * Stacked layers take the first series' bottom for the category; otherwise the chart group
     * converts the category index to pixels.
     */
    private int pointPosition(int ptIndex) {
        return this.isStacked() ?
                this.getFirstSeries().getBottom(ptIndex) : this.getChartGroup().toPixels((double) ptIndex, false);
    }

    private int pointIndex(int seriesIndex, int ptIndex) {
        // Stacked layers use each series' top, others its start; renderBars reads -1 as no point.
        return this.isStacked() ? this.getSeries(seriesIndex).getTop(ptIndex) : this.getSeries(seriesIndex).getStartAt(ptIndex);
    }

    private boolean hasLayout() {
        return this.hasLower || this.hasUpper || this.hasMarkers;
    }

    private boolean isStacked() {
        return this.getChartGroup().layer.isStacked();
    }

    private void endDraw(RenderContext ctx) {
        if (ctx != null) {
            ctx.finish();
        }
    }

    private void beginDraw(RenderContext ctx) {
        if (ctx != null) {
            // The frame is reset to the axis group's box, which is also the area renderBars clips
            // the bars to.
            Box area = this.getPlotArea();
            ctx.resetFrame(area.originX, area.originY, area.width, area.height);
        }
    }
}
