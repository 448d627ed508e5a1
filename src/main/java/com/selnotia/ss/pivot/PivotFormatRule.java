package com.selnotia.ss.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

/**
 * The rule of a conditional format of a pivot table: its priority, the cells it applies to and
 * the top-N kind it uses.
 */
public class PivotFormatRule {
    public int priority;
    public PivotScope scope = PivotScope.selection;
    public PivotTopNType type = PivotTopNType.none;
}
