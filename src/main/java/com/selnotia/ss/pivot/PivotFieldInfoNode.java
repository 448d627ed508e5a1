package com.selnotia.ss.pivot;

/**
 * A data field of a pivot table as a lookup of pivot data names it.
 */
public interface PivotFieldInfoNode {
}
