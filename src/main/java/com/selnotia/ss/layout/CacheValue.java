package com.selnotia.ss.layout;

/**
 * The value of one field in one record of a pivot cache: the index of the field item it takes.
 */
public class CacheValue {
    private final int itemIndex;

    public CacheValue(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    /**
     * The index of the item in the field cache.
     */
    public int getLegacyNewIndex() {
        return itemIndex;
    }
}
