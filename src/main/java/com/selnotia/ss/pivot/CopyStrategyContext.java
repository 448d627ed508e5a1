package com.selnotia.ss.pivot;

/**
 * A field of a pivot table as the pivot field API hands it out: a handle on the field, which
 * CellRef.of reads back.
 */
public class CopyStrategyContext {
    private final CellRef field;

    public CopyStrategyContext(CellRef field) {
        this.field = field;
    }

    public CellRef getField() {
        return field;
    }
}
