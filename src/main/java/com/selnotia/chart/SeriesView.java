/*
 * Lays out and paints a series of type 1 or 8 with one Box per item, pooled and resized to the
 * item count after each load. Labels are painted at positions mapped from each point's x and y
 * through the first and second group layouts, and a label that overlaps a wide item box is pushed
 * to its right. paintBars joins consecutive item boxes with lines, and in stacked layout an
 * unplotted series breaks the chain.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.util.MutableArray;

class SeriesView extends SeriesLayoutBase {

    private MutableArray boxes = new MutableArray(Box.class);

    SeriesView(PlotRenderer sheet) {
        super(sheet);
    }

    @Override
    public void fitBox(Box box) {
        super.fitBox(box);
        int dx = sheet.offsetX;
        int dy = sheet.offsetY;
        Box frame = getBounds();
        int n = count();
        // Runs from the last item to the first; each intersecting box is shifted by the sheet
        // offset only while it is merged, so stored boxes keep their unshifted coordinates.
        while (n-- > 0) {
            Box boxAt = boxAt(n);
            if (boxAt.intersects(frame)) {
                boxAt.translate(dx, dy);
                box.unionWith(boxAt);
                boxAt.translate(-dx, -dy);
            }
        }
    }

    @Override
    public void afterLoad(SeriesData series) {
        super.afterLoad(series);

        int n = count();
        // The box pool is kept the same size as the item count, so boxAt is valid for every index
        // below count().
        PlotRenderer.resizePool(boxes, n);
    }

    @Override
    public boolean accepts(SeriesData series) {
        short type = series.getType();
        return type == 1 || type == 8;
    }

    public void paintItemAt(RenderContext g, int index, int x, int y) {
        Box min = boxAt(index);
        DataPoint item = itemAt(index);
        // Blank items only get their box origin set and are not drawn.
        if (item.isBlank())
            PatternRenderer.setOrigin(min, x, y);
        else
            PatternRenderer.drawPattern(g, item.getFormatData(), min, item
                    .getColumnCount(), x, y, -1);
    }

    @Override
    void drawFrame(RenderContext g) {
        Box clip = getBounds();
        PatternRenderer pattern = sheet.getScratchStyle();
        for (int i = 0, n = count(); i < n; i++) {
            Box boxAt = boxAt(i);
            // Items outside the clip, and blank items, are skipped.
            if (boxAt.intersects(clip)) {
                DataPoint item = itemAt(i);
                if (!item.isBlank())
                    pattern.renderPattern(g, item.getFormatData(),
                            boxAt, item.getColumnCount());
            }
        }
    }

    Box boxAt(int i) {
        return (Box) boxes.get(i);
    }

    Box getBox(boolean stacked) {
        // Returns null in both cases, so the first item has no predecessor and gets no line.
        return null;
    }

    @Override
    public void paintLabels(RenderContext g) {
        GroupLayout firstLayout = getFirst();
        GroupLayout secondLayout = getSecond();
        LabelVectorList pointsData = getPoints();
        for (int i = 0, n = count(); i < n; i++) {
            LabelVector pt = pointsData.get(i);
            int xi = firstLayout.toPosition(pt.getX(), false);
            int yi = secondLayout.toPosition(pt.getY(), false);

            paintItemAt(g, i, xi, yi);

            labelAt(i).paintAt(g, xi, yi, 0);

            Box box = boxAt(i);
            ChartShape part = labelAt(i);
            // For a box wider than 100 with right edge 500, a label at originX 450 whose bottom is
            // below the box top moves by 500 - 450 + 75 = 125 to start at 575.
            if (box.width > 100 &&
                    part.originX < box.getRight() && part.getBottom() > box.originY)
                part.translate(box.getRight() - part.originX
                        + 75, 0);
        }
    }

    int getStartAt(int pos) {
        int index = indexOf(pos);
        // A missing position returns -1 unchanged; a found one returns its box's anchor Y.
        if (index != -1)
            index = boxAt(index).getAnchorY();
        return index;
    }

    int getTop(int pos) {
        // Positions at or past count() give -1; negative ones are not checked.
        return pos >= count() ? -1 : boxAt(pos).getAnchorY();
    }

    int getBottom(int pos) {
        return pos >= count() ? -1 : boxAt(pos).getAnchorX();
    }

    private boolean isStackedLayout() {
        return getLayout().getStacking() == 0 && hasConnectors();
    }

    private Box paintItem(RenderContext g, Box adjacent,
            int index) {
        Box box = boxAt(index);
        // Without a predecessor nothing is drawn; otherwise the item is drawn and a line joins the
        // predecessor's anchor to this box's anchor.
        if (adjacent != null) {
            drawItem(g, itemAt(index));
            g.lineTo(adjacent.getAnchorX(), adjacent.getAnchorY(),
                    box.getAnchorX(), box.getAnchorY());
        }
        return box;
    }

    @Override
    public void paintBars(RenderContext g) {
        if (isStackedLayout()) {
            int n = 0;
            int size = group.getSeriesCount();
            Box box = getBox(true);
            // n counts only plotted series, so unplotted series use no box index; e.g. plotted,
            // unplotted, plotted use boxes 0 and 1 with no line between them, since the null box
            // breaks the chain.
            for (int i = 0; i < size; i++)
                    if (seriesAt(i).isPlotted()) {
                        box = paintItem(g, box, n++);
                    }
                    else {
                        box = null;
                    }
        }
        else {
            Box box = getBox(false);
            for (int i = 0, size = count(); i < size; i++)
                    box = paintItem(g, box, i);
        }
    }
}
