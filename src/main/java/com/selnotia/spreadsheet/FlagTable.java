package com.selnotia.spreadsheet;

/**
 * The pixel sizes of the rows, or of the columns, of a sheet as one pane of a painter shows them
 * on its device: row heights (twips) at the device's vertical resolution, column widths (1/256
 * of a character) at the width of '0' in the default font. A hidden index has size 0. Sizes are
 * read from the sheet's runs, so getSpan gives a whole run of equal sizes.
 */
public class FlagTable extends ColumnMetrics {

    private final int paneFlags;

    private final SpanEntry span = new SpanEntry();

    private SheetImpl sheet;

    private boolean rows;

    private boolean printing;

    private int resolution;

    /**
     * @param paneFlags the pane of the painter the sizes are for
     */
    public FlagTable(int paneFlags) {
        this.paneFlags = paneFlags;
    }

    /**
     * Takes the sheet and the device scale the sizes are computed for. scaledWidth and
     * scaledHeight are the device resolution at the zoom, charWidth the width of '0' in the default
     * font on the device.
     */
    public void update(SheetImpl sheet, SheetViewInfo layout, SheetPrintInfo printInfo, int scaledWidth, int scaledHeight,
            int charWidth, boolean rows, boolean printing) {
        this.sheet = sheet;
        this.rows = rows;
        this.printing = printing;
        this.resolution = rows ? scaledHeight : scaledWidth;
        this.charWidth = charWidth;
    }

    private RowIndex getIndex() {
        return sheet == null ? null : rows ? sheet.rowInfo : sheet.colInfo;
    }

    private int toPixels(int units) {
        if (rows) {
            return (int) (((long) units * resolution + 720) / 1440);
        }
        return (units * charWidth + 128) / 256;
    }

    /**
     * The size of the index in pixels, 0 when it is hidden.
     */
    @Override
    public int getSize(int index) {
        RowIndex info = getIndex();
        if (info == null || index < 0) {
            return 0;
        }
        RowInfo run = info.findRun(index);
        return run == null || run.hidden || run.lastIndex < index ? 0 : toPixels(run.height);
    }

    /**
     * The size of an index of the sheet's default row height or column width, in pixels.
     */
    @Override
    public int getDefaultSize() {
        RowIndex info = getIndex();
        return info == null ? 0 : toPixels(info.getDefaultSize());
    }

    /**
     * The run of equal sizes the index is in. The entry is reused by the next call.
     */
    public SpanEntry getSpan(int index) {
        RowIndex info = getIndex();
        RowInfo run = info == null ? null : info.findRun(index);
        if (run == null || run.firstIndex > index || run.lastIndex < index) {
            span.startIndex = span.endIndex = index;
        } else {
            span.startIndex = run.firstIndex;
            span.endIndex = run.lastIndex;
        }
        span.size = getSize(index);
        span.level = run == null ? 0 : run.outlineLevel;
        return span;
    }

    /**
     * The size of the default row, or the width of five characters and a margin for the row
     * numbers at the left of the columns.
     */
    public int getHeaderSize() {
        if (rows) {
            RowIndex info = getIndex();
            return toPixels(info == null ? 255 : info.getDefaultSize());
        }
        return 5 * charWidth + 6;
    }

    /**
     * The pixels of all indexes of the axis.
     */
    public int getTotal() {
        RowIndex info = getIndex();
        if (info == null) {
            return 0;
        }
        long total = 0;
        for (RowInfo run = info.getFirstNode(); run != null; run = run.next) {
            if (!run.hidden) {
                total += (long) toPixels(run.height) * (run.lastIndex - run.firstIndex + 1);
            }
        }
        return (int) Math.min(total, Integer.MAX_VALUE);
    }
}
