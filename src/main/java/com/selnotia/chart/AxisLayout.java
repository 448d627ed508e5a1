/*
 * Lays out axis labels along a layout node's span. `positionOf` maps an index value to a pixel
 * coordinate inside the bounds, scaled by span over the sheet's max index. `spanBetween` turns
 * that mapping into a distance, which `renderArea` uses to size each label box. `renderContent`
 * searches for the smallest step that keeps the first cell at least the limit size, laying out
 * again after each change. `renderSeries` picks the draw flags from the node's direction and
 * orientation.
 */
package com.selnotia.chart;

import com.selnotia.math.ByteConverter;
import com.selnotia.style.Box;
import com.selnotia.style.CornerRect;
import com.selnotia.style.RenderContext;
import com.selnotia.style.TextStyleData;

public class AxisLayout extends LayoutRenderer {

    public AxisLayout(LayoutNode node) {
        super(node);
    }

    @Override
    int computeOffset(int cellIndex) {
        return 0;
    }

    int spanBetween(double n1, int amount) {
        return Math.abs(positionOf(n1 + (double) amount) - positionOf(n1));
    }

    int positionOf(double n1) {
        final CornerRect bounds = getBounds();
        final AbstractCell sheet = getSheet();
        int maxIndex = sheet.getMaxIndex();
        // Rounds `n1*span/maxIndex` by adding half the divisor; e.g. `n1` 3, span 200, maxIndex 10
        // gives (600+5)/10 = 60 px.
        int n = (int) ((n1 * (double) node.getSpan() + (maxIndex / 2)) / maxIndex);
        if (node.horizontal) {
            // Horizontal nodes measure along y, from y1 downward with a header or from y2 upward
            // without; vertical nodes measure along x, from x2 leftward with a header or from x1
            // rightward without.
            return node.hasHeader ? bounds.y1 + n : bounds.y2 - n;
        } else
            return node.hasHeader ? bounds.x2 - n : bounds.x1 + n;
    }

    @Override
    void renderContent(RenderContext ctx) {
        final AbstractCell sheet = getSheet();
        final PlotRenderer pane = getContext();
        // The minimum pixel size a cell must reach, taken across the axis direction.
        int limit = node.horizontal ? pane.minBarHeight : pane.maxPlotWidth;
        int maxTick = 1;
        // A frozen sheet starts from an estimated step: with span 300 and limit 50, out = 300/50+1
        // = 7, and 20 columns give ceil(20/7) = 3, then kept within 1 and 31999 by `clamp`.
        if (sheet.isFrozen()) {
            sheet.setMaxIndex(maxTick);
            int out = ByteConverter.max(0, node.getSpan());
            out /= limit;
            out++;
            double q = sheet.getColumnCount();
            q /= out;
            maxTick = (int) ByteConverter.ceil(q);
            maxTick = ByteConverter.clamp(1, maxTick, 31999);
        }
        // Raises the step by one and lays out again until the first cell reaches the limit size, or
        // until the step takes in every entry, past which a larger step changes no label.
        do {
            // The step is set and the state refreshed before each layout, so the first cell's
            // extent reflects that step.
            sheet.setMaxIndex(maxTick);
            sheet.refreshState();
            renderLayout(ctx);
            if (node.getFirstCell().getExtent() >= limit || maxTick >= sheet.getMaxIndex())
                break;
            maxTick++;
        } while (true);
    }

    @Override
    void renderSeries(ClipRenderer drawContext) {
        // Defaults are 8192 with clipping on; an orientation outside 0 to 3 turns clipping off,
        // and the other cases only replace the marker.
        long marker = 8192L;
        boolean clip = true;
        final TextStyleData style = drawContext.getShape();
        if (node.horizontal) {
            switch (node.getOrientation()) {
                case 0:
                    marker = 0x2000000L;
                    break;
                case 1:
                case 2:
                case 3:
                    break;
                default:
                    clip = false;
                    break;
            }
        } else {
            switch (node.getOrientation()) {
                case 0:
                    marker = 32768L;
                    break;
                case 1:
                case 2:
                case 3:
                    marker = 0x1000000L;
                    break;
                default:
                    clip = false;
                    break;
            }
        }
        boolean autoHide = style.isAutoHide();
        if (!autoHide || !node.getFont().hasFont())
            style.setAutoHide(autoHide);
        // The hidden state follows the auto-hide value read before any change.
        style.setHidden(autoHide);
        drawContext.setFlags(marker, clip);
    }

    @Override
    void renderArea(Box rect, int cellIndex, int span) {
        // Both sides are kept at least 1 px, even when the span or the chart is empty. Across the
        // axis a label takes at most half the chart.
        int val = spanBetween(cellIndex, span);
        if (node.horizontal) {
            rect.width = ByteConverter.max(1, getContext().getHalfWidth());
            rect.height = ByteConverter.max(1, val);
        } else {
            rect.width = ByteConverter.max(1, val);
            rect.height = ByteConverter.max(1, getContext().getHalfHeight());
        }
    }
}
