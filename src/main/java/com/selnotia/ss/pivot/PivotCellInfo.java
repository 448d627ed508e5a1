package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.PivotField;
import com.selnotia.ss.layout.PivotTable;
import com.selnotia.ss.layout.PivotValue;
import com.selnotia.util.CellValue;
import com.selnotia.util.MutableCharBuffer;

import java.util.ArrayList;

/**
 * What a cell of a pivot table shows: the data field, and the field and item of each row and
 * column line that lead to it. locate finds them for a cell.
 */
public class PivotCellInfo {
    private final PivotTable table;
    private final ArrayList<MutableCharBuffer> fieldNames = new ArrayList<MutableCharBuffer>();
    private final ArrayList<CellValue> fieldValues = new ArrayList<CellValue>();
    private final ArrayList<Boolean> dateFields = new ArrayList<Boolean>();
    private MutableCharBuffer dataField;
    private boolean grandTotal;

    public PivotCellInfo(PivotTable table) {
        this.table = table;
    }

    /**
     * Finds what the cell shows. A cell outside the data shows nothing; a cell of the last row
     * or column of the data is a grand total.
     */
    public void locate(int row, int col) {
        fieldNames.clear();
        fieldValues.clear();
        dateFields.clear();
        dataField = null;
        grandTotal = false;
        if (row < table.getDataRow() || col < table.getDataColumn() || !table.getRange().contains(row, col))
            return;
        grandTotal = (table.hasRowGrandTotal() && row == table.getRange().getLastRow())
                || (table.hasColumnGrandTotal() && col == table.getRange().getLastCol());
        if (table.getDataItems().getFieldCount() > 0) {
            Object name = table.getDataItems().getFieldAt(0).getName(true);
            dataField = name == null ? null : new MutableCharBuffer(name.toString());
        }
        for (int i = 0; i < table.getFieldCount(); i++) {
            PivotField field = table.getField(i);
            if (field.getArea() == null || field.isDataField())
                continue;
            Object caption = field.getValue();
            fieldNames.add(new MutableCharBuffer(caption == null ? "" : caption.toString()));
            PivotValue value = field.getValueCount() > 0 ? field.getValueAt(0) : null;
            CellValue cell = new CellValue();
            if (value != null && value.getEffectiveLabel() != null)
                cell.setText(new com.selnotia.util.TextBuffer(value.getEffectiveLabel().toString()));
            fieldValues.add(cell);
            dateFields.add(Boolean.FALSE);
        }
    }

    public MutableCharBuffer getDataField() {
        return dataField;
    }

    public int getFieldCount() {
        return fieldNames.size();
    }

    public MutableCharBuffer getFieldName(int index) {
        return fieldNames.get(index);
    }

    public CellValue getFieldValue(int index) {
        return fieldValues.get(index);
    }

    public boolean isDateField(int index) {
        return dateFields.get(index).booleanValue();
    }

    public boolean isGrandTotal() {
        return grandTotal;
    }
}
