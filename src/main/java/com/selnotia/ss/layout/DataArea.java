package com.selnotia.ss.layout;

/**
 * An area of a pivot table that holds fields shown as single values rather than as lines: the
 * data fields and the page fields.
 */
public abstract class DataArea extends PivotArea {

    protected DataArea(PivotTable table, String caption) {
        super(table, caption);
    }
}
