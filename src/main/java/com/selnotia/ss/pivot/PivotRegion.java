package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.Value;
import com.selnotia.util.XlsException;

/**
 * A region of a pivot table: the row or column axis, the page area or the data area.
 */
public interface PivotRegion {

    /**
     * 1 row, 2 column, 3 page, 4 data.
     */
    int getType();

    int indexOf(ArRecord field);

    /**
     * Moves field from the region oldRegion (or from none) to position in this region.
     */
    void insertField(PivotRegion oldRegion, ArRecord field, int position) throws XlsException;

    void detachField(ArRecord field) throws XlsException;

    /**
     * True when the region lets item of field through its filter.
     */
    boolean accepts(ArRecord field, FilterItem item);

    /**
     * Applies a value typed into a cell of the region; true when the region took it.
     */
    boolean setValue(int row, int col, Value value) throws XlsException;
}
