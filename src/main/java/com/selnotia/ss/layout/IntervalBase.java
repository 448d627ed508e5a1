package com.selnotia.ss.layout;

import com.selnotia.ss.BiffException;
import com.selnotia.util.SheetException;

/**
 * Base of the lists of row indexes that the filters of a row collection produce. The range to
 * filter is set with the sheet it lies on, the criteria of a filter column are evaluated, and
 * include applies them: read checks the criteria, and merge takes in the indexes of the rows they
 * match.
 */
public abstract class IntervalBase {

    private FilterSource source;
    private String range;

    /**
     * Checks the criteria before the rows they match are merged.
     */
    protected abstract void read(Record record) throws BiffException;

    /**
     * Takes in the first length entries of rows, which are ascending row indexes.
     */
    public abstract void merge(int length, int[] rows) throws SheetException;

    /**
     * Makes the range, as the text of a reference on the sheet, the range to filter.
     */
    public void setSource(FilterSource sheet, String range) {
        this.source = sheet;
        this.range = range;
    }

    /**
     * The criteria of a filter column: the values of its two conditions, its column, and whether
     * both conditions must hold.
     */
    public Record evaluate(Object first, Object second, int column, boolean join) {
        return new Record(first, second, column, join);
    }

    /**
     * Checks the criteria and filters the range by them; the rows that pass are merged in.
     */
    public void include(Record criteria) throws SheetException {
        try {
            read(criteria);
        } catch (BiffException e) {
            throw new SheetException(e);
        }
        if (source != null)
            source.filter(range, criteria, this);
    }
}
