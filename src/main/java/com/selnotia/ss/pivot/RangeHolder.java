package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.util.TextBuffer;

/**
 * The cells that an area of a pivot table shows its items in: the range, the caption of the area
 * and how the items step through the range.
 */
public class RangeHolder {
    private final CellRange2 range = new CellRange2();
    private final TextBuffer caption;
    private final boolean visible;
    private final int rowStep;
    private final int colStep;
    private final boolean downThenOver;

    RangeHolder(TextBuffer caption, boolean visible, int rowStep, int colStep, boolean downThenOver) {
        this.caption = caption;
        this.visible = visible;
        this.rowStep = rowStep;
        this.colStep = colStep;
        this.downThenOver = downThenOver;
    }

    public CellRange2 getRange() {
        return range;
    }

    public TextBuffer getCaption() {
        return caption;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Rows from one item to the next when the items run down.
     */
    public int getRowStep() {
        return rowStep;
    }

    /**
     * Columns from one item to the next when the items run across.
     */
    public int getColStep() {
        return colStep;
    }

    public boolean isDownThenOver() {
        return downThenOver;
    }
}
