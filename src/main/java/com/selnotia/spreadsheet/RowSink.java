package com.selnotia.spreadsheet;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * A target that the rows of a query are written to, one row at a time: first the names of the
 * columns, then for each row its values by column.
 */
public interface RowSink extends com.selnotia.util.SharedConst {

    /**
     * The names of the columns; formats, when not null, gives the number format of each column.
     */
    void setHeaders(TextBuffer[] names, com.selnotia.util.NumberFormatCode[] formats);

    /**
     * Starts a new row.
     */
    void beginRow();

    void setText(int column, TextBuffer text) throws XlsException;

    void setNumber(int column, double value) throws XlsException;

    void setDate(int column, double serial) throws XlsException;

    void setBoolean(int column, boolean value) throws XlsException;

    void setNull(int column) throws XlsException;

    /**
     * Tells whether the query is being refreshed while the rows arrive.
     */
    void setRefreshing(boolean refreshing);
}
