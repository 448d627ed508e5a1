/*
 * Keeps a selection as a list of CellRange3 records, an ordered list of sheets and three change
 * flags. Most public mutators run the subclass hook beforeAccess, append or edit records, report
 * the change to onChange with a mode and the first affected index, then run afterAccess. Getters
 * run only beforeAccess. Appending always goes through newChangeRecord, which also clears every
 * change flag. Sheets are kept with the most recently added or re-added one at index 0.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.AccessGuard;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableBase;
import com.selnotia.util.MutableCharBuffer;

public abstract class SelectionBase extends MutableBase implements SelectionModel
{

    /**
     * Mode codes passed to onChange: modeReset with index -1 after the list is cleared or
     * replaced, modeUpdate when a record is edited in place, modeAppend with the index of the
     * first new record.
     */
    final int modeReset = 0;

    final int modeUpdate = 1;

    final int modeAppend = 2;

    final int modeRemove = 3;

    /**
     * Records are added one at a time only by newChangeRecord; copyFrom replaces the whole list at
     * once.
     */
    private final CellRange3.RangeList rangeList = new CellRange3.RangeList();

    /**
     * newChangeRecord, clearAll and consumeChanges clear all three flags together; each setter
     * clears the ranges before it turns its own flag on.
     */
    private boolean changedFlagA = false;

    private boolean changedFlagB = false;

    private boolean changedFlagC = false;
    
    /**
     * Its lock and unlock back lockAccess and unlockAccess.
     */
    private final CacheOwner context;

    protected SelectionBase(CacheOwner cacheOwner)
    {
        context = cacheOwner;
    }

    protected SelectionBase(SelectionBase selection, CopyInfo cacheContext)
    {
    	super(selection, cacheContext);
        // The copy keeps whatever the source's owner resolves to in this CopyInfo, not the
        // source's owner itself.
        this.context = (CacheOwner)selection.context.resolve(cacheContext);
    }

    public CacheOwner getContext()
    {
        return context;
    }

    public void lockAccess()
    {
        context.lock();
    }

    public void unlockAccess()
    {
        context.unlock();
    }

    @Override
    protected void copyFrom(Const crs, CopyInfo cacheContext)
    {
        SelectionBase selection = (SelectionBase)crs;
        // Ranges and flags are taken first, then the base state, and the sheet list last.
        rangeList.copy(selection.rangeList, cacheContext);
        changedFlagA = selection.changedFlagA;
        changedFlagB = selection.changedFlagB;
        changedFlagC = selection.changedFlagC;
        super.copyFrom(crs, cacheContext);
        sheetList.copyElements(selection.sheetList, cacheContext);
    }

    /**
     * Receives a mode code and the first affected record index, or -1 after a reset; it does
     * nothing here, so only an override reacts to changes.
     */
    void onChange(int modeMask, int rangeIndex)
    {
    }

    /**
     * Opens every mutator and most getters; afterAccess closes mutators only, so a read leaves the
     * closing hook unrun.
     */
    protected abstract void beforeAccess();

    protected abstract void afterAccess();

    /**
     * Appends an empty record and returns it for the caller to fill. Callers here fill it and then
     * pass rangeList.size() - 1, its index, to onChange.
     */
    public CellRange3 newChangeRecord()
    {
        changedFlagC = false;
        changedFlagB = false;
        changedFlagA = false;
        CellRange3 range = new CellRange3();
        rangeList.add((Object) range);
        return range;
    }
    
    /**
     * Searches from the back by identity. When it finds the sheet, it moves that sheet to index 0,
     * so a sheet that is already listed is never added twice. Example: with [A, B, C], promoting C
     * finds it at 2 and leaves C at index 0.
     */
    private boolean promoteSheet(SheetDrawing sheetDrawing)
    {

        int sheetIndex = sheetList.size();
        while (sheetIndex-- > 0) {
            if (sheetList.get(sheetIndex) == sheetDrawing) {
                sheetList.shift(0, 1, sheetIndex);
                sheetList.set(0, sheetDrawing);
                return true;
            }
        }
        return false;

    }

    public void setCell(int row, int column)
    {
        beforeAccess();
        CellRange3 selection = newChangeRecord();
        selection.setCell(row, column);
        // The new record is last, so size() - 1 is its index.
        onChange(modeAppend, rangeList.size() - 1);
        afterAccess();
    }

    public void setRange(int firstRow, int firstColumn, int lastRow,
            int lastColumn)
    {
        beforeAccess();
        CellRange3 selection = newChangeRecord();
        selection.setArea(firstRow, firstColumn, lastRow, lastColumn);
        onChange(modeAppend, rangeList.size() - 1);
        afterAccess();
    }

    /**
     * Appends a copy of each given range and reports once, with oldCount as the index of the first
     * new record. Example: with 2 records and 3 given, records 2 to 4 are added and onChange gets
     * (modeAppend, 2). An empty list still reports, with oldCount equal to the unchanged size.
     */
    public void setRanges(CellRange3.RangeList rangeList)
    {
        beforeAccess();
        int oldCount = this.rangeList.size();
        int remaining = rangeList.size();
        for (int i = 0; i < remaining; i++) {
            CellRange3 selection = newChangeRecord();
            selection.copyArea(rangeList.get(i));
        }
        onChange(modeAppend, oldCount);
        afterAccess();
    }

    public void setSheet(SheetDrawing sheetDrawing)
    {
        beforeAccess();
        // addSheet runs no hooks of its own, so setSheet supplies them.
        addSheet(sheetDrawing);
        afterAccess();
    }

    /**
     * Moves a known sheet to the front or inserts a new one there; it runs no hooks and reports
     * nothing.
     */
    public void addSheet(SheetDrawing sheetDrawing)
    {
        if (!promoteSheet(sheetDrawing)) {
            sheetList.insert(sheetDrawing, 0);
        }
    }

    public void addItem(GridPoint selectableItem)
    {
        beforeAccess();
        CellRange3 selection = newChangeRecord();
        // The item must be a GridCell, or the cast throws ClassCastException.
        selection.setToCell((GridCell) selectableItem);
        onChange(modeAppend, rangeList.size() - 1);
        afterAccess();
    }

    public void addItemRange(GridPoint start, GridPoint finish)
    {
        beforeAccess();
        CellRange3 selection = newChangeRecord();
        selection.setSpan(start, finish);
        onChange(modeAppend, rangeList.size() - 1);
        afterAccess();
    }

    public void addArea(RangeTarget area)
    {
        beforeAccess();
        CellRange3 selection = newChangeRecord();
        selection.assign(area);
        onChange(modeAppend, rangeList.size() - 1);
        afterAccess();
    }

    /**
     * Builds a new buffer naming every range through RangeFormatter. Only beforeAccess runs, as
     * for other reads, and the stored ranges are left unchanged.
     */
    public MutableCharBuffer buildAddressDetailed(AccessGuard lock, boolean useAbsRow,
            boolean useAbsCol, String defaultSheet)
    {
        beforeAccess();
        MutableCharBuffer chars = new MutableCharBuffer();
        RangeFormatter.appendRanges(rangeList, chars, useAbsRow, useAbsCol,
                null, lock, defaultSheet);
        return chars;
    }

    public MutableCharBuffer buildAddress(AccessGuard lock, String defaultSheet)
    {
        return buildAddressDetailed(lock, false, false, defaultSheet);
    }

    @Override
    public void clear()
    {
        beforeAccess();
        // Sheets, ranges and flags are all cleared before the single reset notice.
        clearAll();
        onChange(modeReset, -1);
        afterAccess();
    }

    /**
     * Clears everything without hooks or a notice, for callers that bracket the work themselves.
     */
    public void clearAll()
    {
        sheetList.clear();
        rangeList.clear();
        changedFlagC = false;
        changedFlagB = false;
        changedFlagA = false;
    }

    /**
     * Unlike clear, this keeps the sheets and the flags.
     */
    public void clearRanges()
    {
        beforeAccess();
        rangeList.clear();
        onChange(modeReset, -1);
        afterAccess();
    }

    /**
     * Only the closing hook runs here; beforeAccess is not called.
     */
    protected void setRangeEx(int firstRow, int firstCol, int lastRow,
            int lastCol, short selectionType)
    {
        CellRange3 selection = newChangeRecord();
        selection.setArea(firstRow, firstCol, lastRow, lastCol);
        onChange(modeAppend, rangeList.size() - 1);
        afterAccess();
    }

    /**
     * As with setRangeEx, only afterAccess runs.
     */
    protected void clearRangeList(short selectionType)
    {
        rangeList.clear();
        onChange(modeReset, -1);
        afterAccess();
    }

    /**
     * Resets the changed flag(s) and marks that they have been consumed.
     */
    public boolean consumeChanges()
    {
        beforeAccess();
        // The OR is taken before the flags are cleared, so the result tells whether anything was
        // flagged since the last call.
        boolean result = (changedFlagA | changedFlagB | changedFlagC);
        changedFlagC = false;
        changedFlagB = false;
        changedFlagA = false;
        afterAccess();
        return result;
    }

    public void clearSheets()
    {
        beforeAccess();
        sheetList.clear();
        afterAccess();
    }

    /**
     * Runs the opening hook only. The index must be below getAreaCount().
     */
    public RangeTarget getArea(int index)
    {
        beforeAccess();
        return rangeList.get(index);
    }

    public void copyAreaTo(int index, CellRange3 sel)
    {
        beforeAccess();
        sel.copyArea(rangeList.get(index));
    }

    /**
     * Returns the number of range(s) or area(s) that compose the selection.
     */
    public int getAreaCount()
    {
        beforeAccess();
        return rangeList.size();
    }

    /**
     * Returns and references the underlying list of ranges or areas.
     */
    public CellRange3.RangeList getRangeList()
    {
        beforeAccess();
        return rangeList;
    }

    public SheetDrawing[] getSheets()
    {
        // getSheetCount runs the opening hook for this read, and the array is sized from it.
        SheetDrawing[] result = new SheetDrawing[getSheetCount()];
        System.arraycopy(sheetList.toArray(), 0, result, 0, result.length);
        return result;
    }

    public SheetDrawing getSheet(int index)
    {
        beforeAccess();
        return sheetList.get(index);
    }

    public int getSheetCount()
    {
        beforeAccess();
        return sheetList.size();
    }

    public boolean hasChanges()
    {
        // Reads the flags without running any hook and without clearing them.
        return changedFlagA | changedFlagB | changedFlagC;
    }

    /**
     * Returns the value of changedFlagA.
     */
    public boolean isChangedFlagA()
    {
        return changedFlagA;
    }

    public boolean isChangedFlagB()
    {
        return changedFlagB;
    }

    public boolean isChangedFlagC()
    {
        return changedFlagC;
    }

    /**
     * The list ends with the single given area, and a reset notice is sent rather than an append
     * notice.
     */
    public void replaceArea(RangeTarget area)
    {
        beforeAccess();
        rangeList.clear();
        newChangeRecord().assign(area);
        onChange(modeReset, -1);
        afterAccess();
    }

    /**
     * An index equal to the area count appends a one-cell record; any smaller index overwrites
     * that record in place with a one-cell area. The onChange mode follows the case taken.
     */
    public void setItem(int index, GridCell selectableItem)
    {
        beforeAccess();
        if (index == getAreaCount()) {
            CellRange3 selection = newChangeRecord();
            selection.setArea(selectableItem.getRow(), selectableItem
                            .getColumn(), selectableItem.getRow(), selectableItem
                            .getColumn());
            onChange(modeAppend, index);
        }
        else {
            RangeTarget selection = rangeList.get(index);
            selection
                    .setArea(selectableItem.getRow(), selectableItem
                                    .getColumn(), selectableItem.getRow(), selectableItem
                                    .getColumn());
            onChange(modeUpdate, index);
        }
        afterAccess();
    }

    /**
     * As setItem, but with a whole area: index == count appends, while a smaller index reassigns
     * the existing record and reports modeUpdate.
     */
    public void setAreaAt(int index, RangeTarget area)
    {
        beforeAccess();
        if (index == getAreaCount()) {
            CellRange3 selection = newChangeRecord();
            selection.assign(area);
            onChange(modeAppend, index);
        }
        else {
            RangeTarget selection = (rangeList.get(index));
            selection.assign(area);
            onChange(modeUpdate, index);
        }
        afterAccess();
    }

    /**
     * Sets the value of changedFlagA.
     */
    public void setChangedFlagA(boolean changedFlagA)
    {
        beforeAccess();
        // Turning the flag on first clears the ranges, with clearRanges running its own hooks
        // nested inside these. The flag is set afterwards, so it stays set.
        if (changedFlagA) {
            clearRanges();
        }
        this.changedFlagA = changedFlagA;
        afterAccess();
    }

    public void setChangedFlagB(boolean changedFlagB)
    {
        beforeAccess();
        if (changedFlagB) {
            clearRanges();
        }
        this.changedFlagB = changedFlagB;
        afterAccess();
    }

    public void setChangedFlagC(boolean changedFlagC)
    {
        beforeAccess();
        if (changedFlagC) {
            clearRanges();
        }
        this.changedFlagC = changedFlagC;
        afterAccess();
    }

    /**
     * Index 0 holds the sheet most recently given to addSheet; applyToSheets and appendFirstArea
     * rely on this order.
     */
    private final SheetDrawing.SheetList sheetList = new SheetDrawing.SheetList();

}
