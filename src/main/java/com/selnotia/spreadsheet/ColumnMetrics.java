package com.selnotia.spreadsheet;

/**
 * The pixel sizes of the rows or the columns of a pane on its device, as the auto-fit of a
 * worksheet reads them: the size of an index, the size of an index of default size, and the width
 * of the character '0' of the default font, the unit of column widths.
 */
public abstract class ColumnMetrics {

    /**
     * The width of '0' in the default font on the device, in pixels.
     */
    public int charWidth;

    /**
     * The size of the index in pixels, 0 when it is hidden.
     */
    public abstract int getSize(int index);

    /**
     * The size in pixels of an index that has the default size.
     */
    public abstract int getDefaultSize();
}
