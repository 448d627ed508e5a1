/*
 * Formats a shape's anchor as eight comma-separated numbers: first column and its offset, first
 * row and its offset, last column and its offset, last row and its offset. Subclasses supply
 * write, and writeHeader does nothing unless overridden. formatBoundsClipped differs from
 * formatBounds only for anchors without a placement, where it also moves edges past hidden columns
 * and rows and widens a shape that sits within one column or row.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import java.io.StringWriter;

public abstract class CellInfoFormatter {
    public abstract void write(StringWriter writer, Shape shape, SheetDrawingWriter sdw);

    public void writeHeader(StringWriter writer) {
    }

    public static String formatBounds(Shape shape) {
        ControlAnchor anchor = (ControlAnchor) shape.getAnchor();
        int firstRow = anchor.getFirstRow();
        int lastRow = anchor.getLastRow();
        int firstCol = anchor.getFirstColumn();
        int lastCol = anchor.getLastColumn();

        // With a placement all four offsets come from that rectangle converted from EMU, and the
        // cell measurement below is skipped.
        if (anchor.placement != null) {
            IntRect anchorRect = new IntRect();
            anchorRect.setFromEmu(anchor.placement);

            return firstCol + ", " + anchorRect.left + ", " + firstRow + ", " + anchorRect.top + ", " + lastCol + ", " + anchorRect.right + ", " + lastRow + ", " + anchorRect.bottom;
        }

        DoubleRect doubleRect = new DoubleRect();
        shape.parent.measureAnchor(anchor, doubleRect);
        // Column offsets are in 1/1024 of the measured width and row offsets in 1/256 of the
        // height, the size being cut to whole units at 96 per 1440; e.g. offset 512 over width
        // 1440 gives 96, then 48.
        int leftFirst = (int) ((double) anchor.firstColumnOffset / 1024.0D * (int) (doubleRect.leftWidth / 1440.0D * 96.0D));
        int leftLast = (int) ((double) anchor.lastColumnOffset / 1024.0D * (int) (doubleRect.rightWidth / 1440.0D * 96.0D));
        int topFirst = (int) ((double) anchor.firstRowOffset / 256.0D * (int) (doubleRect.topHeight / 1440.0D * 96.0D));
        int topLast = (int) ((double) anchor.lastRowOffset / 256.0D * (int) (doubleRect.bottomHeight / 1440.0D * 96.0D));

        return firstCol + ", " + leftFirst + ", " + firstRow + ", " + topFirst + ", " + lastCol + ", " + leftLast + ", " + lastRow + ", " + topLast;
    }

    public static String formatBoundsClipped(Shape shape) {
        SheetImpl sheet = SheetImpl.fromRef(shape.parent.getSheet());

        ControlAnchor anchor = (ControlAnchor) shape.getAnchor();
        int firstRow = anchor.getFirstRow();
        int lastRow = anchor.getLastRow();
        int firstCol = anchor.getFirstColumn();
        int lastCol = anchor.getLastColumn();

        // The placement case returns before the hidden-line shift and minimum size below.
        if (anchor.placement != null) {
            IntRect anchorRect = new IntRect();
            anchorRect.setFromEmu(anchor.placement);

            return firstCol + ", " + anchorRect.left + ", " + firstRow + ", " + anchorRect.top + ", " + lastCol + ", " + anchorRect.right + ", " + lastRow + ", " + anchorRect.bottom;
        }

        DoubleRect doubleRect = new DoubleRect();
        shape.parent.measureAnchor(anchor, doubleRect);
        int leftFirst = (int) ((double) anchor.firstColumnOffset / 1024.0D * (int) (doubleRect.leftWidth / 1440.0D * 96.0D));
        int leftLast = (int) ((double) anchor.lastColumnOffset / 1024.0D * (int) (doubleRect.rightWidth / 1440.0D * 96.0D));
        int topFirst = (int) ((double) anchor.firstRowOffset / 256.0D * (int) (doubleRect.topHeight / 1440.0D * 96.0D));
        int topLast = (int) ((double) anchor.lastRowOffset / 256.0D * (int) (doubleRect.bottomHeight / 1440.0D * 96.0D));

        // move each edge past hidden columns and rows
        while (sheet.isColHidden(firstCol) && firstCol < 16383) {
            firstCol++;
        }

        while (sheet.isColHidden(lastCol) && lastCol < 16383) {
            lastCol++;
        }

        // Column edges stop at 16383 and row edges at 65535 even when that line is hidden too.
        while (sheet.isRowHidden(firstRow) && firstRow < 65535) {
            firstRow++;
        }

        while (sheet.isRowHidden(lastRow) && lastRow < 65535) {
            lastRow++;
        }

        // When both edges share a column, a span under 100 gets its right offset set to 130, and
        // rows do the same with 60 and 88; e.g. offsets 20 and 70 in one column become 20 and 130.
        if (firstCol == lastCol) {
            if (leftLast - leftFirst < 100) {
                leftLast = 130;
            }
        }

        if (firstRow == lastRow) {
            if (topLast - topFirst < 60) {
                topLast = 88;
            }
        }

        return firstCol + ", " + leftFirst + ", " + firstRow + ", " + topFirst + ", " + lastCol + ", " + leftLast + ", " + lastRow + ", " + topLast;
    }
}
