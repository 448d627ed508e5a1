package com.selnotia.spreadsheet;

/**
 * A run of indexes of one axis: the indexes from startIndex to endIndex, with the pixel size each
 * of them has, or the outline level of a group.
 */
public class SpanEntry {

    public int startIndex;

    public int endIndex;

    public int level;

    public int size;

    public SpanEntry() {
    }

    public SpanEntry(int startIndex, int endIndex, int level) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.level = level;
    }

    /**
     * The pixel size of each index of the run, 0 when the run is hidden.
     */
    public int getSize() {
        return size;
    }

    public int getEnd() {
        return endIndex;
    }
}
