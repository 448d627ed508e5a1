package com.selnotia.ss.layout;

import com.selnotia.util.CopyInfo;

/**
 * What a pivot selection refers to: a field of the table or one of its data fields.
 */
public interface PivotRef {

    /**
     * The reference that a copy of the selection takes within the copy operation.
     */
    Object getCopy(CopyInfo copyInfo);

    /**
     * True when the referred field is matched by the current selection.
     */
    boolean isMatched();
}
