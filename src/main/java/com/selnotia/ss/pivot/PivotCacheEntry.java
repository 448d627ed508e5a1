package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * An operand of the formula of a calculated field: a constant, or a field of the pivot cache.
 */
public class PivotCacheEntry {

    /**
     * The operands of a formula, in the order they appear.
     */
    public static class EntryList extends ArrayList<PivotCacheEntry> {
    }

    private final CacheField field;
    private final double constant;

    PivotCacheEntry(CacheField field) {
        this.field = field;
        this.constant = 0;
    }

    PivotCacheEntry(double constant) {
        this.field = null;
        this.constant = constant;
    }

    public boolean isConstant() {
        return field == null;
    }

    /**
     * The field the operand names, or null for a constant.
     */
    public CacheField getField() {
        return field;
    }

    public double getConstant() {
        return constant;
    }
}
