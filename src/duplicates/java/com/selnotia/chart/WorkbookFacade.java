/*
 * Exposes reads and writes of workbook elements through one object. Nearly every public method
 * takes the workbook lock, resolves its target with a private lookup, calls one getter or setter,
 * and releases the lock. Each lookup delegates to the Workbook: charts by type and index, series
 * collections by one index, sheet entries and ranges by two ints, or the current sheet, sheet
 * model, window element or style sheet. Charts are reached further through their cell, element,
 * primary or secondary reference, or kind reference. Several setters check their argument with
 * Validator before locking and send rejections to failBadArgument, while setIndexKind checks
 * against the collection it has looked up.
 */
package com.selnotia.chart;

import com.selnotia.util.BadRefException;
import com.selnotia.util.CloneableBase;
import com.selnotia.util.Options;
import com.selnotia.util.TypedList;

/**
 * Facade over a Workbook. Every public reader and writer except getHelper runs its lookup and
 * access inside the workbook lock. Elements are addressed by a short type and index, by a single
 * index, or by a row and column pair.
 */
public class WorkbookFacade {
    /**
     * Stays null until the first getHelper call creates it, and that instance is then kept for
     * this facade.
     */
    private WorkbookHelper helper;
    /**
     * Set only in the constructor. Every lookup and both lock() and unlock() go through this one
     * workbook.
     */
    private Workbook workbook;

    /**
     * A non-null workbook is used as given, and the options argument is then ignored.
     */
    public WorkbookFacade(Workbook workbook, Options options) {
        // Assigning first keeps a caller-supplied workbook; the branch below replaces it only when
        // the argument was null.
        this.workbook = workbook;
        if (workbook == null) {
            // Without a given workbook a new one is created and initialised.
            this.workbook = new Workbook();
            if (options == null) {
                // A null options argument falls back to default Options.
                options = new Options();
            }
            // The initializer receives the new workbook and the options, which may be the defaults
            // created above. It is installed before the ready flag is set.
            this.workbook.setInitializer(new Initializer(this.workbook, options));
            // The ready flag changes under the same lock that all other facade methods take.
            lock();
            this.workbook.setReady(true);
            unlock();
        }
    }

    /**
     * Resolves the series collection at this index through findRow and returns its value.
     */
    public int readIntByIndex(int index) throws BadRefException {
        int result;
        // The result is stored in a local so the return happens after the lock has been released.
        lock();
        // A BadRefException from the lookup still releases the lock through finally.
        try {
            result = findRow(index).getValue();
        } finally {
            unlock();
        }
        return result;
    }

    /**
     * The record is fetched under the lock, but the caller uses it after the lock is released.
     */
    public Update getSubRecord(short elementType, int index) throws BadRefException {
        lock();
        try {
            // Returning inside try still runs finally, so unlock happens after getRecord and
            // before the caller gets the record. This reads the chart's own record, the one that
            // writeRecordAt sets.
            return findSubRecord(elementType, index).getRecord();
        } finally {
            unlock();
        }
    }

    /**
     * findCell resolves the chart at this type and index and takes its cell; the flag read here is
     * the one writeFlag sets.
     */
    public boolean readFlag(short elementType, int index) throws BadRefException {
        lock();
        try {
            return findCell(elementType, index).isFlagged();
        } finally {
            unlock();
        }
    }

    /**
     * Writes the same cell flag that readFlag returns. A failed lookup throws before anything is
     * changed.
     */
    public void writeFlag(short elementType, int index, boolean flag) throws BadRefException {
        lock();
        try {
            findCell(elementType, index).setFlagged(flag);
        } finally {
            unlock();
        }
    }

    /**
     * The offset and value are passed unchanged to the cell's setIntPair.
     */
    public void writeSubRecordIntPair(short elementType, int index, short offset, int value) throws BadRefException {
        lock();
        try {
            findCell(elementType, index).setIntPair(offset, value);
        } finally {
            unlock();
        }
    }

    /**
     * The parameter type plays the same role as elementType in the other two-key methods.
     */
    public void writeSubRecordShortPair(short type, int index, short value1, short value2) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            // Cells that are not a NumericCell are left unchanged, and no exception is raised.
            if (cellBase instanceof NumericCell) {
                ((NumericCell) cellBase).setShortPair(value1, value2);
            }
        } finally {
            unlock();
        }
    }

    /**
     * The key and value go to setAltIntPair on the chart's cell, a different setter from
     * setIntPair.
     */
    public void writeSubRecordIntB(short subRecordType, int subRecordIndex, short key, int value) throws BadRefException {
        lock();
        try {
            findCell(subRecordType, subRecordIndex).setAltIntPair(key, value);
        } finally {
            unlock();
        }
    }

    /**
     * Reads the cell's value, which writeDoubleValue sets. readIntField reads the chart's own
     * value instead.
     */
    public double readDouble(short elementType, int index) throws BadRefException {
        lock();
        try {
            return findCell(elementType, index).getValue();
        } finally {
            unlock();
        }
    }

    /**
     * Reads from the Chart itself, not its cell. writeIntAt writes this value.
     */
    public int readIntField(short elementType, int index) throws BadRefException {
        lock();
        try {
            return findSubRecord(elementType, index).getValue();
        } finally {
            unlock();
        }
    }

    /**
     * Reads the cell amount that writeAmount sets.
     */
    public double readAmount(short elementType, int index) throws BadRefException {
        lock();
        try {
            return findCell(elementType, index).getAmount();
        } finally {
            unlock();
        }
    }

    /**
     * Reads the cell's ratio; no writer in this class sets it directly.
     */
    public double readRatio(short elementType, int index) throws BadRefException {
        lock();
        try {
            return findCell(elementType, index).getRatio();
        } finally {
            unlock();
        }
    }

    /**
     * Reads the cell's kind, held in a local so the return follows the unlock.
     */
    public short readShort(short elementType, int index) throws BadRefException {
        short result;
        lock();
        try {
            result = findCell(elementType, index).getKind();
        } finally {
            unlock();
        }
        return result;
    }

    /**
     * findLinkedRecord returns the chart's Element. writeLinkedRecord writes this same record.
     */
    public Update readRecord(short elementType, int index) throws BadRefException {
        lock();
        try {
            return findLinkedRecord(elementType, index).getRecord();
        } finally {
            unlock();
        }
    }

    /**
     * The sheet is fetched from the workbook on each call, not cached.
     */
    public int getIndexCount() {
        int result;
        lock();
        Sheet javaSheet = getSheetRecord();
        result = javaSheet.getIndexCount();
        unlock();
        return result;
    }

    /**
     * Reads the size from the current sheet.
     */
    public int getSize() {
        int result;
        lock();
        Sheet javaSheet = getSheetRecord();
        result = javaSheet.getSize();
        unlock();
        return result;
    }

    /**
     * There is no indexed lookup here, so no BadRefException can arise.
     */
    public Update getRoot() {
        lock();
        Update result = workbook.getRootRecord();
        unlock();
        return result;
    }

    /**
     * Returns the plot-area update lock of the current sheet. The workbook lock is held only while
     * it is fetched.
     */
    public PlotAreaOptions.UpdateLock getMetrics() {
        // getLayout goes from the current sheet to its plot area options.
        lock();
        PlotAreaOptions.UpdateLock result = getLayout().getUpdateLock();
        unlock();
        return result;
    }

    /**
     * Reads the record of the window element, which writeCursorRecord writes. getCursorRecord
     * reads a different record, on the sheet.
     */
    public Update getCurrentRecord() {
        lock();
        Update result = getWindow().getRecord();
        unlock();
        return result;
    }

    /**
     * Read straight from the workbook without any lookup.
     */
    public short getDefaultKind() {
        lock();
        short kind = workbook.getDefaultKind();
        unlock();
        return kind;
    }

    public WorkbookHelper getHelper() {
        // Created on the first call and reused afterwards. This path does not take the workbook
        // lock.
        if (helper == null) {
            // Built over this facade's workbook, with null as the second argument.
            helper = new WorkbookHelper(workbook, null);
        }
        return helper;
    }

    /**
     * findRecordAt takes the slot of the series collection at this index. writeIndexedRecord
     * writes the same slot.
     */
    public Update getRecordAt(int index) throws BadRefException {
        lock();
        try {
            return findRecordAt(index).getRecord();
        } finally {
            unlock();
        }
    }

    /**
     * findCellRecord takes the slot of the sheet entry at row and col. writeNestedRecord writes
     * this slot's record.
     */
    public Update getCellAt(int row, int col) throws BadRefException {
        lock();
        try {
            return findCellRecord(row, col).getRecord();
        } finally {
            unlock();
        }
    }

    public String readStringAt(int row, int col) throws BadRefException {
        lock();
        try {
            // The label text is read from the same slot that writeNestedText edits through its
            // editor.
            return findCellRecord(row, col).getLabel().getText();
        } finally {
            unlock();
        }
    }

    /**
     * Reads the index held by the series collection itself.
     */
    public int readIndexAt(int index) throws BadRefException {
        lock();
        try {
            return findRow(index).getIndex();
        } finally {
            unlock();
        }
    }

    /**
     * Reads the sheet entry's own value rather than its slot. writeNestedInt sets this value.
     */
    public int readCellInt(int i, int j) throws BadRefException {
        lock();
        try {
            return findSheetRecord(i, j).getValue();
        } finally {
            unlock();
        }
    }

    /**
     * Reads the record on the sheet entry itself, which writeNestedRecordB writes, not the record
     * in its slot.
     */
    public Update getCellRecord(int i, int j) throws BadRefException {
        lock();
        try {
            return findSheetRecord(i, j).getRecord();
        } finally {
            unlock();
        }
    }

    /**
     * isGridVisible and setOverflow also call this while they already hold the lock.
     */
    public StyleSheet getStyleSheet() {
        lock();
        StyleSheet styleSheet = workbook.getStyleSheet();
        unlock();
        return styleSheet;
    }

    /**
     * The selected series comes from the current sheet. When one exists, its chart's record is
     * returned, the record that writeAllRecords sets on every series.
     */
    public Update getSelectedRecord() {
        lock();
        Sheet javaSheet = getSheetRecord();
        ChartSeriesList seriesList = javaSheet.getSelectedSeries();
        // With no selected series, the workbook's default record is returned.
        Update result = seriesList == null ? workbook.getDefaultRecord() : seriesList.getChart().getRecord();
        unlock();
        return result;
    }

    /**
     * Public so a caller can hold the lock across several facade calls. Each of those calls locks
     * again, which needs a re-entrant workbook lock.
     */
    public void lock() {
        workbook.lock();
    }

    /**
     * Reads the sheet model's record, which writeActiveRecord writes.
     */
    public Update getActiveRecord() {
        lock();
        Update result = getRowInfo().getRecord();
        unlock();
        return result;
    }

    /**
     * Reads the sheet model's kind, which writeActiveKind sets after validation.
     */
    public short getActiveKind() {
        lock();
        SheetModel javaRowInfo = getRowInfo();
        short result = javaRowInfo.getKind();
        unlock();
        return result;
    }

    /**
     * The counterpart writer is writeSubRecord.
     */
    public Update readSubRecord(short elementType, int index) throws BadRefException {
        lock();
        try {
            Chart chart = findSubRecord(elementType, index);
            // Reads the chart's primary reference; readLinkedRecord reads the secondary one.
            return chart.getPrimaryRef().getRecord();
        } finally {
            unlock();
        }
    }

    /**
     * The counterpart writer is writeLinkedSubRecord. readRecord reads the chart's element
     * instead.
     */
    public Update readLinkedRecord(short elementType, int index) throws BadRefException {
        lock();
        try {
            Chart chart = findSubRecord(elementType, index);
            return chart.getSecondaryRef().getRecord();
        } finally {
            unlock();
        }
    }

    /**
     * Reads the flags kind from the current sheet.
     */
    public short getFlagsKind() {
        lock();
        short result = getSheetRecord().getFlagsKind();
        unlock();
        return result;
    }

    /**
     * Reads the sheet's cursor record, which writeCursor sets.
     */
    public Update getCursorRecord() {
        lock();
        Update result = getSheetRecord().getCursorRecord();
        unlock();
        return result;
    }

    /**
     * Reads the cursor index from the current sheet.
     */
    public int getCursorIndex() {
        lock();
        int result = getSheetRecord().getCursorIndex();
        unlock();
        return result;
    }

    /**
     * Reads the group index from the current sheet.
     */
    public int getGroupIndex() {
        lock();
        int result = getSheetRecord().getGroupIndex();
        unlock();
        return result;
    }

    /**
     * Reads the record of the series collection itself, which writeIndexRecord sets. getRecordAt
     * reads the collection's slot instead.
     */
    public Update getRecordFromIndex(int index) throws BadRefException {
        lock();
        Update result = findRow(index).getRecord();
        unlock();
        return result;
    }

    /**
     * Reads the collection's kind, which setIndexKind writes after checking it.
     */
    public short readShortAt(int index) throws BadRefException {
        lock();
        short result = findRow(index).getKind();
        unlock();
        return result;
    }

    /**
     * Reads the column count from the current sheet.
     */
    public int getColumnCount() {
        lock();
        int result = getSheetRecord().getColumnCount();
        unlock();
        return result;
    }

    /**
     * Reads the cell's int value, which writeCellIntB sets.
     */
    public int readSubIntK(short type, int index) throws BadRefException {
        lock();
        int result = findCell(type, index).getIntValue();
        unlock();
        return result;
    }

    /**
     * Reads the count held by the chart's cell.
     */
    public int readSubCount(short type, int index) throws BadRefException {
        lock();
        int result = findCell(type, index).getCount();
        unlock();
        return result;
    }

    /**
     * Reads the kind through the chart's kind reference, which writeCellShortB sets.
     * writeCellShort writes the chart's own kind instead.
     */
    public short readSubKind(short type, int index) throws BadRefException {
        lock();
        short result = findSubRecord(type, index).getKindRef().getKind();
        unlock();
        return result;
    }

    /**
     * Reads the length of the series collection at this index.
     */
    public int readIntFrom(int index) throws BadRefException {
        lock();
        int result = findRow(index).getLength();
        unlock();
        return result;
    }

    /**
     * findEntry resolves a Range through workbook.getRange. writeNestedRecordC sets this record.
     */
    public Update getNestedRecord(int i, int j) throws BadRefException {
        lock();
        Update result = findEntry(i, j).getRecord();
        unlock();
        return result;
    }

    /**
     * Reads the range value that writeNestedDouble sets.
     */
    public double readNestedDouble(int i, int j) throws BadRefException {
        lock();
        double result = findEntry(i, j).getValue();
        unlock();
        return result;
    }

    /**
     * Reads the range index that writeNestedIntB sets.
     */
    public int readNestedInt(int i, int j) throws BadRefException {
        lock();
        int result = findEntry(i, j).getIndex();
        unlock();
        return result;
    }

    /**
     * Reads the range kind that writeNestedShort sets.
     */
    public short readNestedShort(int i, int j) throws BadRefException {
        lock();
        short result = findEntry(i, j).getKind();
        unlock();
        return result;
    }

    /**
     * Reads the row index from the current sheet.
     */
    public int getRowIndex() {
        lock();
        int result = getSheetRecord().getRowIndex();
        unlock();
        return result;
    }

    /**
     * Reads the sheet flag that setMarked writes.
     */
    public boolean isMarked() {
        lock();
        boolean result = getSheetRecord().isMarked();
        unlock();
        return result;
    }

    /**
     * Reads the visible flag of the chart's cell.
     */
    public boolean isVisible(short type, int i) throws BadRefException {
        lock();
        boolean result = findCell(type, i).isVisible();
        unlock();
        return result;
    }

    /**
     * Reads the cell's locked flag. writeCellFlag calls setLocked on that cell, while
     * writeLockFlag calls a different setter, setLockFlag.
     */
    public boolean isLocked(short type, int index) throws BadRefException {
        lock();
        boolean result = findCell(type, index).isLocked();
        unlock();
        return result;
    }

    /**
     * Reads the cell's hidden flag. writeHiddenFlag does not write this flag; it sets the chart's
     * enabled state.
     */
    public boolean isHidden(short type, int index) throws BadRefException {
        lock();
        boolean result = findCell(type, index).isHidden();
        unlock();
        return result;
    }

    /**
     * Reads the read-only flag of the chart's cell.
     */
    public boolean isReadOnly(short type, int index) throws BadRefException {
        lock();
        boolean result = findCell(type, index).isReadOnly();
        unlock();
        return result;
    }

    /**
     * Reads the printed flag of the chart's cell.
     */
    public boolean isPrinted(short type, int index) throws BadRefException {
        lock();
        boolean result = findCell(type, index).isPrinted();
        unlock();
        return result;
    }

    /**
     * Reads the protected flag of the chart's cell.
     */
    public boolean isProtected(short type, int index) throws BadRefException {
        lock();
        boolean result = findCell(type, index).isProtected();
        unlock();
        return result;
    }

    /**
     * The parameter i is the index within the element type, as in the other two-key methods.
     */
    public boolean isAutoFilter(short type, int i) throws BadRefException {
        lock();
        // Reads the chart's own enabled flag, the same flag that writeHiddenFlag and
        // writeActiveFlag set.
        boolean result = findSubRecord(type, i).isEnabled();
        unlock();
        return result;
    }

    /**
     * The selected series is read from the current sheet, as in getSelectedRecord.
     */
    public boolean hasSelection() {
        lock();
        Sheet javaSheet = getSheetRecord();
        ChartSeriesList seriesList = javaSheet.getSelectedSeries();
        // No selected series means no selection. Otherwise the enabled flag of the selected
        // series' chart decides.
        boolean hasSelection = seriesList == null ? false : seriesList.getChart().isEnabled();
        unlock();
        return hasSelection;
    }

    public boolean isDirty() {
        lock();
        // This shares the sheet model's modified flag with setModelModified. setDirtyFlag writes a
        // different flag, on the sheet.
        boolean result = getRowInfo().isModified();
        unlock();
        return result;
    }

    /**
     * Reads the bold flag that writeBoldFlag sets on the same cell.
     */
    public boolean isBold(short type, int index) throws BadRefException {
        lock();
        boolean result = findCell(type, index).isBold();
        unlock();
        return result;
    }

    public boolean isItalic(short type, int i) throws BadRefException {
        lock();
        // Italic is the enabled flag of the chart's primary reference, the same flag
        // writeSubRecordFlag sets.
        boolean result = findSubRecord(type, i).getPrimaryRef().isEnabled();
        unlock();
        return result;
    }

    /**
     * Reads the sheet-level wrapped flag. writeWrapFlag writes a cell's wrap flag instead.
     */
    public boolean isWrapped() {
        lock();
        boolean result = getSheetRecord().isWrapped();
        unlock();
        return result;
    }

    /**
     * Reads the frozen flag from the current sheet.
     */
    public boolean isFrozen() {
        lock();
        boolean result = getSheetRecord().isFrozen();
        unlock();
        return result;
    }

    public boolean isUnderline(short type, int i) throws BadRefException {
        lock();
        // Underline is the enabled flag of the chart's secondary reference, the same flag
        // writeLinkedSubRecordFlag sets.
        boolean result = findSubRecord(type, i).getSecondaryRef().isEnabled();
        unlock();
        return result;
    }

    public boolean isGridVisible() {
        lock();
        // getStyleSheet takes the lock again while it is already held, so this relies on the
        // workbook lock being re-entrant for the same thread.
        StyleSheet styleSheet = getStyleSheet();
        boolean result = styleSheet.isGridVisible();
        unlock();
        return result;
    }

    /**
     * Reads the strike flag of the range at row i and column j.
     */
    public boolean isStriked(int i, int j) throws BadRefException {
        lock();
        boolean result = findEntry(i, j).isStriked();
        unlock();
        return result;
    }

    /**
     * Reads the hyperlink flag of the range at row i and column j.
     */
    public boolean isHyperlink(int i, int j) throws BadRefException {
        lock();
        boolean result = findEntry(i, j).isHyperlink();
        unlock();
        return result;
    }

    /**
     * Reads the recalculating flag from the current sheet.
     */
    public boolean isRecalculating() {
        lock();
        boolean result = getSheetRecord().isRecalculating();
        unlock();
        return result;
    }

    /**
     * Each lock() has to be matched by exactly one unlock() on the same workbook.
     */
    public void unlock() {
        workbook.unlock();
    }

    /**
     * The recalc value is passed on unchanged as the first argument.
     */
    public void setAutoCalc(boolean recalc) {
        lock();
        try {
            Sheet javaSheet = getSheetRecord();
            // Every call through the facade passes true as the second argument.
            javaSheet.setAutoCalc(recalc, true);
        } finally {
            unlock();
        }
    }

    /**
     * The short and int values are passed in order to the cell's setPair.
     */
    public void writeCellPair(short type, int index, short value1, int value2) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setPair(value1, value2);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the cell state through setState.
     */
    public void writeCellBool(short type, int index, boolean value) throws BadRefException {
        lock();
        try {
            findCell(type, index).setState(value);
        } finally {
            unlock();
        }
    }

    public void writeCellFlag(short location, int index, boolean locked) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(location, index);
            cellBase.setLocked(locked);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the chart's own record, which getSubRecord reads back.
     */
    public void writeRecordAt(short type, int index, Update update) throws BadRefException {
        lock();
        try {
            Chart chart = findSubRecord(type, index);
            chart.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * Passes the value and the state together to setValueFlagged on the cell.
     */
    public void writeDoubleFlag(short type, int index, double value, boolean state) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setValueFlagged(value, state);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the chart's value, which readIntField reads back.
     */
    public void writeIntAt(short type, int index, int value) throws BadRefException {
        lock();
        try {
            Chart chart = findSubRecord(type, index);
            chart.setValue(value);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the cell value that readDouble returns.
     */
    public void writeDoubleValue(short type, int index, double value) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setValue(value);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the cell amount that readAmount returns.
     */
    public void writeAmount(short type, int index, double value) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setAmount(value);
        } finally {
            unlock();
        }
    }

    /**
     * Both doubles go to the cell in one setValues call.
     */
    public void writeDoublePair(short type, int index, double value1, double value2) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setValues(value1, value2);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the cell flag that isBold reads.
     */
    public void writeBoldFlag(short type, int index, boolean flag) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setBold(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Sets italic on the chart's cell. isItalic reads a different flag, on the chart's primary
     * reference.
     */
    public void writeItalicFlag(short type, int index, boolean flag) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setItalic(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Sets underline on the chart's cell. isUnderline reads the secondary reference's enabled flag
     * instead.
     */
    public void writeUnderlineFlag(short type, int index, boolean flag) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setUnderline(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the wrap flag of a single cell, not the sheet flag read by isWrapped.
     */
    public void writeWrapFlag(short type, int index, boolean flag) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setWrap(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Calls setLockFlag on the cell, a different setter from the setLocked used by writeCellFlag.
     */
    public void writeLockFlag(short type, int index, boolean flag) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setLockFlag(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the record of the chart's Element, which readRecord returns.
     */
    public void writeLinkedRecord(short type, int index, Update update) throws BadRefException {
        lock();
        try {
            Element element = findLinkedRecord(type, index);
            element.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * The location parameter is the element type passed to findSubRecord.
     */
    public void writeHiddenFlag(short location, int index, boolean hidden) throws BadRefException {
        lock();
        try {
            Chart chart = findSubRecord(location, index);
            // The hidden argument is stored as the chart's enabled state.
            chart.setEnabled(hidden);
        } finally {
            unlock();
        }
    }

    /**
     * The check runs without holding the lock, and the sheet is touched only after it has passed.
     */
    public void setRowHeight(int height) throws BadRefException {
        // Validation runs before the lock is taken. Out-of-range heights are passed to
        // failBadArgument.
        if (!Validator.isValidRowHeight(height)) {
            failBadArgument();
        }
        lock();
        try {
            getSheetRecord().setRowHeight(height);
        } finally {
            unlock();
        }
    }

    /**
     * The index goes unchanged to the sheet's setRowAt once it has passed validation.
     */
    public void setRowAt(int index) throws BadRefException {
        // The row index is checked before locking.
        if (!Validator.isValidRow(index)) {
            failBadArgument();
        }
        lock();
        try {
            getSheetRecord().setRowAt(index);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the workbook-level record directly, with no lookup.
     */
    public void writeRecord(Update update) throws BadRefException {
        lock();
        try {
            workbook.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the window element's record, which getCurrentRecord reads.
     */
    public void writeCursorRecord(Update update) throws BadRefException {
        lock();
        try {
            getWindow().setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * The type is passed to applyKind only after isValidKind has accepted it.
     */
    public void deleteCell(short type) throws BadRefException {
        // The kind is checked before locking. applyKind is always called with both flags set to
        // true.
        if (!Validator.isValidKind(type)) {
            failBadArgument();
        }
        lock();
        workbook.applyKind(type, true, true);
        unlock();
    }

    /**
     * Writes the slot of the series collection, which getRecordAt reads.
     */
    public void writeIndexedRecord(int index, Update update) throws BadRefException {
        lock();
        try {
            Slot slot = findRecordAt(index);
            slot.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the sheet entry's slot record, which getCellAt reads.
     */
    public void writeNestedRecord(int row, int col, Update update) throws BadRefException {
        lock();
        try {
            Slot slot = findCellRecord(row, col);
            slot.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * The text goes through the slot's editor, with the update flag passed unchanged. readStringAt
     * reads the same slot's label.
     */
    public void writeNestedText(int i, int j, String str, boolean update) throws BadRefException {
        lock();
        try {
            Slot slot = findCellRecord(i, j);
            slot.getEditor().setText(str, update);
        } finally {
            unlock();
        }
    }

    /**
     * After the check, the value is stored on the sheet entry that readCellInt reads.
     */
    public void writeNestedInt(int i, int j, int value) throws BadRefException {
        // The value is checked before locking; the entry lookup happens only afterwards.
        if (!Validator.isValidEntryValue(value)) {
            failBadArgument();
        }

        lock();
        try {
            SheetEntry entry = findSheetRecord(i, j);
            entry.setValue(value);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the record on the sheet entry itself, which getCellRecord reads.
     */
    public void writeNestedRecordB(int row, int col, Update update) throws BadRefException {
        lock();
        try {
            SheetEntry entry = findSheetRecord(row, col);
            entry.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * Nothing is written if the sheet has no series.
     */
    public void writeAllRecords(Update update) throws BadRefException {
        lock();
        try {
            Sheet sheet = getSheetRecord();
            TypedList typedList = sheet.getSeriesList();
            // The same record is applied to every series in the sheet's list, and an empty list
            // changes nothing. Each element must be a ChartSeriesList, or the cast fails.
            for (int i = 0; i < typedList.size(); i++) {
                ChartSeriesList seriesList = (ChartSeriesList) typedList.get(i);
                Chart managedRecord = seriesList.getChart();
                managedRecord.setRecord(update);
            }
        } finally {
            unlock();
        }
    }

    /**
     * Nothing is changed if the series list is empty.
     */
    public void writeActiveFlag(boolean flag) {
        lock();
        try {
            Sheet sheet = getSheetRecord();
            TypedList typedList = sheet.getSeriesList();
            for (int i = 0; i < typedList.size(); i++) {
                ChartSeriesList seriesList = (ChartSeriesList) typedList.get(i);
                Chart managedRecord = seriesList.getChart();
                // Sets the enabled flag on every series chart. hasSelection reads this same flag
                // for the selected series.
                managedRecord.setEnabled(flag);
            }
        } finally {
            unlock();
        }
    }

    /**
     * Writes the sheet model's record, which getActiveRecord reads.
     */
    public void writeActiveRecord(Update update) throws BadRefException {
        lock();
        try {
            SheetModel javaRowInfo = getRowInfo();
            javaRowInfo.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * Stores the kind on the sheet model once isValidActiveKind has accepted it.
     */
    public void writeActiveKind(short kind) throws BadRefException {
        // The kind is checked before locking.
        if (!Validator.isValidActiveKind(kind)) {
            failBadArgument();
        }

        lock();
        try {
            SheetModel javaRowInfo = getRowInfo();
            javaRowInfo.setKind(kind);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the modified flag that isDirty reads.
     */
    public void setModelModified(boolean flag) {
        lock();
        try {
            getRowInfo().setModified(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the cell option through setOption.
     */
    public void writeCellOption(short type, int index, boolean flag) throws BadRefException {
        lock();
        try {
            findCell(type, index).setOption(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the primary reference's record, which readSubRecord reads.
     */
    public void writeSubRecord(short type, int index, Update update) throws BadRefException {
        lock();
        try {
            findSubRecord(type, index).getPrimaryRef().setRecord(update);
        } finally {
            unlock();
        }
    }

    public void writeSubRecordFlag(short type, int index, boolean flag) throws BadRefException {
        lock();
        try {
            // This is the flag that isItalic reads.
            findSubRecord(type, index).getPrimaryRef().setEnabled(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the secondary reference's record, which readLinkedRecord reads.
     */
    public void writeLinkedSubRecord(short type, int index, Update update) throws BadRefException {
        lock();
        try {
            findSubRecord(type, index).getSecondaryRef().setRecord(update);
        } finally {
            unlock();
        }
    }

    public void writeLinkedSubRecordFlag(short type, int index, boolean flag) throws BadRefException {
        lock();
        try {
            // This is the flag that isUnderline reads.
            findSubRecord(type, index).getSecondaryRef().setEnabled(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the sheet's cursor record, which getCursorRecord reads. writeCursorRecord writes the
     * window element instead.
     */
    public void writeCursor(Update update) throws BadRefException {
        lock();
        try {
            Sheet javaSheet = getSheetRecord();
            javaSheet.setCursorRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the record of the series collection itself, which getRecordFromIndex reads.
     */
    public void writeIndexRecord(int index, Update update) throws BadRefException {
        lock();
        try {
            SeriesCollection collection = findRow(index);
            collection.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * A failed lookup throws before the kind is checked, and the finally block releases the lock
     * either way.
     */
    public void setIndexKind(int index, short kind) throws BadRefException {
        lock();
        try {
            SeriesCollection collection = findRow(index);
            // Which kinds are valid depends on the collection, so this check must run under the
            // lock after the lookup. If it throws, finally still releases the lock.
            if (!collection.isValidKind(kind)) {
                failBadArgument();
            }
            // Reached only once the collection has accepted the kind. readShortAt reads the kind
            // back.
            collection.setKind(kind);
        } finally {
            unlock();
        }
    }

    public void setDirtyFlag(boolean flag) {
        lock();
        try {
            Sheet sheet = getSheetRecord();
            // This is the sheet's dirty flag, which is separate from the sheet model's modified
            // flag behind isDirty.
            sheet.setDirty(flag);
        } finally {
            unlock();
        }
    }

    /**
     * The value goes to the sheet's setOption.
     */
    public void setFlagE(boolean recalc) {
        lock();
        try {
            Sheet javaSheet = getSheetRecord();
            javaSheet.setOption(recalc);
        } finally {
            unlock();
        }
    }

    /**
     * The flag is stored on the workbook's style sheet.
     */
    public void setOverflow(boolean overflow) {
        lock();
        try {
            // getStyleSheet locks again here as well, which relies on a re-entrant lock.
            StyleSheet styleSheet = getStyleSheet();
            styleSheet.setOverflow(overflow);
        } finally {
            unlock();
        }
    }

    /**
     * The index reaches the sheet's setRowFlag only after isValidRowFlag has accepted it.
     */
    public void setRowFlag(int index) throws BadRefException {
        // The index is checked before locking.
        if (!Validator.isValidRowFlag(index)) {
            failBadArgument();
        }
        lock();
        try {
            getSheetRecord().setRowFlag(index);
        } finally {
            unlock();
        }
    }

    /**
     * The parameter i selects the collection and indexCount is the value given to its setCount.
     */
    public void setIndexCount(int i, int indexCount) throws BadRefException {
        lock();
        try {
            SeriesCollection collection = findRow(i);
            collection.setCount(indexCount);
        } finally {
            unlock();
        }
    }

    /**
     * The index reaches the sheet's setRowHidden only after isValidRowHidden has accepted it.
     */
    public void setRowHidden(int index) throws BadRefException {
        // The index is checked before locking.
        if (!Validator.isValidRowHidden(index)) {
            failBadArgument();
        }

        lock();
        try {
            Sheet javaSheet = getSheetRecord();
            javaSheet.setRowHidden(index);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the cell int value that readSubIntK reads.
     */
    public void writeCellIntB(short type, int index, int value) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setIntValue(value);
        } finally {
            unlock();
        }
    }

    /**
     * Stores the value through the cell's setIndex.
     */
    public void writeCellIntC(short type, int index, int value) throws BadRefException {
        lock();
        try {
            CellBase cellBase = findCell(type, index);
            cellBase.setIndex(value);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the chart's own kind, not the kind reference read by readSubKind.
     */
    public void writeCellShort(short type, int index, short value) throws BadRefException {
        lock();
        try {
            Chart chart = findSubRecord(type, index);
            chart.setKind(value);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the kind reference that readSubKind reads.
     */
    public void writeCellShortB(short type, int index, short value) throws BadRefException {
        lock();
        try {
            Chart chart = findSubRecord(type, index);
            chart.getKindRef().setKind(value);
        } finally {
            unlock();
        }
    }

    /**
     * The colorLegend argument is stored as the range's primary flag.
     */
    public void writeNestedFlag(int row, int col, boolean colorLegend) throws BadRefException {
        lock();
        try {
            Range range = findEntry(row, col);
            range.setPrimaryFlag(colorLegend);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the range's secondary flag.
     */
    public void writeNestedFlagB(int row, int col, boolean value) throws BadRefException {
        lock();
        try {
            Range range = findEntry(row, col);
            range.setSecondaryFlag(value);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the range record that getNestedRecord reads.
     */
    public void writeNestedRecordC(int row, int col, Update update) throws BadRefException {
        lock();
        try {
            Range range = findEntry(row, col);
            range.setRecord(update);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the range index that readNestedInt reads.
     */
    public void writeNestedIntB(int row, int col, int value) throws BadRefException {
        lock();
        try {
            Range range = findEntry(row, col);
            range.setIndex(value);
        } finally {
            unlock();
        }
    }

    /**
     * The percentage argument is passed on unchanged as the second argument.
     */
    public void writeNestedDouble(int row, int col, double value, boolean percentage) throws BadRefException {
        lock();
        try {
            Range range = findEntry(row, col);
            // The third argument is always true for writes through the facade.
            range.setValue(value, percentage, true);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the range kind that readNestedShort reads.
     */
    public void writeNestedShort(int row, int col, short kind) throws BadRefException {
        lock();
        try {
            Range range = findEntry(row, col);
            range.setKind(kind);
        } finally {
            unlock();
        }
    }

    /**
     * The second argument to the sheet is fixed at true and is not exposed to callers.
     */
    public void setSheetIndex(int index) throws BadRefException {
        // The index is checked before locking. The sheet call always receives true as its second
        // argument.
        if (!Validator.isValidSheetIndex(index)) {
            failBadArgument();
        }
        lock();
        try {
            getSheetRecord().setSheetIndex(index, true);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the sheet flag that isMarked reads.
     */
    public void setMarked(boolean flag) {
        lock();
        try {
            Sheet sheet = getSheetRecord();
            sheet.setMarked(flag);
        } finally {
            unlock();
        }
    }

    /**
     * Every type-and-index lookup goes through here, so findCell and findLinkedRecord fail the
     * same way for an unknown location.
     */
    private Chart findSubRecord(short location, int index) throws BadRefException {
        // A BadRefException from the workbook passes straight through to the public caller.
        return workbook.getChart(location, index);
    }

    /**
     * Any lookup failure comes from findSubRecord, before getElement runs.
     */
    private Element findLinkedRecord(short location, int index) throws BadRefException {
        Chart subRecord = findSubRecord(location, index);
        return subRecord.getElement();
    }

    private Slot findRecordAt(int index) throws BadRefException {
        // The slot of the series collection at this index.
        SeriesCollection collection = findRow(index);
        return collection.getSlot();
    }

    /**
     * A failed entry lookup throws before getSlot runs.
     */
    private Slot findCellRecord(int row, int col) throws BadRefException {
        SheetEntry entry = findSheetRecord(row, col);
        return entry.getSlot();
    }

    /**
     * Row and column go to the workbook unchanged.
     */
    private SheetEntry findSheetRecord(int i, int j) throws BadRefException {
        return workbook.getSheetEntry(i, j);
    }

    /**
     * Fetched from the workbook on each call, with no caching.
     */
    private SheetModel getRowInfo() {
        return workbook.getSheetModel();
    }

    /**
     * Each call asks the workbook for the sheet afresh, so writers see the current sheet.
     */
    private Sheet getSheetRecord() {
        return workbook.getSheet();
    }

    /**
     * Used only by getMetrics, so it always runs with the lock held.
     */
    private PlotAreaOptions getLayout() {
        Sheet javaSheet = getSheetRecord();
        return javaSheet.getPlotAreaOptions();
    }

    /**
     * Shared by getCurrentRecord and writeCursorRecord.
     */
    private Element getWindow() {
        return workbook.getWindowElement();
    }

    /**
     * The cell held by the chart at this location.
     */
    private CellBase findCell(short location, int index) throws BadRefException {
        Chart subRecord = findSubRecord(location, index);
        return subRecord.getCell();
    }

    /**
     * A BadRefException from the workbook passes straight through to the caller.
     */
    private SeriesCollection findRow(int index) throws BadRefException {
        return workbook.getSeriesCollection(index);
    }

    /**
     * Every two-int Range lookup, read or write, goes through here.
     */
    private Range findEntry(int row, int col) throws BadRefException {
        return workbook.getRange(row, col);
    }

    /**
     * Single route for rejecting bad arguments. It declares BadRefException, so callers propagate
     * it as that type.
     */
    private static void failBadArgument() throws BadRefException {
        // Callers only invoke this; whatever is raised comes from CloneableBase.throwBadArgument.
        CloneableBase.throwBadArgument();
    }
}
