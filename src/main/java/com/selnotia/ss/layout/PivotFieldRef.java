package com.selnotia.ss.layout;

/**
 * A reference of a selection to an item of a cache field: the field, the item, and whether the
 * item is hidden. An empty reference refers to nothing.
 */
public class PivotFieldRef {
    private final PivotFieldCache key;
    private final CacheItem index;
    private final boolean hidden;

    public PivotFieldRef(PivotFieldCache key, CacheItem index, boolean hidden) {
        this.key = key;
        this.index = index;
        this.hidden = hidden;
    }

    /**
     * The cache field referred to.
     */
    public PivotFieldCache getKey() {
        return key;
    }

    /**
     * The item referred to.
     */
    public CacheItem getIndex() {
        return index;
    }

    public boolean isEmpty() {
        return key == null;
    }

    /**
     * True when the item still stands in its field.
     */
    public boolean isValid() {
        return key != null && index != null && index.getLegacyNewIndex() >= 0
                && index.getLegacyNewIndex() < key.getCount();
    }

    public boolean isHidden() {
        return hidden;
    }
}
