/*
 * Draws a pie-style series together with a second group of label slices that share its layout,
 * painting and point indexing, plus up to two connector lines from the series' last slice to that
 * group. bind attaches the label group and creates, reconfigures or disposes the connectors
 * according to the leader spec. drawLeaders squares the plot area and draws the last slice, then
 * lets the label group draw, and finally routes the connectors from the geometry both have just
 * computed. Point indices cover the series' own entries first and then continue into the label
 * group.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.format.Size;

class LabeledSeries extends SeriesBase {
    /**
     * Second shape group that is laid out, painted and counted alongside this series; its geometry
     * (getBaseGroup) is the target the connectors point at.
     */
    private ShapeGroup labels;
    /**
     * Null whenever the chart format's leader spec is disabled; every use is guarded by
     * hasConnectors.
     */
    private Highlighter connectors;

    LabeledSeries(ChartContext context) {
        super(context);
        labels = new ShapeGroup(context, this);
    }

    @Override
    public void updateLayout(Bounds bounds) {
        super.updateLayout(bounds);
        labels.updateLayout(bounds);
    }

    @Override
    public boolean isPieSeries(SeriesCollection collection) {
        return collection.getChartType() == 10;
    }

    public ShapeGroup getLabels() {
        return labels;
    }

    @Override
    public void paintLabels(Canvas canvas) {
        super.paintLabels(canvas);
        labels.paintLabels(canvas);
    }

    @Override
    public int getPointCount() {
        // Own entries and label entries together, matching the index range that getEntry and
        // getShape accept.
        return getEntryCount() + labels.getEntryCount();
    }

    public ShapeEntry getEntry(int index) {
        // Indices below getEntryCount() address this series; larger ones continue into the labels,
        // e.g. with 4 own entries index 6 maps to labels.entryAt(2).
        return index < getEntryCount() ? entryAt(index) : labels.entryAt(index - getEntryCount());
    }

    @Override
    public ChartShape getShape(int index) {
        ShapeEntry entry = getEntry(index);
        return entry != null ? entry.shape : null;
    }

    /**
     * Returns half the sweep of the last point in whole degrees: a value of 25 out of a total of
     * 100 gives 90 degrees, halved to 45. A hidden last point gives 0, and a non-positive total
     * counts the last point as the full circle, giving 180. The cast happens before the division,
     * so the halving is integer division.
     */
    @Override
    public int getSliceAngle() {
        DataPoint last = getLastEntry();
        double angle = 0.0D;
        if (!last.isHidden()) {
            double total = geometry.total;
            if (total > 0.0D) {
                angle = 360.0D * (last.getValue() / total);
            } else {
                angle = 360.0D;
            }
        }

        return (int) angle / 2;
    }

    /**
     * Counts shown shapes across both the series' own entries and the label group, walking each
     * index range from its end down to 0.
     */
    @Override
    int countSelected() {
        int count = 0;

        int index;
        for (index = getEntryCount(); index-- > 0; count += (getShape(index).isShown() ? 1 : 0)) {
        }

        for (index = labels.getEntryCount(); index-- > 0; count += (labels.getShape(index).isShown() ? 1 : 0)) {
        }

        return count;
    }

    /**
     * Attaches the label group to the same collection, then brings the connectors in line with the
     * leader spec. An existing Highlighter is reused and reconfigured, a new one is created only
     * when none exists, and a disabled spec disposes it and drops it so that later painting and
     * routing skip it.
     */
    @Override
    public void bind(SeriesCollection collection) {
        super.bind(collection);
        labels.attach(collection, false);
        // The spec is read from the chart format on each bind, so changes to it take effect the
        // next time the series is bound.
        ChartSpec spec = getChartFormat().getLeaderSpec();
        if (spec.isEnabled()) {
            if (!hasConnectors()) {
                connectors = new Highlighter(context);
            }

            connectors.applySpec(spec);
            connectors.setKind(2);
        } else if (hasConnectors()) {
            connectors.dispose();
            connectors = null;
        }

    }

    /**
     * Skipped unless the series group has positive width and height. Order matters: drawLeaderLine
     * fixes this series' bounds, the label group then lays out its own geometry, and
     * routeLeaderLines reads both.
     */
    @Override
    public void drawLeaders(Canvas canvas) {
        SeriesGroup group = getGroup();
        if (group.width > 0 && group.height > 0) {
            drawLeaderLine(canvas);
            labels.drawLeaders(canvas);
            routeLeaderLines();
        }
    }

    @Override
    void paintHighlight(Canvas canvas) {
        // Connector lines are painted only while the series is highlighted, wrapped in beginPaint
        // and endPaint.
        if (isHighlighted() && hasConnectors()) {
            beginPaint(canvas);
            connectors.paint(canvas);
            endPaint(canvas);
        }

    }

    /**
     * Geometry of the label group; its total and bounds decide whether connectors are routed and
     * where they end.
     */
    private SliceGeometry getBaseGroup() {
        return labels.geometry;
    }

    /**
     * Requires at least one point.
     */
    private DataPoint getLastEntry() {
        return points.get(points.size() - 1);
    }

    private boolean hasConnectors() {
        return connectors != null;
    }

    /**
     * Measures and fits the series geometry, then squares its bounds on the shorter side. A size
     * percentage above 100 shrinks that side, e.g. side 300 at 150 percent becomes 300 * 100 / 150
     * = 200.
     */
    private void drawLeaderLine(Canvas canvas) {
        geometry.measure(canvas);
        getPlotArea().fit(geometry, canvas);

        Bounds bounds = geometry.bounds;
        int sizePercent = getChartFormat().getSizePercent();
        boolean wide = bounds.height < bounds.width;
        int side = wide ? bounds.height : bounds.width;
        if (sizePercent > 100) {
            side = side * 100 / sizePercent;
        }

        // keep the plot square and centred along its longer side
        if (wide) {
            // The square stays centred on the old box: for a 400 by 300 box with side 300, left
            // becomes left - (300 - 400) / 2 = left + 50 and top is unchanged.
            bounds.setBounds(bounds.left - (side - bounds.width) / 2, bounds.top - (side - bounds.height) / 2, side, side);
        } else {
            bounds.setBounds(bounds.left - (side - bounds.width) / 2, bounds.top - (side - bounds.height) / 2, side, side);
        }

        // Slices are laid out on the squared bounds; the last slice is drawn only when the label
        // group has a positive total.
        layoutSlices(canvas, true);
        if (getBaseGroup().total > 0.0D) {
            drawSlice(canvas, getSlice(getEntryCount() - 1), getSegment(getEntryCount() - 1), 0.0D);
        }

    }

    /**
     * Computes the two connector lines from the last slice of this series to the label group. When
     * the group has a positive total and the last slice's bounds reach past the group's left or
     * right edge, the lines run from the slice toward the group. Otherwise both collapse to a
     * zero-length point at the centre of this series' bounds.
     */
    private void routeLeaderLines() {
        if (hasConnectors()) {
            Bounds bounds = geometry.bounds;
            // The last own entry's segment is the slice the connectors start from.
            Segment lastSegment = getSegment(getEntryCount() - 1);
            SliceGeometry base = getBaseGroup();
            // connectors are drawn only when the last slice reaches past the label group horizontally
            if (getBaseGroup().total > 0.0D && (lastSegment
                    .getBounds().left < base.bounds.left || lastSegment.getBounds().right() > base.bounds.right())) {
                // Four scratch points taken from the context; releasePoints(4) at the end of this
                // branch returns them, so any added acquire needs a matching release count.
                Size start1 = context.acquirePoint();
                Size end1 = context.acquirePoint();
                Size start2 = context.acquirePoint();
                Size end2 = context.acquirePoint();
                // Starts default to outline points 1 and pointCount - 1, the two ends used again
                // whenever a computed start leaves the slice bounds; point 0 is used below as the
                // slice tip.
                int firstX = lastSegment.xPoints[1];
                int lastX = lastSegment.xPoints[lastSegment.pointCount - 1];
                int firstY = lastSegment.yPoints[1];
                int lastY = lastSegment.yPoints[lastSegment.pointCount - 1];
                // The slice counts as left-side when its bounds begin left of the group's left
                // edge; this picks the group edge and the side flag passed to computeConnector.
                boolean leftSide = lastSegment.getBounds().left < base.bounds.left;
                start1.x = firstX;
                start2.x = lastX;
                start1.y = firstY;
                start2.y = lastY;
                // In bar style both ends aim at the facing vertical edge of the group, at its top
                // and bottom; otherwise they aim at its centre column, from its centre height to
                // its bottom.
                end1.x = end2.x = isBarStyle() ? (leftSide ? base.bounds.left : base.bounds.right()) : base.bounds
                        .centerX();
                end1.y = isBarStyle() ? base.bounds.top : base.bounds.centerY();
                end2.y = base.bounds.bottom();
                ShapeGroup group = getLabels();
                int explosion = group.getSeriesFormat().getExplosion();
                int tipX = lastSegment.xPoints[0];
                int tipY = lastSegment.yPoints[0];
                // Explosion shrinks the radius: half width 100 with explosion 25 gives 100 - 2500
                // / 125 = 80.
                int radius = explosion <= 0 ? bounds.halfWidth()
                        : bounds.halfWidth() - explosion * bounds.halfWidth() / (explosion + 100);
                if (isBarStyle()) {
                    // When the slice tip lies horizontally within the group, all four coordinates
                    // collapse to the centre of this series' bounds, giving zero-length lines.
                    if (lastSegment.xPoints[0] >= base.bounds.left
                            && lastSegment.xPoints[0] <= base.bounds.right()) {
                        int centerX = bounds.centerX();
                        end1.x = centerX;
                        start1.x = centerX;
                        start2.x = centerX;
                        end2.x = centerX;
                        int centerY = bounds.centerY();
                        end2.y = centerY;
                        end1.y = centerY;
                        start2.y = centerY;
                        start1.y = centerY;
                    } else {
                        ChartGeometry.computeConnector(tipX, tipY,
                                end1.x, end1.y, radius, 0, leftSide, start1, end1);
                        ChartGeometry.computeConnector(tipX, tipY,
                                end2.x, end2.y, radius, 0, !leftSide, start2, end2);
                        // If either computed start falls outside the slice bounds, both starts
                        // return to the outline defaults while the computed ends are kept.
                        if (!lastSegment.getBounds().contains(start1.x, start1.y)
                                || !lastSegment.getBounds().contains(start2.x,
                                        start2.y)) {
                            start1.x = firstX;
                            start2.x = lastX;
                            start1.y = firstY;
                            start2.y = lastY;
                        }
                    }
                } else {
                    int centerX = base.bounds.centerX();
                    int centerY = base.bounds.centerY();
                    int baseRadius = explosion <= 0 ? base.bounds.halfWidth()
                            : base.bounds.halfWidth() - explosion * base
                                    .bounds.halfWidth() / (explosion + 100);
                    // A slice reaching past the group's right edge keeps its outline starts and
                    // only aims them at the group circle. Otherwise the lines start from the tip
                    // circle; if a start leaves the slice bounds, they fall back to the outline
                    // starts and the ends are recomputed.
                    if (lastSegment.getBounds().right() > base.bounds.right()) {
                        ChartGeometry.computeConnector(start1.x,
                                start1.y, centerX, centerY, 0, baseRadius, leftSide, start1,
                                end1);
                        ChartGeometry.computeConnector(start2.x,
                                start2.y, centerX, centerY, 0, baseRadius, !leftSide, start2,
                                end2);
                    } else {
                        ChartGeometry.computeConnector(tipX, tipY,
                                centerX, centerY, radius, baseRadius, leftSide, start1,
                                end1);
                        ChartGeometry.computeConnector(tipX, tipY,
                                centerX, centerY, radius, baseRadius, !leftSide, start2,
                                end2);
                        if (!lastSegment.getBounds().contains(start1.x, start1.y)
                                || !lastSegment.getBounds().contains(start2.x,
                                        start2.y)) {
                            start1.x = firstX;
                            start2.x = lastX;
                            start1.y = firstY;
                            start2.y = lastY;
                            ChartGeometry.computeConnector(start1.x, start1.y,
                                    centerX, centerY, 0, baseRadius, leftSide, start1, end1);
                            ChartGeometry.computeConnector(start2.x, start2.y,
                                    centerX, centerY, 0, baseRadius, !leftSide, start2, end2);
                        }
                    }

                    // With exploded points each end is re-aimed at the label slice whose angular
                    // range contains it; the start angle has 360 added before the range test.
                    if (getSeriesFormat().hasExplodedPoints()) {
                        double startAngle = ChartGeometry.angleBetween(end1.x,
                                end1.y, centerX, centerY) + 360.0D;
                        double endAngle = ChartGeometry.angleBetween(end2.x,
                                end2.y, centerX, centerY);
                        // Label slice ranges are walked from the group's slice angle, each sweep
                        // being that point's share of the group total.
                        double sliceStart = group.getSliceAngle();
                        PointList points = group.getPoints(false);

                        // snap each connector end onto the label slice whose sweep contains it
                        for (int index = 0; index < group.getEntryCount(); ++index) {
                            double sweep = 360.0D * (points.getPoint(index).getAmount() / base.total);
                            // Each range is normalised so that from is below 360: sliceStart 350
                            // with sweep 30 gives from -10 and to 20, and sliceStart 370 gives 10
                            // to 40.
                            double from = sliceStart;
                            double to = sliceStart + sweep;
                            if (from >= 360.0D) {
                                from %= 360.0D;
                                to %= 360.0D;
                            }

                            if (to >= 360.0D) {
                                from -= 360.0D;
                                to %= 360.0D;
                            }

                            // Snapping happens only when the group or that slice is exploded; the
                            // running start angle still advances for every slice.
                            if (explosion > 0 || group.getPointFormat(index).getExplosion() > 0) {
                                boolean startHit = false;
                                if (startAngle >= from && startAngle <= to) {
                                    startHit = true;
                                    Segment segment = group.getSegment(index);
                                    ChartGeometry.computeConnector(start1.x,
                                            start1.y, segment.xPoints[0],
                                            segment.yPoints[0], 0, baseRadius, leftSide,
                                            start1, end1);
                                    // When the aimed end misses the slice bounds it falls back to
                                    // an outline point of that slice: point 1 on the left side,
                                    // the last point on the right.
                                    if (!segment.getBounds().contains(end1.x,
                                            end1.y)) {
                                        end1.x = leftSide ? segment.xPoints[1]
                                                : segment.xPoints[segment.pointCount - 1];
                                        end1.y = leftSide ? segment.yPoints[1]
                                                : segment.yPoints[segment.pointCount - 1];
                                    }
                                }

                                if (endAngle >= from && endAngle <= to) {
                                    Segment segment = group.getSegment(index);
                                    ChartGeometry.computeConnector(start2.x,
                                            start2.y, segment.xPoints[0],
                                            segment.yPoints[0], 0, baseRadius, !leftSide,
                                            start2, end2);
                                    if (!segment.getBounds().contains(end2.x,
                                            end2.y)) {
                                        // Uses the slice's last outline point only on the left
                                        // side when the first end found no slice; in every other
                                        // case it uses point 1.
                                        end2.x = leftSide
                                                && !startHit ? segment.xPoints[segment.pointCount
                                                        - 1]
                                                        : segment.xPoints[1];
                                        end2.y = leftSide
                                                && !startHit ? segment.yPoints[segment.pointCount
                                                        - 1]
                                                        : segment.yPoints[1];
                                    }
                                }
                            }

                            sliceStart += sweep;
                        }
                    }
                }

                connectors.setLine(0, start1.x, start1.y, end1.x,
                        end1.y);
                connectors.setLine(1, start2.x, start2.y, end2.x,
                        end2.y);
                context.releasePoints(4);
            } else {
                int centerX = bounds.centerX();
                int centerY = bounds.centerY();
                connectors.setLine(0, centerX, centerY, centerX,
                        centerY);
                connectors.setLine(1, centerX, centerY, centerX,
                        centerY);
            }

        }
    }
}
