/*
 * Holds a mutable pair of long values, a row and a column, which the SortableBase framework can
 * create, copy and test for equality through newInstance, copy and compare.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;

/**
 * Pair of long values.
 */
public class LongPair extends SortableBase implements Cloneable{
    /** Row index */
    public long row;
    /** Column index. */
    public long column;

    public LongPair() {
    }
    public Mutable newInstance(CopyInfo ctx) {
        return new LongPair();
    }
    /** returns 0 if matches, non-0 otherwise */
    public int compare(Const other) {
        LongPair src = (LongPair) other;
        // The OR of the two differences is zero only when both differences are zero. For example,
        // equal rows with columns 5 and 7 give 0|2, so the result is 1. The result is never
        // negative, so it only tests equality and does not give an order.
        return ((src.row - row) | (src.column - column)) == 0L ? 0 : 1;
    }

    public void copy(Const other, CopyInfo ctx) {
        copyFrom((LongPair) other);
    }

    /** Copies data */
    public void copyFrom(LongPair other) {
        row = other.row;
        column = other.column;
    }
    public String toString() {
        return super.toString();
    }
}
