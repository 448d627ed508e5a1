package com.selnotia.ss.pivot;

/**
 * A measure group of an OLAP pivot cache (the measureGroup element).
 */
public class MeasureGroup {
    public String name;
    public String caption;
}
