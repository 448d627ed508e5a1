/*
 * Gives a sheet object editing operations that do nothing, and files it in the sheet's column span
 * index as well as the cell index. Its attachSheet and detachSheet wrappers share one flag, which
 * drops a nested call made while the superclass call is still running.
 */
package com.selnotia.spreadsheet;

import com.selnotia.style.GridIndex;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

public abstract class AbstractSheetObject extends SheetObject implements SheetEditor {

    // guards against re-entrant attach and detach calls
    private boolean adornersGone = false;

    public AbstractSheetObject(SheetImpl sheet, int r0, int c0, int r1, int c1, FlagValue type, int flags) {
        super(sheet, r0, c0, r1, c1, type, flags);
    }

    @Override
    public void setCellFormatting(int row, int col, int left, int top, boolean bold) throws XlsException {
    }

    @Override
    public void mergeRange(int row,int col, int rows, int cols) throws XlsException {
    }

    @Override
    public void clearRange2(int row,int col, int rows, int cols) throws XlsException {
    }

    /**
     * Border and range style requests do nothing and return false.
     */
    @Override
    public boolean setCellBorder(int r, int c, Value value, boolean quibble) throws XlsException {
        return false;
    }

    @Override
    public boolean setRangeStyle(int row, int col, int left, int top, StyleOptions flags) {
        return false;
    }

    @Override
    public void attachSheet(SheetImpl sheet2, boolean attachOnly) {

        // A nested call that arrives while the outer call below holds the flag is dropped, and it
        // releases the flag.
        if (adornersGone) {
            adornersGone = false;
            return;
        }

        adornersGone = true;

        super.attachSheet(sheet2, attachOnly);

        adornersGone = false;
    }

    @Override
    public void detachSheet(SheetImpl sheet2, boolean callBack) {
        // Detaching goes ahead only when the object is not marked as detaching and no wrapped call
        // is running; otherwise the call just clears the flag.
        if (!isDetaching() && !adornersGone) {
            adornersGone = true;

            super.detachSheet(sheet2, callBack);

            adornersGone = false;
            return;
        }

        adornersGone = false;
    }

    // also registers the object in the sheet's column span index
    @Override
    public void attach(SheetImpl sheet2) {
        super.attach(sheet2);
        sheet2.colSpanIndex.add((GridIndex.Entry) this);
    }

    @Override
    public void detach(SheetImpl sheet2) {

        // super.detach takes the object out of the cell index, and the column span entry is
        // removed to match attach.
        super.detach(sheet2);
        sheet2.colSpanIndex.remove(this);
    }

    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
        return new SheetObject(this, copyinfo);
    }

    @Override
    public void copy(Const source, CopyInfo copyinfo) {
        super.copy(source, copyinfo);
    }
}
