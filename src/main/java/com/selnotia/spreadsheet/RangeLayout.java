package com.selnotia.spreadsheet;

import com.selnotia.style.IntRect;

/**
 * Where a cell range lies in the active pane of a worksheet: the pixels of the range and whether
 * it is outside the pane (0), inside (1) or partly clipped (2).
 */
public class RangeLayout {

    public final IntRect bounds = new IntRect();

    public int visibility;

    /**
     * Places the range from the cell start (row, column) to the cell end (row, column) in the
     * sheet's active pane, counting on the scrolling side of both axes when scrolled is set and on
     * the frozen side otherwise. A pane that cannot be laid out leaves the range outside.
     */
    public void compute(int[] start, int[] end, boolean scrolled, WorkSheet sheet) {
        int pane = sheet.getActivePane();
        if (!sheet.prepareBlock(pane, null, 123)) {
            visibility = 0;
            return;
        }
        try {
            visibility = sheet.getPainter(pane, 0).layoutRect(start[0], start[1], end[0], end[1], bounds, scrolled, scrolled);
        } finally {
            sheet.releaseBlock(pane);
        }
    }
}
