package com.selnotia.ss.layout;

import java.util.ArrayList;

/**
 * The cache of one source field of a pivot table: its distinct items, and the value of the field
 * in each record, as the index of an item.
 */
public class PivotFieldCache {
    private final int index;
    private final ArrayList<CacheItem> items = new ArrayList<CacheItem>();
    private final ArrayList<CacheValue> values = new ArrayList<CacheValue>();

    public PivotFieldCache(int index) {
        this.index = index;
    }

    /**
     * The index of the field in the cache, which is also its place in a record.
     */
    public int getLegacyNewIndex() {
        return index;
    }

    /**
     * The number of distinct items.
     */
    public int getCount() {
        return items.size();
    }

    public CacheItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Adds an item; it takes the next index.
     */
    public void addItem(CacheItem item) {
        item.setLegacyNewIndex(items.size());
        items.add(item);
    }

    public int getRecordCount() {
        return values.size();
    }

    /**
     * The value of the field in the record.
     */
    public CacheValue getValue(int record) {
        return values.get(record);
    }

    /**
     * Appends the value of the next record.
     */
    public void addValue(CacheValue value) {
        values.add(value);
    }
}
