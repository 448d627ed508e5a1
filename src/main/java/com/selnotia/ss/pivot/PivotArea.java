package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;

/**
 * A pivot area (the pivotArea element): the part of a pivot table that a format, a calculated
 * item or a sort applies to, given by its type, the field and position it starts from, the flags
 * that narrow it and references to fields and their items.
 */
public interface PivotArea {

    /**
     * 0 none, 1 normal, 2 data, 3 all, 4 origin, 5 button, 6 top end, 7 top start.
     */
    int getType();

    void setType(int type);

    int getField();

    void setField(int field);

    /**
     * 0 none, 1 row, 2 column, 4 page, 8 values.
     */
    int getAxis();

    void setAxis(int axis);

    int getFieldPosition();

    void setFieldPosition(int position);

    int getOffset();

    void setOffset(int offset);

    /**
     * The cells of the area relative to the table, when it is given as a range.
     */
    void setRange(CellRange2 range);

    CellRange2 getRange();

    default void setOffset(CellRange2 range) {
        setRange(range);
    }

    default void setOffset(com.selnotia.ss.CellRange range) {
        CellRange2 cells = new CellRange2();
        cells.set(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
        setRange(cells);
    }

    boolean isDataOnly();

    void setDataOnly(boolean dataOnly);

    boolean isLabelOnly();

    void setLabelOnly(boolean labelOnly);

    boolean isGrandRow();

    void setGrandRow(boolean grandRow);

    boolean isGrandCol();

    void setGrandCol(boolean grandCol);

    boolean isCacheIndex();

    void setCacheIndex(boolean cacheIndex);

    boolean isOutline();

    void setOutline(boolean outline);

    /**
     * True when collapsed levels count as subtotals.
     */
    boolean isCollapsed();

    void setCollapsed(boolean collapsed);

    boolean isAxisFlag();

    void setAxisFlag(boolean axisFlag);

    int getLevel();

    void setLevel(int level);

    void setDrilled(boolean drilled);

    void setHidden(boolean hidden);

    void setHeaderFlag(boolean headerFlag);

    void setAllowFilter(boolean allowFilter);

    void setNoPivot(boolean noPivot);

    void setAxisIndex(int axisIndex);

    void setRowIndex(int rowIndex);

    int getReferenceCount();

    PivotAreaReference getReference(int index);

    /**
     * Appends a reference to the field at fieldIndex (-2 the data fields); selected tells whether
     * the items it lists are selected.
     */
    PivotAreaReference addReference(int fieldIndex, boolean selected);

    default PivotAreaReference createReference(int fieldIndex, boolean selected) {
        return addReference(fieldIndex, selected);
    }
}
