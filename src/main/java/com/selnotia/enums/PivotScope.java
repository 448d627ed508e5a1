package com.selnotia.enums;

/**
 * The cells a conditional format of a pivot table applies to: the selected cells, the data
 * cells of the same data field, or the cells of the same fields. The order is that of the stored
 * codes.
 */
public enum PivotScope {
    selection, data, field
}
