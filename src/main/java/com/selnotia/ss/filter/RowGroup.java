package com.selnotia.ss.filter;

import com.selnotia.rules.conditions.CondSet;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.spreadsheet.Selection;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetObject;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Holds one AutoFilter2 per column of a sheet's filter range. As a Runnable it rebuilds those
 * filters on a separate thread after its handler is attached.
 */
public class RowGroup extends ContextBase implements Runnable, com.selnotia.util.SharedItem {
    /**
     * Scratch set that receives the filter range from the sheet
     */
    private final transient RangeSet selection = new RangeSet();

    /**
     * Scratch range used while working on the filter range
     */
    private final transient CellRange2 clipboard = new CellRange2();

    /** 
     * Cached paster used when no value filter is requested.
     */
    private transient RangePaster pasteHelper;

    /** 
     * Cached value filter paster.
     */
    private transient ValueFilter pastable;

    /** 
     * Cached list of indices used to combine the filter results.
     */
    private transient SortedIndexList selectionCache;
    
    private transient DrawObject firstRange;
    
    private transient DrawObject secondRange;
    
    /**
     * Set by scheduleRun. Cleared by run only when rebuildRows succeeds, so a failed rebuild
     * leaves it set.
     */
    private transient boolean pendingRun;
    
    /**
     * Stops startWorker from starting another thread while one is marked as running. Cleared at
     * the end of run.
     */
    private transient boolean running;

    /**
     * The original range of the filter
     */
    private final CellRange2 savedRange = new CellRange2();

    /** 
     * The sheet object attached for this group
     */
    private final RowSelectionHandler handler;

    /**
     * The collection of AutoFilter2s in this group
     */
    private final AutoFilter2.AutoFilterArray rows = new AutoFilter2.AutoFilterArray();

    /**
     * Filtering state reported when no filter row is in use
     */
    private boolean hidden = false;

    private boolean visible = true;

    private boolean flag = false;

    /**
     * Cached filter range used by isRowInRange
     */
    private CellRange2 cachedRange;

    /**
     * True if the saved range must be taken from the sheet again
     */
    private boolean dirty = true;

    /**
     * The first row in the group
     */
    private int startRow;

    /**
     * The sheet that owns this RowGroup
     */
    private final transient SheetImpl sheetRef;

    /**
     * The user-visible view of this RowGroup (or AutoFilter)
     */
    private transient com.selnotia.AutoFilter view;

    /**
     * Adds one filter per column of the given range, each on its column. For example, columns 2 to
     * 5 add four filters.
     */
    public final class RowInserter {
        public void insertRows(CellRange2 range) {
            int rowsNeeded = 1 + range.getLastCol() - range.getFirstCol();
            addRows(rowsNeeded);
            setRowRange(range.getFirstRow(), range.getFirstCol(), range.getFirstRow(), range.getLastCol());
        }

        private RowInserter() {
        }
    }

    /**
     * Sheet object that anchors the group on the sheet. Attaching schedules a rebuild; detaching
     * refreshes the rows.
     */
    public class RowSelectionHandler extends SheetObject {
        RowSelectionHandler() {
            // Reads sheetRef from the enclosing group, so both constructors assign sheetRef before
            // creating the handler.
            super(sheetRef, 0, 0, 0, 0, Selection.FILTER_ROWS_KIND, 124);
        }

        @Override
        public Selection withBounds(CopyInfo q) {
            return ((CopyContext) q).getGroup().handler;
        }

        @Override
        protected void onAttached() {
            // startRow must be set before scheduleRun, because rebuildRows renumbers the filters
            // from it.
            startRow = getFirstRow();
            scheduleRun();
        }

        @Override
        protected void onDetached() {
            try {
                // Passes false so that a detach already in progress does not detach the handler a
                // second time. Errors during detach are dropped.
                refreshRowsFull(false);
            } catch (XlsException ex) {
            }
        }

        @Override
        public boolean setStyle(short n) {
            // Reports a flag only when the base class has it and it includes bit 0x4.
            return super.setStyle(n) && ((n & 0x4) != 0);
        }
    }

    /**
     * Clone constructor
     *
     * @param   src   The source RowGroup
     * @param   q : a CopyContext
     */
    protected RowGroup(RowGroup src, CopyInfo q) {
        super(src, q);
        // The sheet is copied through the same context, so the copy refers to the copied sheet
        // rather than the source's.
        sheetRef = (SheetImpl) DeepCopy.deepCopy((SharedConst) src.sheetRef, q);
        handler = new RowSelectionHandler();
    }

    /** 
	 * Create a new RowGroup
	 *
	 * @param	root	The owning sheet
	 */
    public RowGroup(SheetImpl root) {
        sheetRef = root;
        handler = new RowSelectionHandler();
    }

    /** 
     * Create a copy for the given CopyContext
     */
    @Override
    public Mutable copy(CopyInfo q) {
        return new RowGroup(this, q);
    }

    /**
     * Copy the group from the given source Shareable
     */
    @Override
    public void copyFrom(Const c, CopyInfo q) {
        RowGroup src = (RowGroup) c;

        savedRange.assign(src.savedRange);
        handler.copy(src.handler, q);
        rows.copy(src.rows, q);
        hidden = src.hidden;
        visible = src.visible;
        flag = src.flag;
        // The cached range is copied rather than shared with the source.
        cachedRange = (CellRange2) DeepCopy.copyMutable(src.cachedRange, q);
        dirty = src.dirty;
        startRow = src.startRow;

        super.copyFrom(c, q);
        // Transient caches are dropped after super.copyFrom. The copy rebuilds them on first use
        // instead of sharing the source's.
        pastable = null;
        pasteHelper = null;
        selectionCache = null;
        firstRange = null;
        secondRange = null;
    }

    public final SheetImpl getSheet() {
        return sheetRef;
    }

    /**
     * Both pasters are cached and reused. The value filter's preserve flag is set again on every
     * call, and the plain paster is built with copyFormats set.
     */
    protected RangePaster selectPaster(boolean value, boolean hasHeader) {
        if (value) {
            if (pastable == null) {
                pastable = new ValueFilter();
            }

            pastable.setPreserve(hasHeader);

            return pastable;
        }

        if (pasteHelper == null) {
            pasteHelper = new RangePaster(true);
        }

        return pasteHelper;
    }

    /**
     * Refresh the sheet and, if the current range is not empty, apply every
     * filter of the group to it
     *
     * @throw   XlsException If an internal or formatting error occurs
     */
    protected void refreshRows()
        throws XlsException {

        refreshSheet(false);

        CellRange2 range = getCurrentRange();

        if (range != null && !range.isEmpty()) {
            for (int i = 0; i < getRowCount(); i++) {
                getRow(i).applyToSheet();
            }
        }
    }

    /** 
	 * Get the number of filters in the group
	 * @return	The number of conditions in the group; zero means no conditions
	 */
    public int getRowCount() {
        return rows.size();
    }

    /** 
	 * Get the filter at the specified row (zero-based)
	 *
	 * @param  num  The row number to be accessed; this one zero-based
	 * @return The filter at the specified row
	 */
    public final AutoFilter2 getRow(int num) {
        return rows.getFilterAt(num);
    }

    /** 
	 * Get the specified filter's index in the group
	 *
	 * @return  The index of the specified filter or -1 if it is not there
	 */
    protected int indexOfRow(AutoFilter2 aRow) {
        return rows.indexOf(aRow);
    }

    /**
	 * Combine the results of all non-empty filters except the given one.
	 * Filters that fail are skipped.
	 *
     * @param  overwriteIndex  The index of filters being ignored
	 * @return The combined list of indices
	 */
    protected SortedIndexList buildPasteRanges(int overwriteIndex) {
        // Clearing first makes the first non-empty filter the base and every later one an
        // intersection. A filter whose paste throws adds nothing, and if no filter contributes,
        // the list stays empty. Passing -1 as overwriteIndex skips none.
        int aRowCount;
        AutoFilter2 filter;

        SortedIndexList filterClause = ensureIndexList();
        filterClause.clear();
        aRowCount = getRowCount();

        for (int i = 0; i < aRowCount; ++i) {
            if (i == overwriteIndex) {
                continue;
            }

            filter = getRow(i);

            if (filter.isEmptyFilter()) {
                continue;
            }

            try {
                filter.writeSpan(clipboard);
                filterClause.pasteIntoSheet(sheetRef, clipboard.toString());
                filterClause.pasteWith(filterClause.prepareRange(filter.getFirstCondition().secondValue,
                        filter.getSecondCondition().secondValue,
                        filter.getRange().getTop10Count(),
                        filter.isEnabled()));
            } catch (XlsException ex) {
            }
        }

        return filterClause;
    }

    /**
     * Get the cached index list, creating it on first use.
     */
    private SortedIndexList ensureIndexList() {
        if (selectionCache == null) {
            selectionCache = new SortedIndexList();
        }

        return selectionCache;
    }

    /**
	 * Get the saved range of this filter
	 * @return	The range that this filter operates on
	 */
    public CellRange2 getSavedRange() {
        return savedRange;
    }

    /**
     * Sets the range of the filter as a file gives it, which getSavedRange and captureRange then
     * return without looking at the sheet again.
     */
    public void setRange(CellRange2 range) {
        savedRange.assign(range);
        dirty = false;
    }

    /**
     * Expand the given range on the sheet and save it when the saved range is
     * out of date; otherwise fill the given range with the saved one.
     */
    public void captureRange(CellRange2 range) {
        // Only the first call after resetRowState expands from startRow and stores the result.
        // Later calls copy the stored range back out.
        if (dirty) {
            sheetRef.expandRange(range, startRow);
            savedRange.assign(range);
            dirty = false;
        } else {
            range.assign(savedRange);
        }
    }

    /**
     * Returns null when the sheet reports no filter range. The sheet cache is cleared even if
     * loading throws.
     */
    public CellRange2 getCurrentRange() {
        CellRange2 range = null;

        try {
            sheetRef.clearCalcCache();
            sheetRef.loadPageSetup(selection);
        } finally {
            sheetRef.clearSheetCache();
        }

        if (selection.size() > 0) {
            range = selection.getRangeAt(0);
        }

        return range;
    }

    /**
	 * Reset the state of each filter after changing the range of the autofilter
	 */
    protected void resetRowState() {
        int aRowCount = getRowCount();

        if (aRowCount > 0) {
            for (int i = 0; i < aRowCount; ++i) {
                getRow(i).invalidate();
            }
        }

        // Forces the next captureRange to expand the range on the sheet again.
        dirty = true;
    }

    /**
	 * Verify whether the row is inside the range, below its first row
	 * @param   aValue The value to check
	 * @return  true if filtering is active and the row is in the range, false otherwise
	 */
    public boolean isRowInRange(int aValue) {
        // The first row of the range is excluded. For a range over rows 4 to 10, only rows 5 to 10
        // count. The range is loaded once and kept until setHidden.
        boolean result = false;

        if (hasPendingRows()) {
            if (cachedRange == null) {
                sheetRef.loadPageSetup(selection);

                if (selection.size() > 0) {
                    cachedRange = selection.getRangeAt(0);
                }
            }

            result = (cachedRange != null) && (aValue >= (cachedRange.getFirstRow() + 1)) && (aValue <= cachedRange.getLastRow());
        }

        return result;
    }

    /**
     * Determine whether any row conditions are active
     */
    public boolean hasPendingRows() {
        // With no filters the result is hidden. Otherwise hidden is ignored, and the result is
        // true if any filter is non-empty.
        boolean filtered = hidden;

        if (getRowCount() > 0) {
            int size = getRowCount();

            for (int i = 0; i < size; ++i) {
                filtered = !getRow(i).isEmptyFilter();

                if (filtered) {
                    break;
                }
            }
        }

        return filtered;
    }

    /**
     * Read a record into the filter row it belongs to
     */
    public void readFrom(RecordReader source)
        throws Exception {
        // The record's row number picks the filter, so that filter must already exist.
        getRow(source.readShort()).readFrom(source);
    }

    /** 
	* Append new filters to the group
	*
	* @param	  toAdd	The number of filters to add
	*/
    public void addRows(int toAdd) {
        for (int i = 0; i < toAdd; i++) {
            rows.add((Object) new AutoFilter2(this));
        }
    }

    /** 
	* Detach all filters and remove them from the group
	*/
    protected void clearRows()
        throws XlsException {
        setRowsFlag(false);
        rows.clear();
    }

    private void copyGroupToSheet() {
        int aRowCount = getRowCount();

        if (aRowCount > 0) {
            CellRange2 range = getCurrentRange();

            if (range != null) {
                clipboard.assign(range);
                captureRange(clipboard);
                // The handler spans only the first row of the filter range.
                clipboard.setLastRow(clipboard.getFirstRow());
                handler.replaceWith(clipboard);
                handler.attachSheet(sheetRef, false);
            }
        }
    }

    private void updateRowIndices(int start, int max) {
        int len = getRowCount();

        for (int i = 0; i < len; i++) {
            // Filter i is given position max + i, so the filters get consecutive positions.
            getRow(i).initRange(start, max + i);
        }
    }

    /**
	 * Pass the given flag to the detach call of every filter in the group
	 * 
	 * @param	value	the flag passed to each filter
	 * @throw	XlsException	Thrown if an error occurs
	 */
    private void setRowsFlag(boolean value)
        throws XlsException {
        int aRowCount = getRowCount();

        for (int i = 0; i < aRowCount; ++i) {
            getRow(i).detach(value);
        }
    }

    /** 
    * Set the filtering state and drop the cached range.
    *
    * @param	aFlag	the new state
    */
    public void setHidden(boolean aFlag) {
        hidden = aFlag;
        // Dropping the cached range makes isRowInRange load it again.
        cachedRange = null;
    }

    /**
 	 * Refresh the sheet without reapplying the filters.
 	 * @throw	XlsException   If an internal or formatting error occurs.
 	 */
    protected void refreshAll()
        throws XlsException {
        refreshSheet(false);
    }

    /**
	 * Reformat the rows of the filter range. If the filters are to be
	 * reapplied, each filter has its hidden flag cleared and is reapplied.
	 * @param	rows   true if the filters are to be reapplied.
	 * @throw	XlsException   If an internal or formatting error occurs
	 */
    public void refreshSheet(boolean rows)
        throws XlsException {
        int count;
        CellRange2 range;
        AutoFilter2 filter;
        sheetRef.loadPageSetup(selection);
        // Also drops the cached range used by isRowInRange.
        setHidden(false);

        if (selection.size() > 0) {
            range = selection.getRangeAt(0);
            sheetRef.applyFormatTo(range.getFirstRow(), range.getLastRow(), false);
        }

        if (rows) {
            count = getRowCount();

            // The sheet is reformatted after each filter is reapplied, not once at the end. The
            // inner call passes false, so it does not recurse further.
            for (int i = 0; i < count; i++) {
                filter = getRow(i);
                filter.updateStyle(false);
                filter.reapply();
                refreshSheet(false);
            }
        }
    }

    /**
     * Order matters here. The range is written before startRow is read from it, the filters are
     * added before copyGroupToSheet checks their count, and the row ranges are assigned after
     * that. Filters are appended, so any existing ones remain.
     */
    public void applyRange(CellRange2 range)
        throws XlsException {
        refreshAll();
        validateRange(range);
        startRow = range.getFirstRow();

        // One filter per column. For example, columns A to D give four filters.
        int toAdd = range.getLastCol() + 1 - range.getFirstCol();
        addRows(toAdd);
        copyGroupToSheet();

        setRowRange(range.getFirstRow(), range.getFirstCol(), range.getFirstRow(), range.getLastCol());
        sheetRef.updateLayout(false, false);
    }

    public void pasteSelection() {
        CellRange2 range = getCurrentRange();

        if (range != null) {
            clipboard.assign(range);
            captureRange(clipboard);
        }
    }

    public void refresh()
        throws XlsException {
        refreshRows();
    }

    protected void refreshRowsFull(boolean owner)
        throws XlsException {
        // Does nothing when the group has no filters. owner is false when called from the
        // handler's own detach.
        if (getRowCount() > 0) {
            clearRows();
            refreshSheet(true);
            resetRowState();

            if (owner) {
                handler.detachSheet(sheetRef, false);
            }
        }
    }

    /**
     * Write the given range to the sheet as the filter range, unless the
     * current range already contains it.
     */
    public void validateRange(CellRange2 range)
        throws XlsException {
        CellRange2 old = getCurrentRange();

        // The range is written only when the current range does not already contain it.
        if ((old != null) && old.contains(range)) {
            return;
        }

        TextBuffer tb = new TextBuffer();
        CellRef.appendSheetArea(sheetRef, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), true, true, true, true, false, tb);
        sheetRef.writeRecordString(13, tb.toString());
    }

    /**
     * Runs on the thread started by startWorker, holding the book's engine context as the edits of
     * the book do. running is cleared on both the success and the failure path.
     */
    @Override
    public void run() {
        com.selnotia.util.EngineContext engine = sheetRef.workbook.getContext();
        engine.lock();
        try {
            if (pendingRun) {
                rebuildRows();

                pendingRun = false;
            }
        } catch (XlsException ex) {
            running = false;
        } finally {
            engine.unlock();
        }

        running = false;
    }

    private void startWorker() {
        // running is set before the thread starts, so run can clear it when it finishes.
        if (!running) {
            synchronized (this) {
                running = true;
            }

            Thread runner = new Thread(this);
            runner.start();
        }
    }

    private void scheduleRun() {
        // Set before the worker starts, so run finds work to do.
        pendingRun = true;
        startWorker();
    }

    /**
     * Assign the row range to all the rows in the group.
     *
     * @param	firstRow	The first row of the range
     * @param	firstColumn	The first column of the range
     * @param	lastRow	The last row of the range
     * @param	lastColumn	The last column of the range
     */
    private boolean setRowRange(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        int size = getRowCount();

        for (int i = 0; i < size; ++i) {
            // Filter i gets firstColumn + i as its first row. Always returns true.
            getRow(i).getRange().setTop10Count(firstColumn + i);
        }

        return true;
    }

    /**
     * Rebuild the set of filters from their format indices. If a gap is found
     * between two filters, empty filters are inserted to fill it.
     *
     * @throw XlsException  If an error occurs copying
     */
    private void rebuildRows()
        throws XlsException {
        // Each filter's first row is set to its format index. Only the first gap between
        // neighbouring indices is filled. For example, indices 0, 1, 4 insert two empty filters at
        // positions 2 and 3. If a pair is not ascending, keep becomes negative; the search stops
        // and nothing is inserted.
        int size, prev, count, index, keep, position;
        AutoFilter2 filter;

        setRowsFlag(true);
        prev = keep = 0;
        position = -1;
        size = getRowCount();

        for (int i = 0; i < size; ++i) {
            filter = getRow(i);
            index = filter.getFormatIndex();

            filter.getRange().setTop10Count(index);

            if ((i > 0) && (keep == 0)) {
                keep = index - prev - 1;

                if (keep > 0) {
                    position = i;
                }
            }

            prev = index;
        }

        for (int i = 0; i < keep; ++i) {
            filter = new AutoFilter2(this);
            rows.insertElement(filter, position + i);
        }

        // Renumbers every filter, including inserted ones, from the handler's first row.
        updateRowIndices(startRow, handler.getFirstRow());
        resetRowState();
    }

    public void writeRecords(RecordWriter sink)
        throws Exception {
        int aCount = getRowCount();

        // Writes record 157 with the filter count, then one record per filter with its index.
        // Nothing is written when there are no filters.
        if (aCount > 0) {
            sink.setRecordType(157);
            sink.writeShort((short) aCount);
            sink.flushBuffer();

            for (int j = 0; j < aCount; ++j) {
                getRow(j).writeRecord(sink, j);
            }
        }
    }

    public void resetRows() {
        resetRowState();
    }

    public com.selnotia.AutoFilter getView() {
        if (view == null) {
            view = new com.selnotia.AutoFilter(this);
        }

        return view;
    }

    public CondSet ruleSet;

    /**
     * The sort state of the filtered range, or null.
     */
    public com.selnotia.l.condition.CfContext sortState;

    public CellRange2 getRange() {
        return getCurrentRange();
    }

    public RowInserter newInserter() {
        return new RowInserter();
    }

    /**
     * Appends a single filter and returns it. The filter count grows by one.
     */
    public AutoFilter2 addRow() {
        AutoFilter2 row = new AutoFilter2(this);
        rows.add((Object) row);

        return row;
    }
}
