package com.selnotia.spreadsheet;

/**
 * The pixel sizes of the rows, or of the columns, of a sheet as a view shows them at its zoom,
 * read from the sheet's RowIndex. A hidden index has size 0. Indexes are grouped in runs of
 * the sheet's settings, and getRun gives the run an index is in, so a layout can sum a run with
 * one multiplication.
 */
public class ExtentTable {

    /** Pixels per twip at 96 dots an inch. */
    private static final double PIXELS_PER_TWIP = 96.0 / 1440.0;

    /** Pixels of the width of a character of the default font. */
    private static final double CHAR_PIXELS = 7.0;

    /**
     * A run of indexes with one size.
     */
    public static class Run {
        int start;
        int end;

        public Run(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    private final RowIndex index;
    private final boolean columns;
    private double zoom = 1.0;
    private int headerSize;
    private final int maxIndex;
    private final Run run = new Run(0, 0);

    /**
     * A table over the rows (columns false) or the columns of the index, whose last index is
     * maxIndex.
     */
    public ExtentTable(RowIndex index, boolean columns, int maxIndex) {
        this.index = index;
        this.columns = columns;
        this.maxIndex = maxIndex;
        headerSize = defaultHeaderSize();
    }

    /**
     * The heading of the row axis (shown above the rows) is as high as a default row; that of
     * the column axis (left of the columns) holds the row numbers, about five digits.
     */
    private int defaultHeaderSize() {
        if (!columns) {
            int px = toPixels(index == null ? 255 : index.getDefaultSize());
            return px > 0 ? px : 17;
        }
        return (int) Math.round((5 * CHAR_PIXELS + 6) * zoom);
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * Sets the zoom, 1.0 for 100%; the heading size follows it.
     */
    public void setZoom(double zoom) {
        this.zoom = zoom > 0 ? zoom : 1.0;
        headerSize = defaultHeaderSize();
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public void setHeaderSize(int size) {
        headerSize = size;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    private int toPixels(int units) {
        double px = columns ? units * CHAR_PIXELS / 256.0 : units * PIXELS_PER_TWIP;
        return (int) Math.round(px * zoom);
    }

    /**
     * The size of the index in pixels, 0 when it is hidden.
     */
    public int getSize(int pos) {
        if (pos < 0 || pos > maxIndex) {
            return 0;
        }
        if (index == null) {
            return toPixels(columns ? 8 * 256 : 255);
        }
        RowInfo info = index.findRun(pos);
        if (info == null || info.hidden) {
            return 0;
        }
        return toPixels(info.height);
    }

    /**
     * The run the index is in. The object is reused by the next call.
     */
    public Run getRun(int pos) {
        if (index == null || pos < 0 || pos > maxIndex) {
            run.start = Math.max(0, Math.min(pos, maxIndex));
            run.end = index == null ? maxIndex : run.start;
            if (index == null) {
                run.start = 0;
            }
            return run;
        }
        RowInfo info = index.findRun(pos);
        run.start = Math.max(info.firstIndex, 0);
        run.end = Math.min(info.lastIndex, maxIndex);
        if (run.start > pos || run.end < pos) {
            run.start = run.end = pos;
        }
        return run;
    }

    /**
     * The next index in the direction: past the whole run when the index is hidden, so a run of
     * hidden indexes is skipped in one step, otherwise the neighbour.
     */
    public int nextIndex(int pos, boolean forward) {
        if (getSize(pos) == 0 && pos >= 0 && pos <= maxIndex) {
            Run r = getRun(pos);
            return forward ? r.end + 1 : r.start - 1;
        }
        return forward ? pos + 1 : pos - 1;
    }
}
