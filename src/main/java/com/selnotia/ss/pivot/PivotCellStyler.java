package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellData;
import com.selnotia.util.NumberFormatCode;

/**
 * Gives the cells of a pivot table their styles: the style recorded for the cell, with the number
 * format of the value where one is given.
 */
public class PivotCellStyler {
    private final PivotTable2 table;

    PivotCellStyler(PivotTable2 table) {
        this.table = table;
    }

    /**
     * The style of the cell that shows the name of field.
     */
    public CellData getFieldStyle(int row, int col, PivotField field) {
        return table.getStyleBridge().getStyle(row, col);
    }

    /**
     * The style of the cell that shows an item of field; format, when not null, is the number
     * format of the value.
     */
    public CellData getItemStyle(int row, int col, PivotField field, NumberFormatCode format) {
        CellData style = table.getStyleBridge().getStyle(row, col);
        NumberFormatCode fieldFormat = format != null ? format : field.getNumberFormat();
        if (fieldFormat == null)
            return style;
        CellData formatted = style != null ? (CellData) style.clone(table.getWorkbook().getCopyInfo()) : new CellData();
        formatted.setNumberFormat(fieldFormat);
        return table.getWorkbook().intern(formatted);
    }
}
