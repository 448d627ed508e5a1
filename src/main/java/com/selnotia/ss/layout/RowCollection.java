/*
 * Keeps one Row entry per column of a target range and ties them to a RowFormat range on the
 * sheet, then serialises them as a count record followed by each row. apply(range) refreshes the
 * sheet, adds the rows, sets the format's bounds to the first row of the collected visible range
 * and attaches it. When the format later changes, onChanged moves the anchor and schedules this
 * object on the book's scheduler, and run() then recalculates the rows under the sheet lock.
 * finish() or clearing the format drops every row. Session exposes size and apply to callers
 * through the same sheet lock.
 */
package com.selnotia.ss.layout;

import com.selnotia.ss.CellHit;
import com.selnotia.ss.CellSpan;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Criteria;
import com.selnotia.ss.RefFormat;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.RowSet;
import com.selnotia.ss.SheetContext;
import com.selnotia.ss.SheetElement;
import com.selnotia.ss.SheetRange;
import com.selnotia.ss.filter.FilterState;
import com.selnotia.util.BaseHandle;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyUtil;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableObject;
import com.selnotia.util.Scheduler;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextBuffer;

/**
 * entries kept for each column of a sheet range, written as record 157
 */
public class RowCollection extends MutableObject implements Runnable {
    /**
     * Scratch objects shared by several methods: collectRanges fills rowCache, whose first entry
     * is used as the visible range, and rowBuffer holds bounds while they are adjusted.
     */
    private final transient RowSet rowCache = new RowSet();
    private final transient CellRange3 rowBuffer = new CellRange3();
    /**
     * These transient caches are set to null by copyFrom, so a copy rebuilds them lazily
     * (getBreaks creates breaks on first use).
     */
    private transient IntervalBase breakTable;
    private transient FilterState firstRow;
    private transient SortedIntList breaks;
    private transient CellHit startFilter;
    private transient CellHit endFilter;
    /**
     * recalcPending marks that a recalc is owed; scheduled stops a second scheduling while one run
     * is queued, and run() clears it in its finally block.
     */
    private transient boolean recalcPending;
    private transient boolean scheduled;
    /**
     * Cached result of saveState, valid while dirty is false.
     */
    private final CellRange3 savedRows = new CellRange3();
    private final RowFormat format;
    private final Row.RowList rowTable = new Row.RowList();
    private boolean paused = false;
    private boolean autoHeight = true;
    private boolean manual = false;
    private CellRange3 pageRange;
    /**
     * Starts true so the first saveState asks the sheet for bounds instead of using the empty
     * cache.
     */
    private boolean dirty = true;
    /**
     * Row that saveState and recalc position entries from; set by apply and by
     * RowFormat.onChanged.
     */
    private int anchorRow;
    private final transient SheetContext sheet;
    private transient Session session;

    /**
     * Sheet range owned by the collection: a change re-anchors and queues a recalc, and clearing
     * it removes all rows.
     */
    public class RowFormat extends SheetRange {
        @Override
        public SheetElement resolve(CopyInfo format) {
            // A local copy keeps this range; otherwise the range is taken from the row collection
            // of the copy context's component sheet.
            if (format.isLocal()) {
                return this;
            }
            return ((CopyContext)format).getComponentSheet().getRowCollection().format;
        }

        @Override
        protected void onChanged() {
            // The anchor is updated before markDirty so the scheduled recalc positions rows from
            // the new first row.
            anchorRow = getFirstRow();
            markDirty();
        }

        @Override
        protected void onCleared() {
            try {
                // Passing false skips format.detach, so the rows are dropped without detaching
                // this range from the sheet.
                finishAll(false);
            } catch (SheetException exception) {
            }
        }

        @Override
        public boolean accepts(short flag) {
            // Accepted only when the base class accepts the flag and bit 0x4 is set in it.
            return ((super.accepts(flag)) && ((flag & 0x4) != 0));
        }

        RowFormat() {
            // Built with zero bounds; updateBreaks sets the real bounds later. It reads the outer
            // sheet field, so both constructors assign sheet before creating it.
            super(RowCollection.this.sheet, 0, 0, 0, 0, RowCollection.this.endFilter, 124);
        }
    }

    /**
     * Cursor view whose calls run while the sheet is locked.
     */
    protected class Session extends BaseHandle implements Cursor {
        public final void lockSheet() {
            RowCollection.this.sheet.lock();
        }

        public final void unlockSheet() {
            RowCollection.this.sheet.unlock();
        }

        public int size() {
            lockSheet();
            int i = RowCollection.this.rowCount();
            unlockSheet();
            return i;
        }

        public void apply() throws SheetException {
            lockSheet();
            try {
                // The finally block releases the lock even when finish throws.
                RowCollection.this.finish();
            } finally {
                unlockSheet();
            }
        }
    }

    protected RowCollection(RowCollection owner, CopyInfo format) {
        super(owner, format);
        // The sheet is copied through CopyUtil before the format is built, because RowFormat's
        // constructor reads it.
        sheet = (SheetContext)CopyUtil.copyShared((SharedConst)owner.sheet, format);
        this.format = new RowFormat();
    }

    public RowCollection(SheetContext sheet) {
        this.sheet = sheet;
        format = new RowFormat();
    }

    @Override
    public Mutable createCopy(CopyInfo format) {
        return new RowCollection(this, format);
    }

    @Override
    public void copyFrom(Const format, CopyInfo eof) {
        // Persistent state is copied from the source; transient caches are then cleared so they
        // are rebuilt for this copy.
        RowCollection rows = (RowCollection)format;
        savedRows.set(rows.savedRows);
        this.format.copy(rows.format, eof);
        this.rowTable.copy(rows.rowTable, eof);
        paused = rows.paused;
        autoHeight = rows.autoHeight;
        manual = rows.manual;
        pageRange = (CellRange3)CopyUtil.copy(rows.pageRange, eof);
        dirty = rows.dirty;
        anchorRow = rows.anchorRow;
        super.copyFrom(format, eof);
        firstRow = null;
        breakTable = null;
        breaks = null;
        endFilter = (startFilter = null);
    }

    protected final SheetContext getSheet() {
        return sheet;
    }

    public int rowCount() {
        return rowTable.size();
    }

    public final Row getRow(int index) {
        return rowTable.get(index);
    }

    protected int indexOfRow(Row row) {
        return rowTable.indexOf(row);
    }

    /**
     * Reuses the shared breaks list after reset. Each non-empty row except the one at index
     * current has its range placed in rowBuffer, its criteria evaluated against the sheet, and the
     * result included. A row whose evaluation throws is skipped.
     */
    protected SortedIntList collectBreaks(int current) {
        SortedIntList breaks = getBreaks();
        breaks.reset();
        int count = rowCount();
        for (int i = 0; i < count; i++) {
            if (i != current) {
                Row row = getRow(i);
                if (!row.isEmpty()) {
                    try {
                        row.fillRange(rowBuffer);
                        breaks.setSource(sheet, rowBuffer.toString());
                        breaks.include(breaks.evaluate(row.getFirstCriteria().value, row.getSecondCriteria().value, row.getHeader().getIndex(), row.getJoin()));
                    } catch (SheetException exception1) {
                    }
                }
            }
        }
        return breaks;
    }

    private SortedIntList getBreaks() {
        if (breaks == null) {
            breaks = new SortedIntList();
        }
        return breaks;
    }

    /**
     * Scans from the last row backwards, so when several rows share the field index the last one
     * wins; returns null when none matches.
     */
    public CellSpan locate(Criteria.Field target) {
        CellMatch cell = null;
        for (int row = rowCount() - 1; row >= 0; row--) {
            Row r = getRow(row);
            if (r.getFieldIndex() == target.fieldIndex) {
                cell = new CellMatch(r, target);
                break;
            }
        }
        return cell;
    }

    protected void saveState(CellRange3 bounds) {
        // When dirty, the sheet fills the bounds from anchorRow and they are cached; otherwise the
        // cached bounds are copied into the argument. Either way the caller's object receives the
        // result.
        if (dirty) {
            sheet.fillBounds(bounds, anchorRow);
            savedRows.set(bounds);
            dirty = false;
        } else {
            bounds.set(savedRows);
        }
    }

    /**
     * Returns the first range the sheet collects, or null when it collects none.
     */
    public CellRange3 firstSnapshot() {
        CellRange3 vis = null;
        sheet.collectRanges(rowCache);
        if (rowCache.size() > 0) {
            vis = rowCache.get(0);
        }
        return vis;
    }

    protected void resetRows() {
        int count = rowCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                getRow(i).reset();
            }
        }
        // Set even with no rows, so the next saveState recomputes bounds.
        dirty = true;
    }

    /**
     * False when hasVisibleRows is false. pageRange is cached from the first collected range until
     * setPaused clears it. The first row of that range is excluded: for rows 4 to 10, rows 5 to 10
     * pass.
     */
    public boolean isRowInRange(int row) {
        boolean pass = false;
        if (hasVisibleRows()) {
            if (pageRange == null) {
                sheet.collectRanges(rowCache);
                if (rowCache.size() > 0) {
                    pageRange = rowCache.get(0);
                }
            }
            pass = pageRange != null && row >= pageRange.getFirstRow() + 1 && row <= pageRange.getLastRow();
        }
        return pass;
    }

    public boolean hasVisibleRows() {
        // With no rows the result is the paused flag; with rows the loop overwrites it, so the
        // result is whether some row is non-empty.
        boolean visible = paused;
        if (rowCount() > 0) {
            int count = rowCount();
            for (int i = 0; i < count; i++) {
                visible = !getRow(i).isEmpty();
                if (visible) {
                    break;
                }
            }
        }
        return visible;
    }

    public void read(RecordReader reader) throws Exception {
        // The stored index selects an existing row, so addRows must have created enough entries
        // before reading.
        int index = reader.readShort();
        Row row = getRow(index);
        row.read(reader);
    }

    public void addRows(int count) {
        // A count of zero or less adds nothing.
        for (int i = 0; i < count; i++) {
            rowTable.add((Object)new Row(this));
        }
    }

    protected void clearAll() throws SheetException {
        // Flags are cleared on each row before the table is emptied.
        applyFlag(false);
        rowTable.clear();
    }

    private void updateBreaks() {
        if (rowCount() > 0) {
            // The visible range may be replaced by the cached bounds in saveState, then collapsed
            // to its first row: rows 3 to 20, columns 1 to 5 give a format range of row 3, columns
            // 1 to 5.
            CellRange3 bounds = firstSnapshot();
            if (bounds != null) {
                rowBuffer.set(bounds);
                saveState(rowBuffer);
                rowBuffer.setLastRow(rowBuffer.getFirstRow());
                format.setBounds(rowBuffer);
                format.attach(sheet, false);
            }
        }
    }

    private void updateRows(int anchor, int level) {
        int count = rowCount();
        for (int i = 0; i < count; i++) {
            // Entry i is placed at column level + i, so entries cover consecutive columns starting
            // at level.
            getRow(i).setPosition(anchor, level + i);
        }
    }

    private void applyFlag(boolean mark) throws SheetException {
        int count = rowCount();
        for (int i = 0; i < count; i++) {
            getRow(i).setFlag(mark);
        }
    }

    public void setPaused(boolean pause) {
        paused = pause;
        // Clearing pageRange makes isRowInRange collect the range again.
        pageRange = null;
    }

    protected void refresh() throws SheetException {
        reload(false);
    }

    public void reload(boolean rows) throws SheetException {
        sheet.collectRanges(rowCache);
        setPaused(false);
        if (rowCache.size() > 0) {
            CellRange3 visible = rowCache.get(0);
            // Unhides every row of the first collected range.
            sheet.setRowsHidden(visible.getFirstRow(), visible.getLastRow(), false);
        }
        if (rows) {
            int count = rowCount();
            for (int i = 0; i < count; i++) {
                Row row = getRow(i);
                // For each row, bit 1 of its flags is cleared and the row refreshed, followed by a
                // non-recursive reload.
                row.getFlags().set(1, false);
                row.refresh();
                reload(false);
            }
        }
    }

    public void apply(CellRange3 target) throws SheetException {
        // Order matters: refresh unhides first, checkChange reads the visible range, then rows are
        // added before updateBreaks, which does nothing without rows.
        refresh();
        checkChange(target);
        anchorRow = target.getFirstRow();
        // Columns 2 to 6 give 6 + 1 - 2 = 5 rows.
        int first = target.getFirstColumn();
        // one entry per column of the range
        addRows(target.getLastColumn() + 1 - first);
        updateBreaks();
        isAfter(target.getFirstRow(), target.getFirstColumn(), target.getFirstRow(), target.getLastColumn());
        sheet.refresh(false, false);
    }

    public void restore() {
        // Refreshes rowBuffer and the savedRows cache without touching the format range.
        CellRange3 bounds = firstSnapshot();
        if (bounds != null) {
            rowBuffer.set(bounds);
            saveState(rowBuffer);
        }
    }

    private boolean isAfter(int r1, int c1, int r2, int c2) {
        return c1 > c2;
    }

    public void finish() throws SheetException {
        finishAll(true);
    }

    protected void finishAll(boolean redraw) throws SheetException {
        // Does nothing with no rows. After clearAll the table is empty, so reload(true) only
        // unhides and unpauses, and resetRows only marks the cache dirty.
        if (rowCount() > 0) {
            clearAll();
            reload(true);
            resetRows();
            if (redraw) {
                format.detach(sheet, false);
            }
        }
    }

    protected void checkChange(CellRange3 target) throws SheetException {
        // When there is no visible range, or the target is not inside it, the target is written as
        // an absolute sheet reference and stored as built-in name 13.
        CellRange3 first = firstSnapshot();
        if (first == null || !first.containsRange(target.getFirstRow(), target.getFirstCol(), target.getLastRow(), target.getLastCol())) {
            TextBuffer text = new TextBuffer();
            RefFormat.appendSheetRange(sheet, target.getFirstRow(), target.getFirstColumn(), target.getLastRow(), target.getLastColumn(), true, true, true, true, false, text);
            sheet.setBuiltInName(13, text.toString());
        }
    }

    public void run() {
        // recalcPending is cleared only after recalc returns, so a failed recalc leaves it set;
        // scheduled is reset in every case.
        sheet.lock();
        try {
            if (recalcPending) {
                recalc();
                recalcPending = false;
            }
        } catch (SheetException exception) {
        } finally {
            scheduled = false;
            sheet.unlock();
        }
    }

    private void scheduleRun() {
        // Without a scheduler nothing is queued and recalcPending stays set until a later run.
        if (!scheduled) {
            Scheduler timer = sheet.getBook().getContext().getScheduler();
            if (timer != null) {
                synchronized (this) {
                    scheduled = true;
                }
                timer.schedule(this);
            }
        }
    }

    private void markDirty() {
        recalcPending = true;
        scheduleRun();
    }

    private void recalc() throws SheetException {
        // Each row's computed index is stored in its header. The first gap between neighbours adds
        // that many empty rows: indexes 3, 4, 7 give gap 7 - 4 - 1 = 2 at i = 2, so rows are
        // inserted at positions 2 and 3. A falling pair gives a negative gap, which ends the
        // search and inserts nothing.
        applyFlag(true);
        int previous = 0;
        int insertAt = -1;
        int gap = 0;
        int count = rowCount();
        for (int i = 0; i < count; i++) {
            Row row = getRow(i);
            int index = row.computeIndex();
            row.getHeader().setIndex(index);
            // remember the first gap between consecutive indexes
            if (i > 0 && gap == 0) {
                gap = index - previous - 1;
                if (gap > 0) {
                    insertAt = i;
                }
            }
            previous = index;
        }
        for (int i = 0; i < gap; i++) {
            Row newRow = new Row(this);
            rowTable.insert(newRow, insertAt + i);
        }
        updateRows(anchorRow, format.getFirstColumn());
        resetRows();
    }

    public void write(RecordWriter writer) throws Exception {
        // Nothing is written for an empty collection; otherwise a 157 record carries the count as
        // a short, then each row writes itself with its index.
        int count = rowCount();
        if (count > 0) {
            writer.startRecord(157);
            writer.writeShort((short)count);
            writer.endRecord();
            for (int i = 0; i < count; i++) {
                getRow(i).write(writer, i);
            }
        }
    }

    public void resetAll() {
        resetRows();
    }

    /**
     * Created on first request and reused afterwards.
     */
    public Cursor getSession() {
        if (session == null) {
            session = new Session();
        }
        return session;
    }

    public CellRange3 firstState() {
        return firstSnapshot();
    }
}
