package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetModel;
import com.selnotia.ss.view.SheetView;

public class PivotRangeDrawer {
    private final PivotRangeRenderer renderer;
    private final int sheetIndex;
    private final com.selnotia.border.Bounds sizeA = new com.selnotia.border.Bounds();
    private final com.selnotia.border.Bounds sizeB = new com.selnotia.border.Bounds();
    private final com.selnotia.border.RecordStream stream = new com.selnotia.border.RecordStream();
    private com.selnotia.border.BaseText text;
    private int fontIndex;

    PivotRangeDrawer(PivotRangeRenderer renderer, int sheetIndex) {
        this.renderer = renderer;
        this.sheetIndex = sheetIndex;
    }

    private SheetModel model() {
        return renderer.getView();
    }

    private SheetView sheet() {
        return model().getSheetView(sheetIndex);
    }

    private void fillBounds(CellRange bds, com.selnotia.border.Bounds sz) {
        sheet().computeBounds(bds.getFirstRow(), (short)0, bds.getFirstCol(), (short)0,
            bds.getLastRow() + 1, (short)0, bds.getLastCol() + 1, (short)0, sz);
    }

    private void fitFont(com.selnotia.border.Graphics2 g, com.selnotia.util.TextBuffer s) {
        boolean primary = true;
        // The first try uses a font sized to the box width; each retry lowers the size by 5 until
        // the text fits inside sizeA.
        int height = sizeA.width();
        fontIndex = g.fontForSize(height);
        // The text object is reused only while the font index stays the same.
        if (text == null || text.getFontIndex() != fontIndex)
            text = com.selnotia.border.BaseText.create(g.getFontList(), fontIndex, true, false);
        for (;;) {
            if (primary) {
                primary = false;
            } else {
                height -= 5;
                fontIndex = g.fontForSize(height);
                text = com.selnotia.border.BaseText.create(g.getFontList(), fontIndex, true, false);
            }
            stream.setFont(text);
            g.drawText(s, sizeB, stream, 32768L);
            if (sizeB.width() <= sizeA.width() && sizeB.height() <= sizeA.height())
                break;
        }
    }

    private static void normalizeBounds(com.selnotia.border.Bounds sz) {
        sz.set(sz.y1, sz.x1, sz.y2, sz.x2);
    }

    /**
     * @return true if the box is very wide.
     */
    private boolean prepare(com.selnotia.border.Graphics2 g, CellRange bds, com.selnotia.util.TextBuffer s) {
        sizeA.set(0, 0, 0, 0);
        fillBounds(bds, sizeA);
        // A box is wide when its width exceeds 1.25 times its height. A 100 by 80 box is not wide;
        // 101 by 80 is.
        boolean wd = sizeA.width() > sizeA.height() * 5 / 4;
        if (wd) {
            normalizeBounds(sizeA);
        }
        fitFont(g, s);
        // Refilled because normalizeBounds may have changed sizeA before fitting.
        fillBounds(bds, sizeA);
        return wd;
    }

    protected void drawRange(com.selnotia.border.Graphics2 g, int top, int bot, int lft, int rgt,
                             CellRange bds, com.selnotia.util.TextBuffer s) {
        // Nothing is drawn unless the sheet protection allows it.
        if (!model().getProtection().isAllowed(8192))
            return;
        short m = g.getTextMode();
        g.setTextMode((short) 1);
        stream.setTextAlign(0);
        stream.setBackground(2);
        stream.setLineStyle(1);
        boolean wd = prepare(g, bds, s);
        // Text is drawn only when the box meets the visible area. The text mode is restored
        // afterwards in either case.
        if (sizeA.intersects(top, bot, top + lft, bot + rgt)) {
            if (wd) {
                stream.setTextAlign(3);
            }
            g.setAlignment(66);
            text.setAlignment(new com.selnotia.border.TextAlignment(66));
            g.drawText(s, sizeA, stream, 34L);
        }
        g.setTextMode(m);
    }
}
