/*
 * Collects a pivot table's pending data-source settings and then applies them to a table. A new
 * instance starts in range mode with no source; setQuery, setRange, setSourceRef and setFormula
 * record a query or a compiled reference and switch the mode, bracketing each change with lock and
 * unlock, which clear the host sheet's calculation and sheet caches. syncFrom reads a table's
 * current mode and source into the controller and keeps them as a baseline. applyMode then
 * attaches a fresh cache on first use, or clones the table with a new source only when the
 * recorded source differs from that baseline, and returns the table to keep using.
 */
package com.selnotia.ss.pivot;

import com.selnotia.Sheet;
import com.selnotia.data.SXQuery;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.spreadsheet.Value;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.MutableArray;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

public class QueryController implements DataSource {
    private final SheetImpl host;
    /**
     * Baseline captured by syncFrom; applyMode compares sourceRef and query against savedRef and
     * querySource by identity to decide whether a clone is needed.
     */
    private SheetRef savedRef;
    private SourceType mode;
    /**
     * True until syncFrom runs; while true, applyMode attaches a new cache to the table instead of
     * cloning it.
     */
    private boolean initial;
    private PivotTable2 currentSeries;
    private SheetRef sourceRef;
    private SXQuery querySource;
    private SXQuery query;
    private Value result;
    private PivotTable2 firstItem;
    /**
     * Pivot tables reported by the workbook's pivot cache when the controller is built; field mode
     * needs at least one.
     */
    private MutableArray items;
    /**
     * The bounds passed at construction, or null; getFilterRange uses them as the fallback range
     * source.
     */
    private final Bounds filter;

    protected QueryController(SheetImpl host, Bounds filter) {
        this.host = host;
        this.mode = SourceType.RANGE;
        this.initial = true;
        this.currentSeries = null;
        this.sourceRef = null;
        this.query = null;
        this.items = new MutableArray(PivotTable2.class);
        // The first table found, if any, becomes firstItem, the table whose cache field mode
        // shares.
        getBook().getPivotCache().updateSheets(this.items);
        if (this.items.size() > 0) {
            this.firstItem = (PivotTable2)this.items.get(0);
        }
        this.filter = filter != null ? new Bounds(filter) : null;
    }

    public void lock() {
        this.host.clearCalcCache();
    }

    public void unlock() {
        this.host.clearSheetCache();
    }

    private SheetImpl getHost() {
        return this.host;
    }

    private Workbook getBook() {
        return this.host.getBook();
    }

    private RecalcEngine getManager() {
        return getBook().calcEngine();
    }

    /**
     * Packs the four coordinates into a CellRange2 in the order received; getFilterRange passes
     * first row, first column, last row, last column. With no owner the range is compiled without
     * a sheet, otherwise as a reference qualified by that sheet and this workbook.
     */
    private DrawObject resolveRange(Sheet owner, int i1, int i2, int i3, int i4) {
        CellRange2 range = new CellRange2(i1, i2, i3, i4);
        DrawObject result;
        if (owner == null) {
            result = getManager().compileRange(range);
        } else {
            result = getManager().compileRangeRef((SheetImpl)owner, getBook(), range);
        }
        return result;
    }

    /**
     * Gives null when there is no filter, when an unbounded filter is still unbounded after the
     * host sheet expands it, or when a bounded filter covers only blank cells; otherwise the
     * filter compiled against the host sheet.
     */
    public DrawObject getFilterRange() {
        if (this.filter != null) {
            if (this.filter.isUnbounded()) {
                CellRange2 realRef = new CellRange2(this.filter);
                getHost().expandRange(realRef, 0);
                if (!realRef.isUnbounded()) {
                    return resolveRange(getHost(), realRef.getFirstRow(), realRef.getFirstCol(), realRef.getLastRow(), realRef.getLastCol());
                }
            } else if (!getHost().isRangeBlank(new CellRange2(this.filter))) {
                return resolveRange(getHost(), this.filter.getFirstRow(), this.filter.getFirstCol(), this.filter.getLastRow(), this.filter.getLastCol());
            }
        }
        return null;
    }

    public void setMode(SourceType mode) throws NoValueException {
        lock();
        // Field mode shares another table's cache, so it is refused while the workbook holds no
        // pivot table to share from.
        if (mode == SourceType.FIELD && this.items.size() == 0) {
            throw new NoValueException("InvalidState");
        }
        this.mode = mode;
        unlock();
    }

    public void setQuery(SXQuery data) throws NoValueException {
        lock();
        try {
            // The mode switches before the query is stored; if setMode throws, the previous query
            // stays.
            setMode(SourceType.QUERY);
            this.query = data;
        } finally {
            unlock();
        }
    }

    public void setRange(Sheet owner, int i1, int i2, int i3, int i4) throws XlsException {
        lock();
        try {
            setSourceRef(resolveRange(owner, i1, i2, i3, i4));
        } finally {
            unlock();
        }
    }

    /**
     * A null reference is refused with InvalidSourceReference; otherwise it is wrapped in a handle
     * on the host sheet and the mode becomes range, so the latest range, reference or formula call
     * wins over an earlier query.
     */
    public void setSourceRef(DrawObject data) throws XlsException {
        lock();
        try {
            if (data == null) {
                throw new NoValueException("InvalidSourceReference");
            }
            this.sourceRef = getManager().newRefHandle(getHost(), data, false, true);
            setMode(SourceType.RANGE);
        } finally {
            unlock();
        }
    }

    /**
     * Parses the text as a formula on the host sheet at cell 0,0, reusing the previous parse
     * result object, and hands the parsed formula to setSourceRef.
     */
    private void createItem(String data, FormatOptions symbols) throws XlsException {
        this.result = getHost().parseFormula(data, 0, 0, 1076887586 - 32, this.result, symbols);
        setSourceRef(this.result.formula);
    }

    public void setFormula(String data) throws XlsException {
        lock();
        try {
            createItem(data, getBook().getContext().configFor(536870912));
        } finally {
            unlock();
        }
    }

    /**
     * Only query mode is checked here; range mode with no reference falls back to the filter range
     * in applyMode.
     */
    protected void checkDataSource() throws NoValueException {
        if (this.mode == SourceType.QUERY && this.query == null) {
            throw new NoValueException("InvalidDataSource");
        }
    }

    /**
     * Gives the table the new cache, registers that cache with the workbook's pivot cache
     * collection, then refreshes so the table reads from it.
     */
    private void attachSeries(PivotTable2 series, WorkbookSheet sheet) throws XlsException {
        Workbook book = series.getWorkbook();
        series.setPivotCache(sheet);
        book.getPivotCache().addField(sheet);
        series.refresh();
    }

    /**
     * Swaps a table's data content by a round trip through a throwaway workbook: the table is
     * cloned into that workbook's first sheet, the content is set on the copy, the original is
     * marked removed, and the copy is cloned back into the original sheet, initialized, added and
     * refreshed. If any step throws, the removed mark is undone; the throwaway workbook is
     * disposed either way.
     */
    private PivotTable2 cloneWithSource(PivotTable2 context, com.selnotia.spreadsheet.DataSource content) throws XlsException {
        Workbook book = context.getWorkbook();
        SheetImpl host = context.getSheet();
        Workbook source = new Workbook(book.getContext());
        // Set only once the new table is in place, so the finally block knows whether to restore
        // the original.
        boolean done = false;
        try {
            source.initDefaults();
            SheetImpl sheet = (SheetImpl)source.getSheet(0);
            PivotTable2 copy = (PivotTable2)context.clone(new CopyContext(sheet, host));
            copy.getPivotCache().setContent(content);
            context.setRemoved(true);
            PivotTable2 view = (PivotTable2)copy.clone(new CopyContext(host, sheet));
            book.getContext().releasePivot(copy);
            view.initialize();
            host.addPivotRange(view);
            view.refresh();
            done = true;
            return view;
        } finally {
            if (!done) {
                context.setRemoved(false);
            }
            source.dispose();
        }
    }

    /**
     * Callers must use the returned table, because a changed range or query after syncFrom
     * replaces the table with a clone.
     */
    protected PivotTable2 applyMode(PivotTable2 series) throws XlsException {
        Workbook book = series.getWorkbook();
        if (this.mode == SourceType.RANGE) {
            // With no source set yet the filter range is used; if that is null too, setSourceRef
            // throws.
            if (this.sourceRef == null) {
                setSourceRef(getFilterRange());
            }
            if (this.initial) {
                attachSeries(series, new WorkbookSheet(book, this.sourceRef));
            } else if (this.sourceRef != this.savedRef) {
                series = cloneWithSource(series, this.sourceRef);
            }
        } else if (this.mode == SourceType.QUERY) {
            if (this.initial) {
                // Content and sheet are linked both ways: the sheet holds the content and the
                // content writes its rows into the sheet.
                PivotQueryData content = new PivotQueryData(book);
                content.setQuery(this.query);
                WorkbookSheet sheet = new WorkbookSheet(book, this.sourceRef);
                sheet.setContent(content);
                content.setRowWriter(sheet);
                attachSeries(series, sheet);
            } else if (this.query != this.querySource) {
                PivotQueryData content2 = new PivotQueryData(book);
                content2.setQuery(this.query);
                series = cloneWithSource(series, content2);
                // The row writer is set after cloning because the cache it must write into belongs
                // to the new table.
                content2.setRowWriter(series.getPivotCache());
                series.refresh();
            }
        } else if (this.mode == SourceType.FIELD && this.firstItem != series) {
            PivotFieldCollection filter = this.firstItem.getWorkbook().getPivotCache();
            WorkbookSheet base = this.firstItem.getPivotCache();
            WorkbookSheet index = series.getWorkbook().getPivotCache().transferField(filter, base);
            series.setPivotCache(index);
            index.addOwner((WorkbookSheet.SheetListener)series);
        }
        return series;
    }

    /**
     * Reads the table's cache state into the controller and records it as the baseline, so a later
     * applyMode clones only after a new source or query is set. In query mode sourceRef keeps its
     * previous value.
     */
    protected void syncFrom(PivotTable2 series) {
        WorkbookSheet currentSheet = series.getPivotCache();
        com.selnotia.spreadsheet.DataSource type = currentSheet.getContent();
        this.mode = currentSheet.getState();
        this.initial = false;
        this.currentSeries = series;
        if (this.mode == SourceType.RANGE) {
            this.sourceRef = (SheetRef)type;
        } else if (this.mode == SourceType.QUERY) {
            this.query = ((PivotQueryData)type).getQuery();
        }
        this.savedRef = this.sourceRef;
        this.querySource = this.query;
    }
}
