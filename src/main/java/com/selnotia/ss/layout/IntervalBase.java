package com.selnotia.ss.layout;

import com.selnotia.ss.BiffException;
import com.selnotia.ss.SheetContext;
import com.selnotia.ss.filter.FilterCriteria;
import com.selnotia.ss.filter.RangePaster;
import com.selnotia.util.CellValue;
import com.selnotia.util.SheetException;
import com.selnotia.util.XlsException;

/**
 * Base of the lists of row indexes that the filters of a row collection produce. The range to
 * filter is set from a sheet, the criteria of a filter column are evaluated over it, and include
 * applies them: read checks the criteria, and merge takes in the indexes of the rows they match.
 */
public abstract class IntervalBase {

    /**
     * The filter of the sheet that does the work: its checks are those of read, and the rows it
     * finds go to merge.
     */
    private final RangePaster paster = new RangePaster() {
        @Override
        protected void validate(FilterCriteria criteria) throws XlsException {
            try {
                read(new Record(criteria));
            } catch (BiffException e) {
                throw new XlsException(e);
            }
        }

        @Override
        public void paste(int setSize, int[] rows) throws XlsException {
            merge(setSize, rows);
        }
    };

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
    public void setSource(SheetContext sheet, String range) throws SheetException {
        try {
            paster.pasteIntoSheet(sheet.getDocumentSheet(), range);
        } catch (SheetException e) {
            throw e;
        } catch (XlsException e) {
            throw new SheetException(e);
        }
    }

    /**
     * The criteria of a filter column: its two condition values, its column, and whether both
     * conditions must hold.
     */
    public FilterCriteria evaluate(CellValue first, CellValue second, int column, boolean join) {
        return paster.prepareRange(first, second, column, join);
    }

    /**
     * Filters the range by the criteria; the rows that pass are merged in.
     */
    public void include(FilterCriteria criteria) throws SheetException {
        try {
            paster.pasteWith(criteria);
        } catch (SheetException e) {
            throw e;
        } catch (XlsException e) {
            throw new SheetException(e);
        }
    }
}
