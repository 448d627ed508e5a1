package com.selnotia.ss.layout;

import com.selnotia.ss.BiffException;
import com.selnotia.util.SheetException;

/**
 * Base of the lists of row indexes that the filters of a row collection produce: read checks the
 * criteria, and merge takes in the indexes of the rows they match.
 */
public abstract class IntervalBase {

    /**
     * Checks the criteria before the rows they match are merged.
     */
    protected abstract void read(Record record) throws BiffException;

    /**
     * Takes in the first length entries of rows, which are ascending row indexes.
     */
    public abstract void merge(int length, int[] rows) throws SheetException;
}
