package com.selnotia.ss.pivot;

/**
 * A map element of an OLAP pivot cache: the dimension that a measure group uses, by index.
 */
public class MapEntry {
    public int dimension;
    public int measureGroup;
}
