package com.selnotia.ss.layout;

import com.selnotia.util.CopyInfo;

/**
 * What a pivot selection rule points at: a field of the table, or a field of the pivot cache.
 */
public interface PivotTarget {

    /**
     * The target that a copy of the rule points at within the copy operation.
     */
    Object getCopy(CopyInfo copyInfo);

    /**
     * True when the target belongs to the cache that several tables share, rather than to one
     * table.
     */
    boolean isShared();
}
