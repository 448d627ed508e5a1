/*
 * Draws a text label over a pivot range on one sheet's painter, fitting the font to the range's
 * on-screen box. prepare maps the range to screen, marks boxes much wider than tall, and lets
 * fitFont shrink the font in steps until the text fits. drawRange then draws the text centred,
 * turned to orientation 3 for wide boxes, when the box meets the visible area. The two rectangles,
 * text style and font are reused by each call.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.spreadsheet.WorkSheet;

public class PivotRangeDrawer {
    private final PivotRangeRenderer renderer;
    private final int sheetIndex;
    /**
     * sizeA holds the target box and sizeB the text's laid-out size.
     */
    private final com.selnotia.style.IntRect sizeA = new com.selnotia.style.IntRect();
    private final com.selnotia.style.IntRect sizeB = new com.selnotia.style.IntRect();
    private final com.selnotia.style.TextStyleData stream = new com.selnotia.style.TextStyleData();
    /**
     * Reused between calls and recreated when fitFont needs another height.
     */
    private com.selnotia.style.FontFormat text;
    private int fontIndex;

    PivotRangeDrawer(PivotRangeRenderer renderer, int sheetIndex) {
        this.renderer = renderer;
        this.sheetIndex = sheetIndex;
    }

    private WorkSheet model() {
        return renderer.getView();
    }

    private SheetPainter sheet() {
        return model().getPainter(sheetIndex);
    }

    private void fillBounds(CellRange bds, com.selnotia.style.IntRect sz) {
        // Maps the top-left corner and the corner past the last row and column, so the box covers
        // whole cells.
        sheet().mapRectToScreen(bds.getFirstRow(), (short)0, bds.getFirstCol(), (short)0,
            bds.getLastRow() + 1, (short)0, bds.getLastCol() + 1, (short)0, sz);
    }

    private void fitFont(com.selnotia.style.RenderContext g, com.selnotia.util.TextBuffer s) {
        boolean primary = true;
        // The first try uses a font sized to the box width; each retry lowers the size by 5 until
        // the text fits inside sizeA or the size can go no lower.
        int height = sizeA.getWidth();
        fontIndex = g.toLogicalY(height);
        // The cached font is kept when its height already matches.
        if (text == null || text.getHeight() != fontIndex)
            text = com.selnotia.style.FontFormat.create(g.getSheet(), fontIndex, true, false);
        for (;;) {
            if (primary) {
                primary = false;
            } else {
                // The height steps down by 5 from the box width: width 23 tries 23, 18, 13, 8 and
                // 3, then stops.
                if (height <= 5)
                    break;
                height -= 5;
                fontIndex = g.toLogicalY(height);
                text = com.selnotia.style.FontFormat.create(g.getSheet(), fontIndex, true, false);
            }
            stream.setFont(text);
            // The layout result in sizeB is compared with the box; the loop ends once it fits both
            // ways.
            g.drawTextLayoutFlags(s, sizeB, stream, 32768L);
            if (sizeB.getWidth() <= sizeA.getWidth() && sizeB.getHeight() <= sizeA.getHeight())
                break;
        }
    }

    private static void normalizeBounds(com.selnotia.style.IntRect sz) {
        sz.setBounds(sz.top, sz.left, sz.bottom, sz.right);
    }

    /**
     * @return true if the box is very wide.
     */
    private boolean prepare(com.selnotia.style.RenderContext g, CellRange bds, com.selnotia.util.TextBuffer s) {
        sizeA.setBounds(0, 0, 0, 0);
        fillBounds(bds, sizeA);
        // A box counts as wide when its width exceeds 5/4 of its height in integer math: 120 by 90
        // is wide since 120 > 112.
        boolean wd = sizeA.getWidth() > sizeA.getHeight() * 5 / 4;
        if (wd) {
            normalizeBounds(sizeA);
        }
        fitFont(g, s);
        // The box is mapped again after fitting, so the text is placed in the range's own box.
        fillBounds(bds, sizeA);
        return wd;
    }

    protected void drawRange(com.selnotia.style.RenderContext g, int top, int bot, int lft, int rgt,
                             CellRange bds, com.selnotia.util.TextBuffer s) {
        // Nothing is drawn unless the view's protection allows it.
        if (!model().getProtection().isAllowed(8192))
            return;
        short m = g.getLineStyle();
        // The line style is set for the drawing and restored from m at the end.
        g.setLineStyle((short) 1);
        stream.setOrientation(0);
        stream.setHorizontalAlignment(2);
        stream.setVerticalAlignment(1);
        boolean wd = prepare(g, bds, s);
        // Text is drawn only when the box meets the visible area. The line style is restored
        // afterwards in either case.
        if (sizeA.intersects(top, bot, top + lft, bot + rgt)) {
            if (wd) {
                stream.setOrientation(3);
            }
            g.setColorRgb(66);
            text.setColor(new com.selnotia.style.RgbColor(66));
            g.drawTextLayoutFlags(s, sizeA, stream, 34L);
        }
        g.setLineStyle(m);
    }
}
