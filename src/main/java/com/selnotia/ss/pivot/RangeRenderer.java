/*
 * Draws a text label over a cell range for one sheet painter, shrinking the font until the text
 * fits the range on screen. drawBoxed draws only when the active sheet allows the 8192 option.
 * measureRange maps the range to a screen rectangle and treats a rectangle taller than 5/4 of its
 * width as rotated. It then has fitBounds choose the font height, and drawBoxed draws the text
 * into that rectangle, turned when rotated, if the rectangle meets the requested area. The
 * rectangles, draw state and font are fields reused across calls rather than per-call values.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.TextBuffer;

public class RangeRenderer {
    private final PivotRangeRenderer sheetModel;
    private final int index;
    /**
     * primaryBounds holds the range's screen rectangle; secondaryBounds gets the text extent from
     * each layout pass in fitBounds and is compared against it.
     */
    private final IntRect primaryBounds = new IntRect();
    private final IntRect secondaryBounds = new IntRect();
    private final TextStyleData drawState = new TextStyleData();
    /**
     * The font is reused while its height matches; lastRow holds the logical height from
     * toLogicalY that the font is created with.
     */
    private FontFormat styleRef;
    private int lastRow;

    RangeRenderer(PivotRangeRenderer windowmodel, int i) {
        this.sheetModel = windowmodel;
        this.index = i;
    }

    private WorkSheet getWorkbook() {
        return this.sheetModel.getView();
    }

    private SheetPainter getSheetRef() {
        return this.getWorkbook().getPainter(this.index);
    }

    /**
     * The end row and end column are passed as last + 1, so the rectangle covers the whole of the
     * last cell.
     */
    private void applyBorders(CellRange2 range, IntRect rect) {
        this.getSheetRef().mapRectToScreen(range.getFirstRow(), (short) 0, range.getFirstCol(), (short) 0, range.getLastRow() + 1, (short) 0, range.getLastCol() + 1, (short) 0, rect);
    }

    private void fitBounds(RenderContext context, TextBuffer text) {
        boolean first = true;
        // Starts at the full rectangle height and steps down by 5 until the text fits in both
        // height and width or the size reaches 5 or less. A 22-unit rectangle tries 22, 17, 12, 7
        // and finally 2 at most.
        int size = this.primaryBounds.getHeight();
        this.lastRow = context.toLogicalY(size);
        // The cached font is kept when its height already equals the one needed.
        if (this.styleRef == null || this.styleRef.getHeight() != this.lastRow) {
            this.styleRef = FontFormat.create(context.getSheet(), this.lastRow, true, false);
        }

        // shrink the font in steps of 5 until the text fits the bounds
        do {
            if (first) {
                first = false;
            } else {
                size -= 5;
                this.lastRow = context.toLogicalY(size);
                this.styleRef = FontFormat.create(context.getSheet(), this.lastRow, true, false);
            }

            this.drawState.setFont(this.styleRef);
            context.drawTextLayoutFlags(text, this.secondaryBounds, this.drawState, 32768L);
        } while (size > 5 && (this.secondaryBounds.getHeight() > this.primaryBounds.getHeight() || this.secondaryBounds.getWidth() > this.primaryBounds.getWidth()));

    }

    private static void trimBounds(IntRect rect) {
        rect.setBounds(rect.top, rect.left, rect.bottom, rect.right);
    }

    private boolean measureRange(RenderContext context, CellRange2 range, TextBuffer text) {
        this.primaryBounds.setBounds(0, 0, 0, 0);
        this.applyBorders(range, this.primaryBounds);
        // Example: a rectangle 100 high and 70 wide gives 100 > 87, so it counts as rotated.
        boolean rotated = this.primaryBounds.getHeight() > 5 * this.primaryBounds.getWidth() / 4;
        if (rotated) {
            trimBounds(this.primaryBounds);
        }

        this.fitBounds(context, text);
        // primaryBounds is mapped again from the range after fitting, and drawBoxed tests and
        // draws into this rectangle.
        this.applyBorders(range, this.primaryBounds);
        return rotated;
    }

    protected void drawBoxed(RenderContext context, int i, int j, int k, int l, CellRange2 range, TextBuffer text) {
        if (this.getWorkbook().getActiveSheet().isAllowed(8192)) {
            // The caller's line style is saved and restored after drawing.
            short previousLineStyle = context.getLineStyle();
            context.setLineStyle((short) 1);
            this.drawState.setOrientation(0);
            this.drawState.setHorizontalAlignment(2);
            this.drawState.setVerticalAlignment(1);
            boolean rotated = this.measureRange(context, range, text);
            // Text is drawn only when the range's rectangle meets the area starting at i and j
            // with extents k and l.
            if (this.primaryBounds.intersects(i, j, i + k, j + l)) {
                if (rotated) {
                    this.drawState.setOrientation(3);
                }

                context.setColorRgb(66);
                this.styleRef.setColor(new RgbColor(66));
                context.drawTextLayoutFlags(text, this.primaryBounds, this.drawState, 34L);
            }

            context.setLineStyle(previousLineStyle);
        }
    }
}
