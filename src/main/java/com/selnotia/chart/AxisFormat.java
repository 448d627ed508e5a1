/*
 * Adds two settings to a paged axis: a second visibility flag and a label distance held as a
 * percent. Copies are made by `newInstance`, which calls the copy constructor, or by `copy` and
 * `copyFrom`, which transfer both fields along with the base state. `isReady` combines
 * writability, the flag and the owner sheet's hidden state, and `getMaxValue` depends on it.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

public class AxisFormat extends PagedAxis {

    /**
     * Read and written through `isFlagE` and `setFlagE`, and set to true by `refreshFlags`; while
     * true, `isReady` holds even when the owner sheet is hidden.
     */
    public boolean visible2;

    /**
     * Backs `getLabelOffset` and `setLabelOffset`; `refreshFlags` resets it to 100.
     */
    public short percent;

    AxisFormat(Chart chartContentCommand) {
        super(chartContentCommand);
    }

    protected AxisFormat(AxisFormat copyFrom, com.selnotia.util.CopyInfo copyInfo) {
        super(copyFrom, copyInfo);
    }

    @Override
    public Mutable newInstance(com.selnotia.util.CopyInfo copyInfo) {
        return new AxisFormat(this, copyInfo);
    }

    @Override
    public void copy(Const copyFrom, com.selnotia.util.CopyInfo copyInfo) {
        AxisFormat src = (AxisFormat) copyFrom;
        visible2 = src.visible2;
        percent = src.percent;
        super.copy(copyFrom, copyInfo);
    }

    @Override
    public boolean isReady() {

        // A writable axis is never ready, whatever the flag or sheet state.
        if (isWritable())
            return false;
        return visible2 || !getOwnerSheet().isHidden();
    }

    @Override
    public int getOffset() {
        return ChartSheet.toPosition(getOwnerCache().getIndex(true));
    }

    @Override
    public double getDefaultValue() {
        // The result is one less than the smaller of `size` and `getMaxIndex()+1`, or
        // `getMaxIndex()` when locked; e.g. size 5 with `getMaxIndex()` 2 gives maxIndex 3, so 2,
        // while size 2 unlocked gives 1.
        double def = size;
        final int maxIndex = getMaxIndex() + 1;
        if (locked || size > maxIndex)
            def = maxIndex;
        return def - 1;
    }

    @Override
    public short getKind() {
        return 0;
    }

    @Override
    public boolean isFlagE() throws XlsException {
        return visible2;
    }

    @Override
    public void setFlagE(boolean who) throws XlsException {
        // Only a real change marks the axis dirty, so repeating the same value sends no
        // notification.
        if (visible2 != who) {
            visible2 = who;
            notifyDirty(true);
        }
    }

    @Override
    boolean isValidValue(double value) {
        // The value is truncated toward zero before the check, so 2.9 is tested as index 2.
        return FormatUtil.isValidIndex((int) value);
    }

    @Override
    public int getDefaultIndex() {
        return 1;
    }

    @Override
    double getMaxValue() {
        return isReady() ? 0.5d : 0;
    }

    @Override
    void refreshFlags() {
        super.refreshFlags();
        visible2 = true;
        percent = 100;
    }

    /**
     * The label distance from the axis, in percent of the default distance.
     */
    @Override
    public int getLabelOffset() {
        return percent;
    }

    @Override
    public void setLabelOffset(int offset) {
        // The narrowing cast wraps values outside the short range.
        percent = (short) offset;
    }

    public void copyFrom(AxisFormat src) {
        super.copyFrom(src);
        visible2 = src.visible2;
        percent = src.percent;
    }
}
