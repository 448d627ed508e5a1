/*
 * Lays out and draws bars for series of type 0 or 4. `afterLoad` sizes the per-point box pool and
 * creates or drops the connector lines. `layoutPoints` fills each box from the point's label
 * vector, using the value axis for length and the category axis for the band, then records whether
 * the bar runs backward and places its label. `drawPoints` and `paintBars` then paint the boxes
 * and connectors. They therefore rely on `afterLoad` and `layoutPoints` having run first.
 */
package com.selnotia.chart;

import com.selnotia.math.ByteConverter;
import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.util.MutableArray;

class BarLayout extends SeriesRenderer {
    /**
     * One box per point, indexed by point index; `afterLoad` resizes the pool to the point count.
     */
    private MutableArray bounds = new MutableArray(Box.class);
    /**
     * Present only when the chart is stacked, series lines are enabled and there are at least two
     * points; it holds one segment per adjacent pair of bars.
     */
    private LineSegment connectors;

    BarLayout(PlotRenderer pane) {
        super(pane);
    }

    @Override
    public boolean accepts(SeriesData model) {
        final short type = model.getType();
        return type == 0 || type == 4;
    }

    @Override
    public PointOptions createOptions() {
        return new LabelOptions(this);
    }

    @Override
    public ChartShape createLabelLayout(PointOptions model) {
        return new LabelPositioner(renderer, model);
    }

    @Override
    public void drawPoints(RenderContext ctx) {
        // In wireframe mode every bar is drawn by the unfilled `drawBox` after `setRed`, skipping
        // path style and shape.
        boolean hollow = getSettings().wireframe;
        boolean vertical = isVertical();

        short barShape = getSeriesFormat().getBarShape();
        for (int i = 0; i < getPointCount(); i++) {
            Box bar = getBounds(i);
            DataPoint dp = getDataPoint(i);
            applyPointStyle(ctx, dp);
            if (hollow)
                ctx.setRed();
            else {
                ctx.setPathStyle(dp.getFormat().getPath());
                // For a non-zero shape the two corners swap with the point's reversed flag set in
                // `layoutPoints`; the direction arguments are 1,0 for vertical bars and 0,1 for
                // horizontal.
                if (barShape != 0) {
                    boolean reversed = getOptions(i).reversed;
                    int startX = 0, startY = 0, endX = 0, endY = 0;
                    if (vertical) {
                        startX = bar.originX;
                        startY = reversed ? bar.originY : bar.getBottom();
                        endX = bar.getRight();
                        endY = reversed ? bar.getBottom() : bar.originY;
                    } else {
                        startX = reversed ? bar.getRight() : bar.originX;
                        startY = bar.originY;
                        endX = reversed ? bar.originX : bar.getRight();
                        endY = bar.getBottom();
                    }
                    PlotRenderer.drawClippedRect(ctx, startX, startY, endX, endY, vertical ? 1 : 0, vertical ? 0 : 1, true);
                } else
                    PlotRenderer.drawBox(ctx, bar, true);
                // Skips the unfilled `drawBox` used only in wireframe mode.
                continue;
            }
            PlotRenderer.drawBox(ctx, bar, false);
        }

    }

    @Override
    public void afterLoad(SeriesData model) {
        super.afterLoad(model);
        // Must come before any `getBounds` call, which indexes the pool directly.
        PlotRenderer.resizePool(bounds, getPointCount());
        ChartSettings settings = getSettings();
        ValidationException dlVal = settings.getSeriesLines();
        // When connectors no longer apply, the existing set is cleared and set to null, so
        // `hasConnectors` turns false and `paintBars` skips them.
        if (getPointCount() > 1 && dlVal.isEnabled() && settings.isStacked()) {
            if (!hasConnectors())
                connectors = new LineSegment(renderer);
            connectors.setValidation(dlVal);
            connectors.setCount(getPointCount() - 1);
        } else if (hasConnectors()) {
            connectors.clear();
            connectors = null;
        }
    }

    @Override
    public void layoutPoints(RenderContext ctx) {
        GroupLayout v = getCategoryAxis();
        GroupLayout h = getValueAxis();
        LabelVectorList labels = getLabelVectors();
        ChartSettings settings = getSettings();
        int barCount = settings.getSeriesCount();
        int barIndex = seriesData.getFirstIndex();
        boolean hollow = getSettings().wireframe;
        boolean vertical = isVertical();
        // A reversed category axis flips which side of the band origin each bar is placed on.
        boolean positive = v.reversed;
        boolean drawConn = hasConnectors();
        boolean autoWidth = settings.isAutoWidth();
        // Gap width and overlap arrive as percents; e.g. gap 150 becomes 1.5 and overlap -20
        // becomes -0.2.
        double descent = settings.getGapWidth() / 100.0d;
        double ratio2 = settings.getOverlap() / 100.0d;
        double totalRatio = (barCount - 1) * ratio2;
        int lastEndY = 0, startX, startY, width, height;
        BarLayout prevSeries = null;
        // The previous series is looked up only for a non-negative overlap and a series that is
        // not the first; its box at the same category trims this bar.
        if (barIndex > 0) {
            if (ratio2 >= 0)
                prevSeries = (BarLayout) group.findSeries(settings.getSeries(barIndex - 1));
        }

        for (int i = 0; i < getPointCount(); i++) {
            LabelVector lv = labels.get(i);
            int startP = h.toPixel(lv.getValue2(), false);
            int endP = h.toPixel(lv.getValue0(), false);
            // With auto width each bar is centred on its category pixel with the fixed width
            // `maxPlotWidth`.
            if (autoWidth) {
                int pad = v.toPixel(lv.getValue1(), false);
                int tw = renderer.maxPlotWidth;
                if (vertical) {
                    startX = pad - (tw / 2);
                    startY = ByteConverter.min(startP, endP);
                    width = tw;
                    height = Math.abs(endP - startP);
                } else {
                    startX = ByteConverter.min(startP, endP);
                    startY = pad - (tw / 2);
                    width = Math.abs(endP - startP);
                    height = tw;
                }
            } else {
                double barValue = lv.getValue1();
                int origin = v.getBandStart(barValue);
                int span = v.getBandWidth(barValue);
                // Bar thickness shares the band with the overlap terms and the gap: span 100, 2
                // bars, overlap 0 and gap 1.5 give Delta ≈ 28.57 and availableSpan ≈ 57.14. The
                // second series then has ss = 21.43+28.57 = 50 and tw = 29.
                double Delta = span / (barCount + totalRatio + descent);
                double availableSpan = Delta * (barCount + totalRatio);
                // centre the group of bars in the band, then step to this series
                int ss = (int) ((span - availableSpan) / 2.0d + barIndex * (Delta + Delta * ratio2));
                int tw = (int) ByteConverter.round(Delta);
                Box parentBox = null;
                if (prevSeries != null) {
                    // The band value is truncated to an int to find the matching point in the
                    // previous series; -1 means no match, and the bar is left untrimmed.
                    int pIdx = prevSeries.indexOf((int) barValue);
                    if (pIdx != -1)
                        parentBox = prevSeries.getBounds(pIdx);
                }
                if (vertical) {
                    startX = positive ? origin - ss - tw : origin + ss;
                    startY = Math.min(startP, endP);
                    width = tw;
                    height = Math.abs(endP - startP);
                    if (parentBox != null) {
                        // Reversed bars extend leftward from the origin, so the right edge is cut
                        // back to the previous box's left edge; otherwise the left edge moves past
                        // the previous box's right edge.
                        if (positive) {
                            int iw = startX + width - parentBox.originX;
                            if (iw > 0)
                                width -= iw;
                        } else {
                            int iw = parentBox.getRight() - startX;
                            if (iw > 0) {
                                startX += iw;
                                width -= iw;
                            }
                        }
                    }
                } else {
                    startX = ByteConverter.min(startP, endP);
                    startY = positive ? origin + ss : origin - ss - tw;
                    width = Math.abs(endP - startP);
                    height = tw;
                    if (parentBox != null) {
                        // The same trim along y: with a reversed axis the top moves below the
                        // previous box's bottom; otherwise the bottom is cut to the previous box's
                        // top.
                        if (positive) {
                            int ih = parentBox.getBottom() - startY;
                            if (ih > 0) {
                                startY += ih;
                                height -= ih;
                            }
                        } else {
                            int ih = startY + height - parentBox.originY;
                            if (ih > 0)
                                height -= ih;
                        }
                    }

                }
            }
            Box bar = getBounds(i);
            bar.setBounds(startX, startY, width, height);
            // Hollow bars collapse to a 1 px line through their centre across the bar's thickness.
            if (hollow) {
                if (vertical) {
                    bar.originX = bar.getCenterX();
                    bar.width = 1;
                } else {
                    bar.originY = bar.getCenterY();
                    bar.height = 1;
                }
            }

            // Segment i-1 joins the previous bar's facing edge at its value0 pixel to this bar's
            // edge at its own value0 pixel; `lastEndY` carries the previous pixel.
            if (drawConn && i > 0) {
                Box parent = getBounds(i - 1);
                if (vertical) {
                    int px = positive ? parent.originX : parent.getRight();
                    int mx = positive ? bar.getRight() : bar.originX;
                    connectors.setRect(i - 1, px, lastEndY, mx, endP);
                } else {
                    int my = positive ? parent.getBottom() : parent.originY;
                    int ny = positive ? bar.originY : bar.getBottom();
                    connectors.setRect(i - 1, lastEndY, my, endP, ny);
                }
            }
            lastEndY = endP;
            // Marks a bar whose end pixel lies below its start (vertical) or left of it
            // (horizontal); `drawPoints` and label placement read the flag.
            boolean reversed = vertical ? endP > startP : endP < startP;
            getOptions(i).reversed = reversed;
            getLabelLayout(i).placeLabel(ctx, bar, vertical);
        }
    }

    @Override
    void paintBars(RenderContext ctx) {
        if (isDrawable() && hasConnectors()) {
            beginPaint(ctx);
            connectors.draw(ctx);
            endPaint(ctx);
        }
    }

    @Override
    int computeIndex(GroupLayout just, LabelVector lv, int fennelId) {
        Box bar = getBounds(fennelId);
        // The last argument is used as the point index; the result is one past the bar's centre
        // along the category direction.
        return isVertical() ? bar.getCenterX() + 1 : bar.getCenterY() + 1;
    }

    Box getBounds(int i) {
        return (Box) bounds.get(i);
    }

    private boolean hasConnectors() {
        return connectors != null;
    }

    public boolean isVertical() {
        return !getSettings().isHorizontal();
    }

    private LabelOptions getOptions(int i) {
        return (LabelOptions) getPointOptions(i);
    }

    private LabelPositioner getLabelLayout(int index) {
        return (LabelPositioner) getLabel(index);
    }
}
