package com.selnotia.ss.pivot;

/**
 * The handle the pivot table API gives back for an item it created (PivotTable.createPivot): the
 * item, taken from PivotItem.getFormatCache.
 */
public class FormatCacheBase {
    private final PivotItem item;

    public FormatCacheBase(PivotItem item) {
        this.item = item;
    }

    public PivotItem getItem() {
        return item;
    }
}
