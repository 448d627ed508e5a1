package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.MutableBase;

/**
 * A part of a pivot selection, a rule on one field: it applies the selection to a field of a
 * table, tells whether a cell matches the selection, and whether a line of an area overlaps it.
 */
public abstract class SubSelection extends MutableBase {

    /**
     * True when the rule no longer points at a field it can use.
     */
    abstract boolean isOrphaned();

    /**
     * Marks the selection on the table; false when the rule does not apply to it.
     */
    abstract boolean apply(PivotTable table);

    /**
     * Whether the cell at the row and column positions (-1 for any) matches the rule.
     */
    abstract boolean matches(PivotTable table, int row, int col);

    abstract FieldSource getTarget();

    /**
     * True when rules of the same target can be merged into one.
     */
    protected boolean supportsMerge() {
        return false;
    }

    /**
     * True when the rule stands for a selected item; false unless a rule says so.
     */
    public boolean isSelected() {
        return false;
    }

    abstract boolean isSameAs(SubSelection other);

    /**
     * Whether the line of the area overlaps the rule.
     */
    abstract boolean overlaps(PivotFieldArea area, CellRun.CellArray run, int cellCount);

    /**
     * Turns the indices the rule was read with into the items they stand for.
     */
    abstract void resolve();
}
