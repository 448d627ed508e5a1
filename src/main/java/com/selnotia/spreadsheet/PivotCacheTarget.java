package com.selnotia.spreadsheet;

import com.selnotia.util.XlsException;

/**
 * A source of a pivot cache that pushes the rows of a query into a row sink.
 */
public interface PivotCacheTarget extends DataSource {

    /**
     * Refreshes the query and sends the column names to sink, which must be the target of the
     * source.
     */
    void pushHeaders(RowSink sink) throws XlsException;

    /**
     * Sends the column names to the target again.
     */
    void flushHeaders();

    void refresh();
}
