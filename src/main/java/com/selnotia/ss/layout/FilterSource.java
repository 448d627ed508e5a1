package com.selnotia.ss.layout;

import com.selnotia.util.SheetException;

/**
 * A sheet whose ranges a list of row indexes is filtered over.
 */
public interface FilterSource {

    /**
     * Filters the range, given as the text of a reference on the sheet, by the criteria; the
     * indexes of the rows that pass are merged into target.
     */
    void filter(String range, Record criteria, IntervalBase target) throws SheetException;
}
