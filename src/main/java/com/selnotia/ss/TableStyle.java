package com.selnotia.ss;

import com.selnotia.TableColumn;

import java.util.ArrayList;

/**
 * A table style of the style sheet, or the style of a table: its name, whether it is a pivot
 * style, its elements (a type with a differential format and a stripe size), and, for a table, its
 * style settings, position and columns.
 */
public class TableStyle {
    private String name;
    private int count;
    private boolean pivot;
    private TableStyleInfo styleInfo;
    private final CellPos position = new CellPos();
    private final ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
    private final ArrayList<Object[]> elements = new ArrayList<Object[]>();

    public TableStyle() {
    }

    /**
     * The style of the table of the given name and number.
     */
    public TableStyle(String name, TableStyleInfo styleInfo, int number) {
        this.name = name;
        this.styleInfo = styleInfo;
        position.setType(1, number);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPivot(boolean pivot) {
        this.pivot = pivot;
    }

    public void setStyleInfo(TableStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    public CellPos getPosition() {
        return position;
    }

    public TableColumn[] getColumns() {
        return columns.toArray(new TableColumn[columns.size()]);
    }

    /**
     * Sets element index: its type name, its format and its stripe size.
     */
    public void addElement(int index, String type, DifferentialFormat format, int size) {
        while (elements.size() <= index)
            elements.add(null);
        elements.set(index, new Object[] { type, format, Integer.valueOf(size) });
    }
}
