/*
 * Lays out type 9 series as round markers. Each marker's centre comes from value1 on the category
 * axis and value0 on the value axis. Its size comes from value2 scaled by the size ratio and the
 * shorter axis length. `layoutPoints` stores a square box and a full arc path for each point.
 * `drawPoints` draws the box in fixed-width contexts and the path otherwise.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.PointList;
import com.selnotia.style.RenderContext;
import com.selnotia.util.MutableArray;

class PieLayout extends SeriesRenderer {
    /**
     * One point list per point, filled with the arc path by `layoutPoints`.
     */
    private MutableArray markers = new MutableArray(PointList.class);

    private MutableArray bounds = new MutableArray(Box.class);

    PieLayout(PlotRenderer pane) {
        super(pane);
    }

    @Override
    public boolean accepts(SeriesData model) {
        return model.getType() == 9;
    }

    @Override
    public void drawPoints(RenderContext ctx) {
        for (int i = 0; i < getPointCount(); ++i) {
            DataPoint dp = getDataPoint(i);
            ctx.setPathStyle(dp.getFormat().getPath());
            applyPointStyle(ctx, dp);
            if (ctx.isFixedWidth()) {
                Box bar = getBounds(i);
                ctx.drawRectBoth(bar.originX, bar.originY, bar.width, bar.height);
            } else {
                PlotRenderer.drawShape(ctx, getMarker(i));
            }
        }
    }

    @Override
    public void afterLoad(SeriesData model) {
        super.afterLoad(model);
        // Both pools are resized to the point count before `layoutPoints` indexes them.
        resizeShapes(markers, getPointCount());
        PlotRenderer.resizePool(bounds, getPointCount());
    }

    @Override
    public void layoutPoints(RenderContext ctx) {
        GroupLayout just = getCategoryAxis();
        GroupLayout fennel = getValueAxis();
        LabelVectorList labels = getLabelVectors();
        ChartSettings settings = getSettings();
        getSeriesFormat();
        double ratio = settings.getSizeRatio() / 100.0d;
        int maxRadius = Math.min(just.getLength(), fennel.getLength());
        for (int i = 0; i < getPointCount(); i++) {
            LabelVector lv = labels.get(i);
            int centerX = just.toPixel(lv.getValue1(), false);
            int centerY = fennel.toPixel(lv.getValue0(), false);
            final double t = ratio * lv.getValue2();
            // With maxRadius 400, ratio 1.0 and value2 2, r = 400*2/4 = 200 and d = 100, giving a
            // 200 px square centred on the point.
            final int r = (int) ((maxRadius) * t / 4.0d);
            final int d = r / 2;
            Box bar = getBounds(i);
            bar.setBounds(centerX - d, centerY - d, r, r);
            LabelGeometry.drawArcPath(getMarker(i), bar, -90.0d, 360.0d, false);

            // The label is aligned at the centre using half the box side.
            getLabel(i).drawAligned(ctx, centerX, centerY, d);
        }
    }

    PointList getMarker(int i) {
        return (PointList) markers.get(i);
    }

    Box getBounds(int i) {
        return (Box) bounds.get(i);
    }

}
