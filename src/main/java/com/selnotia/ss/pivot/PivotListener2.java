package com.selnotia.ss.pivot;

import com.selnotia.util.XlsException;

/**
 * A pivot table as its cache sees it: told when the cache is loaded, removed or refreshed and
 * when its fields are grouped, moved or added.
 */
public interface PivotListener2 {

    /**
     * The index of node among the fields of the table; -1 for the data node or an unknown node.
     */
    int indexOf(PivotObject node);

    void onCellAdded(WorkbookSheet source);

    void onCellRemoved(WorkbookSheet source);

    void onRangeAdded(FieldValue field);

    void onRangeRemoved(FieldValue field);

    void onRangeChanged(FieldValue field);

    void onRefresh();

    /**
     * Applies the changes that are waiting.
     */
    void flushPending() throws XlsException;
}
