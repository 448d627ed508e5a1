package com.selnotia.ss;

/**
 * A block of cells of a sheet, made from the source that gives its cells.
 */
public class CellBlock {

    /**
     * The book of the sheet the block belongs to.
     */
    public final Worksheet worksheet;

    private final SheetContext node;

    private final CellSource source;

    public CellBlock(SheetContext node, CellSource source) {
        this.node = node;
        this.source = source;
        this.worksheet = node.sheet;
    }

    /**
     * Makes the cell blocks of a sheet.
     */
    public static class Builder {
    }
}
