package com.selnotia.ss.pivot;

import com.selnotia.util.XlsException;

/**
 * A pivot table as its cache and its engine context see it: told when the cache is refreshed,
 * and asked to apply its waiting changes. The cache's other notices come through
 * WorkbookSheet.SheetListener.
 */
public interface PivotListener2 {

    /**
     * The index of node among the fields of the table; -1 for the data node or an unknown node.
     */
    int indexOf(PivotObject node);

    void onRefresh();

    /**
     * Applies the changes that are waiting.
     */
    void flushPending() throws XlsException;
}
