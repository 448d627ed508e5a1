package com.selnotia.ss.pivot;

/**
 * A pivot table as the pivot editor hands it out: a handle on the calculation context that the
 * table was built in, which CalcContext.of reads back.
 */
public class PivotRange {
    private final CalcContext context;

    public PivotRange(CalcContext context) {
        this.context = context;
    }

    public CalcContext getContext() {
        return context;
    }
}
