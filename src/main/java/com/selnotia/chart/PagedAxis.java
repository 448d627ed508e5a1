/*
 * An axis whose labels are grouped into cells. cellWidth and cellHeight set how many entries one
 * cell and one step cover. effectiveWidth and effectiveHeight drop to 1 when the axis is writable
 * or has multiple levels, and every count, span and index below is scaled by them. Setters
 * validate sizes through FormatUtil and report changes with notifyDirty. copy, copyFrom and
 * setFixedSize assign the sizes without reporting.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;

public class PagedAxis extends AbstractCell {
    public int cellWidth, cellHeight;
    public boolean sizeFixed;

    PagedAxis(Chart sheet)
    { super(sheet); }

    protected PagedAxis(PagedAxis src, CopyInfo ci)
    { super(src, ci); }

    @Override
    public Mutable newInstance(CopyInfo ci)
    { return new PagedAxis(this, ci); }

    @Override
    public void copy(Const src, CopyInfo ci) {
        PagedAxis typed;
        typed= (PagedAxis) src;
        cellWidth= typed.cellWidth;
        cellHeight= typed.cellHeight;
        sizeFixed= typed.sizeFixed;
        super.copy(src, ci);
    }

    @Override
    public boolean isReady() { return getOwnerKind()!= 13; }

    @Override
    public boolean isFrozen() { return true; }

    @Override
    public int getColumnCount() {
        int area;
        area= getMaxIndex();
        // When ready, this is the ceiling of area over width: area 10 and width 3 give 4, area 9
        // gives 3. When not ready, one extra column is always added.
        return (area / effectiveWidth()) + (isReady()? (area % effectiveWidth() <= 0? 0: 1):  1);
    }

    @Override
    public int getIntValue() throws XlsException
    { return cellWidth; }

    public int getCellWidth() { return cellWidth; }

    @Override
    public int getCellSpan(int index) { return index * effectiveWidth(); }

    @Override
    public int getMaxIndex() {
        int nLabels;
        nLabels= getEntryCount();
        // One entry fewer is counted when the owner kind is 13, and the result is never below 1.
        return Math.max(isReady()? nLabels: nLabels - 1, 1);
    }

    @Override
    public int getCountFor(boolean isHorizontal) { return isHorizontal? (getMaxIndex() / effectiveHeight()) + 1: 0; }

    @Override
    public int getIntCount() throws XlsException
    { return cellHeight; }

    @Override
    public int getIndexOf(int varInt, boolean isDimension) {
        int mul;
        mul= isDimension? varInt * effectiveHeight(): varInt;
        return mul;
    }

    @Override
    public short getKind() {
        return 3;
    }

    @Override
    public boolean isBusy() { return sizeFixed && !hasMultiple(); }

    @Override
    public void setMaxIndex(int maxIndex)
    { this.cellWidth= maxIndex; }

    @Override
    public void setIndexC(int width) throws XlsException
    { setIndexFlag(width, false); }

    @Override
    public void setIndexFlag(int width, boolean isBusy) throws XlsException {
        // The width is validated only when the size is not fixed. A fixed size keeps the old
        // cellWidth and just records the flag.
        if (!isBusy)
            if (!FormatUtil.isValidSize(width))
                throwBadArgument();
        // notifyDirty runs only when the width or the fixed flag actually changes.
        if (!(cellWidth == width && isBusy == sizeFixed)) {
            sizeFixed= isBusy;
            if (!isBusy) {
                cellWidth = width;
            }
            notifyDirty(false);
        }
    }

    @Override
    public void setIndexD(int height) throws XlsException {
        if (!FormatUtil.isValidSize(height))
            throwBadArgument();
        // Height is always validated, and a change is reported only when the value differs.
        if (cellHeight!=height) {
            cellHeight= height;
            notifyDirty(false);
        }
    }

    /**
     * Distance of the labels from the axis in percent, or -1 for an axis whose labels have no
     * such distance (a series axis).
     */
    public int getLabelOffset()
    { return -1; }

    public void setLabelOffset(int offset)
    { }

    @Override
    public void refreshState() {}

    @Override
    public void reset() {}

    @Override
    public TextRunBuilder getCellText(int index, int length, TextRunBuilder out)
    { return getCellResolved(index, getCellSpan(length), out); }

    /**
     * A writable or multi-level axis ignores cellWidth and steps by single entries.
     */
    int effectiveWidth()
    { return isWritable() || hasMultiple()? 1: this.cellWidth; }

    int effectiveHeight()
    { return isWritable() || hasMultiple()? 1: this.cellHeight; }

    @Override
    void refreshFlags() {
        super.refreshFlags();
        // After the base flags are refreshed, the sizes fall back to 1 and the size counts as
        // fixed.
        cellHeight= 1;
        cellWidth= 1;
        sizeFixed= true;
    }

    public void copyFrom(PagedAxis src) {
        // Copies the flags and sizes without reporting a change, unlike the setters.
        super.copyFlags(src);
        cellWidth = src.cellWidth;
        cellHeight = src.cellHeight;
        sizeFixed = src.sizeFixed;
    }

      @Override
        void clearState() {
            getRootSheet().applyState(getFlags(), getRowCount(), getCellList());
        }

        public void setFixedSize(int size) {
            // Clears the fixed flag and sets the width directly, with no validation or
            // notifyDirty.
            sizeFixed = false;
            cellWidth = size;
        }

        /**
         * Stays -1 until set; copy and copyFrom leave it untouched.
         */
        private int groupIndex = -1;
        public void setGroupIndex(int index) {
            groupIndex = index;
        }

        public int getGroupIndex() {
            return groupIndex;
        }
}
