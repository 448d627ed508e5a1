package com.selnotia.ss.pivot;

/**
 * A field of a pivot table or of its cache, as a formula refers to it.
 */
public interface PivotObject {

    /**
     * True once the object no longer belongs to its table or cache.
     */
    boolean isInvalidated();
}
