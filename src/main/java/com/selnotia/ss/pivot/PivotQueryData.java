/*
 * Holds a workbook, a RowSink, an optional SXQuery and a source name and key, plus a QueryState
 * with the refresh flag, column count and first-pass flag. setQuery registers the object and
 * clears the name and key, and pushHeaders checks the writer and refreshes the query. During the
 * refresh, load writes one row per callback, and flushHeaders writes headers while firstPass is
 * true, followed by the refreshing state. Only writeRows clears firstPass. compare is an equality
 * test: it returns 0 or 1, never a negative value.
 */
package com.selnotia.ss.pivot;

import com.selnotia.data.CellValue;
import com.selnotia.data.CredentialsMethod;
import com.selnotia.data.RowMetaData;
import com.selnotia.data.SXQuery;
import com.selnotia.data.ParameterKind;
import com.selnotia.spreadsheet.PivotCacheTarget;
import com.selnotia.spreadsheet.RowSink;
import com.selnotia.ss.Workbook;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyUtil;
import com.selnotia.util.ListenerRegistration;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.SharedConst;
import com.selnotia.util.XlsException;

/**
 * Connects an SXQuery to a RowSink. It registers itself as the query's row listener, and
 * pushHeaders refreshes the query so that rows come back through load and flushHeaders.
 */
public class PivotQueryData extends ContextBase implements ParameterKind, PivotCacheTarget {

    private final transient TextBuffer dataBuffer;
    private final QueryState queryState;
    /**
     * Registration handed to refreshQuery when a refresh starts.
     */
    private final ListenerRegistration rowCache;

    private transient String sourceName;
    private transient String sourceKey;
    private final Workbook sheet;

    private RowSink rowWriter;
    SXQuery query;

    /**
     * Gets a new state object, so firstPass is true again on the copy. The workbook is copied
     * through CopyUtil, and name, key and writer are filled in by copyFrom.
     */
    protected PivotQueryData(PivotQueryData source, CopyInfo context) {
        super(source, context);
        this.dataBuffer = new TextBuffer();
        this.queryState = new QueryState(this);
        this.rowCache = new ListenerRegistration(this);
        this.sheet = (Workbook)CopyUtil.copy((SharedConst)source.sheet, context);
    }

    private PivotQueryData(Workbook sheet, RowSink rowWriter, String queryName, String queryKey) {
        this.dataBuffer = new TextBuffer();
        this.queryState = new QueryState(this);
        this.rowCache = new ListenerRegistration(this);

        this.sheet = sheet;
        this.rowWriter = rowWriter;
        this.sourceName = queryName;
        this.sourceKey = queryKey;
    }

    PivotQueryData(Workbook sheet) {
        this(sheet, null, null, null);
    }

    @Override
    public Mutable createInstance(CopyInfo context) {
        return new PivotQueryData(this, context);
    }

    /**
     * The query reference is not copied, so the copy has none until setQuery and pushHeaders
     * raises AssertionError before then. The writer is resolved through the copy context.
     */
    @Override
    public void copyFrom(Const sourceObj, CopyInfo context) {
        PivotQueryData query = (PivotQueryData)sourceObj;
        sourceName = query.sourceName;
        sourceKey = query.sourceKey;
        rowCache.copy(query.rowCache, context);
        super.copyFrom(sourceObj, context);
        rowWriter = (RowSink)query.rowWriter.resolve(context);
    }

    @Override
    public int compare(Const other, CopyInfo context) {
        PivotQueryData data = (PivotQueryData)other;
        if (this == data)
            return 0;
        // Objects.equals treats two null names or keys as equal, and the query is compared by
        // reference.
        return query == data.query && java.util.Objects.equals(sourceName, data.sourceName)
            && java.util.Objects.equals(sourceKey, data.sourceKey) ? 0 : 1;
    }

    protected void setRowWriter(RowSink writer) {
        rowWriter = writer;
    }

    SXQuery getQuery() {
        return query;
    }

    /**
     * A null query throws NullPointerException at addRowListener. Clearing name and key means
     * compare then depends on the query reference alone.
     */
    void setQuery(SXQuery query) {
        this.query = query;
        query.addRowListener(this);

        sourceName = null;
        sourceKey = null;
    }

    /**
     * Requires a query and the same RowSink instance (by reference) that this object holds.
     * Anything else raises AssertionError. Rows are delivered by callback while the refresh runs.
     */
    public void pushHeaders(RowSink writer) throws NoValueException {
        if (getQuery() == null)
            throw new AssertionError();

        if (rowWriter != writer)
            throw new AssertionError();

        queryState.refreshQuery(rowCache);
    }

    public void refresh() {
        getQuery();
    }

    /**
     * Row callback during a refresh; each call writes one row to the held writer.
     */
    public void load(CredentialsMethod rows) {
        queryState.writeRows(rows, rowWriter);
    }

    public void flushHeaders() {
        queryState.writeMetaData(rowWriter);
    }

    public static PivotQueryData create(Workbook sheet, RowSink rowWriter, String queryName, String queryKey) {
        return new PivotQueryData(sheet, rowWriter, queryName, queryKey);
    }

    private static class QueryState {

        private final TextBuffer lock;
        private final PivotQueryData owner;
        private boolean refreshing;
        private int columnCount;
        private boolean firstPass;

        void refreshQuery(ListenerRegistration rowCache) throws NoValueException {
            // The flag is true only while refresh runs, so writeMetaData can report it. A failed
            // refresh is thrown on, and the flag is always reset afterwards.
            refreshing = true;
            try {
                getQuery().refresh();
            } catch (Exception ex) {
                throw new NoValueException(ex);
            } finally {
                refreshing = false;
            }
        }

        /**
         * The first call reads the row metadata, sets the headers and the column count, and clears
         * firstPass. Each column is then tested in order as string, date, number, boolean and
         * null, so a value that reports both date and number is written as a date, and a value of
         * none of these kinds writes nothing. An XlsException is printed, and the rest of that
         * row's columns are skipped.
         */
        void writeRows(CredentialsMethod rows, RowSink writer) {
            if (firstPass) {
                firstPass = false;
                writer.setHeaders(readColumns(rows.getMetaData()), null);
            }

            writer.beginRow();
            try {
                for (int i1 = 0; i1 < columnCount; ++i1) {
                    CellValue value = rows.getValue(i1);
                    // The same TextBuffer is reused for every string, so the writer receives one
                    // shared buffer each time.
                    if (value.isString())
                        writer.setText(i1, lock.setString(value.getString()));
                    else
                    if (value.isDate())
                        writer.setDate(i1, value.getNumber());
                    else
                    if (value.isNumber())
                        writer.setNumber(i1, value.getNumber());
                    else
                    if (value.isBoolean())
                        writer.setBoolean(i1, value.getBoolean());
                    else
                    if (value.isNull())
                        writer.setNull(i1);
                }
            }
            catch (XlsException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Leaves firstPass set, so a later writeRows writes the headers again. If reading the
         * metadata fails, an empty header array is written and the column count keeps its old
         * value.
         */
        void writeMetaData(RowSink writer) {
            if (firstPass) {
                TextBuffer columns[];
                try {
                    columns = readColumns(getQuery().getMetaData());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    columns = new TextBuffer[0];
                }
                writer.setHeaders(columns, null);
            }
            writer.setRefreshing(isRefreshing());
        }

        private SXQuery getQuery() {
            return owner.getQuery();
        }

        private boolean isRefreshing() {
            boolean flag = false;
            try {
                flag = refreshing;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return flag;
        }

        /**
         * Also sets columnCount, which bounds the loop in writeRows; for example, 3 columns give 3
         * new buffers.
         */
        private TextBuffer[] readColumns(RowMetaData metaData) {
            columnCount = metaData.getColumnCount();
            TextBuffer columns[] = new TextBuffer[columnCount];
            for (int i1 = 0; i1 < columnCount; ++i1) {
                columns[i1] = new TextBuffer(metaData.getColumnName(i1));
            }

            return columns;
        }

        QueryState(PivotQueryData owner) {
            lock = new TextBuffer();
            firstPass = true;
            this.owner = owner;
        }
    }

}
