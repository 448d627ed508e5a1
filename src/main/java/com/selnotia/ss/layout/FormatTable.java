package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.util.NumberFormatter;

import java.util.HashMap;

/**
 * The cell formats of a pivot table: a default format, formats set for single cells, and formats
 * set for the header cell of a field. A locked table keeps the formats of its cells when it is
 * drawn again.
 */
public class FormatTable implements CellFormatSource {
    private final CellFormat defaultFormat;
    private final HashMap<Long, CellFormat> cellFormats = new HashMap<Long, CellFormat>();
    private final HashMap<PivotItem, CellFormat> fieldFormats = new HashMap<PivotItem, CellFormat>();
    private boolean locked;

    public FormatTable(CellFormat defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    private static Long key(int row, int col) {
        return Long.valueOf(((long) row << 32) | (col & 0xffffffffL));
    }

    public void setFormat(int row, int col, CellFormat format) {
        cellFormats.put(key(row, col), format);
    }

    public CellFormat getFormat(int row, int col) {
        CellFormat format = cellFormats.get(key(row, col));
        return format != null ? format : defaultFormat;
    }

    public CellFormat getFormat(int row, int col, NumberFormatter numberFormat) {
        CellFormat format = getFormat(row, col);
        if (numberFormat == null || format == null)
            return format;
        CellFormat copy = (CellFormat) format.clone(null);
        copy.setNumberFormat(numberFormat);
        return copy;
    }

    public void setFieldFormat(PivotItem field, CellFormat format) {
        fieldFormats.put(field, format);
    }

    /**
     * The format of the field's header cell: the field's own format where one is set, else the
     * cell's.
     */
    public CellFormat getFieldFormat(int row, int col, PivotItem field) {
        CellFormat format = fieldFormats.get(field);
        return format != null ? format : getFormat(row, col);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
