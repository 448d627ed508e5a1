package com.selnotia.ss.pivot;

/**
 * A format of a pivot table as the files store it: the area it applies to and the control that
 * holds the format and, for a conditional format, its rule.
 */
public interface PivotItem2 {

    /**
     * Makes sure the format has its control before it is read.
     */
    void load();

    PivotField2 getField();

    PivotFilterSettings getRuleHolder();
}
