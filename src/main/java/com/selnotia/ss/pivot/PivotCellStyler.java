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
     * The style recorded for the cell.
     */
    public CellData getStyle(int row, int col) {
        return table.getStyleBridge().getStyle(row, col);
    }

    /**
     * The style recorded for the cell with format as its number format; a null format leaves the
     * style as it is.
     */
    public CellData getStyle(int row, int col, NumberFormatCode format) {
        CellData style = getStyle(row, col);
        if (format == null)
            return style;
        CellData formatted = (CellData) (style != null ? style : table.getWorkbook().getDefaultStyle()).clone(table.getWorkbook().getCopyInfo());
        formatted.setNumberFormat(format);
        return table.getWorkbook().intern(formatted);
    }

    /**
     * The style of the cell that shows the name of field.
     */
    public CellData getFieldStyle(int row, int col, PivotNodeBase field) {
        return table.getStyleBridge().getStyle(row, col);
    }

    /**
     * The style of the cell that shows an item of field; format, when not null, is the number
     * format of the value.
     */
    public CellData getItemStyle(int row, int col, ArRecord field, NumberFormatCode format) {
        CellData style = table.getStyleBridge().getStyle(row, col);
        NumberFormatCode fieldFormat = format != null ? format : field.getNumberFormat();
        if (fieldFormat == null)
            return style;
        CellData formatted = (CellData) (style != null ? style : table.getWorkbook().getDefaultStyle()).clone(table.getWorkbook().getCopyInfo());
        formatted.setNumberFormat(fieldFormat);
        return table.getWorkbook().intern(formatted);
    }

    /**
     * True when the table keeps its header layout, which leaves the labels unmerged as it leaves
     * the auto format unapplied.
     */
    public boolean isMergeDisabled() {
        return table.getPivotState().hasHeaderLayout();
    }
}
