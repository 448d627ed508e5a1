package com.selnotia.pool;

/**
 * An entry that a record factory creates for a comment shape and a cell range.
 */
public interface PivotFieldWriter {
}
