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
    int indexOfNode(PivotObject node);

    void onCacheLoaded(PivotCache source);

    void onCacheRemoved(PivotCache source);

    void onFieldGrouped(CacheField field);

    void onFieldMoved(CacheField field);

    void onFieldAdded(CacheField field);

    void onRefresh();

    /**
     * Applies the changes that are waiting.
     */
    void flushPending() throws XlsException;
}
