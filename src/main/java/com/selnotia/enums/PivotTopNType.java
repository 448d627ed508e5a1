package com.selnotia.enums;

/**
 * Over which cells a top-N conditional format of a pivot table ranks: none, all, each row or
 * each column. The order is that of the stored codes.
 */
public enum PivotTopNType {
    none, all, row, column
}
