/*
 * Splits a numeric field into fixed-width buckets and labels them on a pivot axis. update sets the
 * limits, taking them from the field's own values when the flags ask for it. It then writes one
 * label per slot to the primary field: a '<lower' slot, 'a-b' range slots and a '>last' slot,
 * keeping existing slots when the lower end moved by whole bucket widths. getCategoryAt maps a
 * number to its slot, and createPoint and rebuild use it for single values and for every
 * calculated value. detach clears the strike flag set in the constructor and runs whenever the
 * field does not qualify or the limits are invalid.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.NoValueException;
import com.selnotia.util.Mutable;

public class AxisScale extends ValueFilter {
    /**
     * Marks the primary field with the strike flag; detach clears it again.
     */
    public AxisScale(FieldValue parent, int type, int depth) {
        super(parent, null, type, depth);
        getPrimary().setStrike(true);
    }

    @Override
    public Mutable newCopy(CopyInfo cp) {
        return new AxisScale((FieldValue) getPrimary().getCopy(cp), getSize(), getPrimary().getContext().getCalcCount());
    }

    @Override
    public void copyFrom(Const rhs, CopyInfo cp) {
        AxisScale o = (AxisScale) rhs;
        start = o.start;
        end = o.end;
        super.copyFrom(rhs, cp);
    }

    @Override
    public final double getLower() {
        return start;
    }

    @Override
    public void setLower(double lowerLimit) {
        start = lowerLimit;
    }

    @Override
    public final double getUpper() {
        return end;
    }

    @Override
    public void setUpper(double upperLimit) {
        end = upperLimit;
    }

    @Override
    protected com.selnotia.ss.pivot.CellValue createPoint(CellValue v, FormatEnv ft) {
        if (!v.isNumber())
            return null;
        return getCategoryAt(v.number);
    }

    private void appendNumber(TextBuffer b, double val) {
        // Whole numbers that fit an int print without decimals, so 5.0 becomes "5"; values such as
        // 2.5 go through the context's number format with its decimal separator.
        if (Math.IEEEremainder(val, 1.0D) == 0.0D && val <= 2147483647D && val >= -2147483648D)
            b.appendText(String.valueOf((int) val));
        else
            getPrimary().getContext().getNumberFormat().formatNumber(val, b, getPrimary().getContext().getNumberFormat().symbols().decimalSeparator);
    }

    @Override
    protected void applyValue(boolean flag)
            throws NoValueException {
    }

    @Override
    protected void update(boolean force)
            throws NoValueException {
        // Bucketing applies only to a field in shrink mode that is neither grouped nor vertical;
        // otherwise the filter detaches and builds no labels.
        if (!getPrimary().getShrink() || getPrimary().getGrouped() || getPrimary().getVertical()) {
            detach();
            return;
        }
        double orgLower = getLower();
        double orgUpper = getUpper();
        // Starting from the extreme doubles lets the first item replace both; with no items and
        // both flags set, lower ends above upper and the check below throws.
        double minValue = 1.7976931348623157E+308D;
        double maxValue = -1.7976931348623157E+308D;
        if (isActive() || isIgnoreEmpty()) {
            int count = getPrimary().getSizeCount();
            for (int idx = 0; idx < count; idx++) {
                double val = getPrimary().peekItem(idx).getNumber();
                if (val < minValue)
                    minValue = val;
                if (val > maxValue)
                    maxValue = val;
            }

        }
        if (isActive())
            setLower(minValue);
        if (isIgnoreEmpty())
            setUpper(maxValue);
        if (force)
            clearValues();
        double threshold = getThreshold();
        double lowerLimit = getLower();
        double upperLimit = getUpper();
        if (lowerLimit > upperLimit) {
            detach();
            throw new NoValueException("EndingLessThanStart");
        }
        // Bucket count plus room for the overflow slots: 0..10 with width 5 gives 2 + 3 = 5, and
        // the loops below write four labels "<0", "0-5", "5-10", ">10".
        int itemCount = (int) ((upperLimit - lowerLimit) / threshold) + 3;
        if (itemCount > 32500) {
            detach();
            throw new NoValueException("TooManyItems");
        }
        setLimitCount(itemCount);
        TextBuffer b = new TextBuffer();
        // The '<' slot is written fresh on a full rebuild (index -1), or relabelled in place at
        // index 0 when only the lower limit moved.
        if (force || orgLower != lowerLimit) {
            b.append('<');
            appendNumber(b, getLower());
            getPrimary().putNamedRef(b, force ? -1 : 0, false);
        }
        int catIdx = force ? -1 : getSize() - 1;
        double lastLower = lowerLimit;
        // Old slots can be kept only if the lower limit moved by whole widths; old 0 and new 3
        // with width 5 leaves remainder 3, so every label is rebuilt.
        if (!force && (lowerLimit - orgLower) % getThreshold() != 0.0D) {
            force = true;
            clearLimits();
            catIdx = -1;
        }
        int ipos = 1;
        if (!force) {
            int refIndex = 1;
            // Emits buckets that now lie below the old lower limit, at indices from 1; the
            // 0.99999999999999 factor keeps a start that only rounds to the upper limit from
            // opening a bucket.
            for (; lastLower < orgLower && lastLower < 0.99999999999999D * upperLimit; lastLower = lowerLimit + (double) ipos++ * threshold) {
                double nextUpper = lowerLimit + (double) ipos * threshold;
                b.clear();
                appendNumber(b, lastLower);
                b.append('-');
                // In rotated mode with a whole-number width, each range ends one below the next
                // start unless it ends at the upper limit, so 0..10 by 5 gives "0-4" and "5-10".
                if (getPrimary().getRotated() && Math.IEEEremainder(threshold, 1.0D) == 0.0D && (nextUpper < 0.99999999999999D * upperLimit || nextUpper > 1.00000000000001D * upperLimit))
                    nextUpper--;
                appendNumber(b, nextUpper);
                getPrimary().putNamedRef(b, refIndex++, false);
            }
            // If the lower limit rose, refIndex skips one old slot per width (old 0, new 10, width
            // 5 gives 3); past the old upper limit no old slot remains, so it becomes -1.
            if (lastLower > orgLower) {
                if (lastLower > orgUpper)
                    refIndex = -1;
                else
                    refIndex += (int) ((lastLower - orgLower) / threshold);
            }
            if (refIndex > 0 && lastLower < 0.99999999999999D * upperLimit) {
                for (; lastLower < orgUpper && lastLower <= upperLimit; lastLower = lowerLimit + (double) ipos++ * threshold) {
                    double nextUpper = lowerLimit + (double) ipos * threshold;
                    if ((nextUpper >= upperLimit || nextUpper >= orgUpper) && upperLimit != orgUpper)
                        break;
                    b.clear();
                    appendNumber(b, lastLower);
                    b.append('-');
                    if (getPrimary().getRotated() && Math.IEEEremainder(threshold, 1.0D) == 0.0D && (nextUpper < 0.99999999999999D * upperLimit || nextUpper > 1.00000000000001D * upperLimit))
                        nextUpper--;
                    appendNumber(b, nextUpper);
                    getPrimary().putNamedRef(b, refIndex++, true);
                }
            }
            catIdx = upperLimit != orgUpper ? -1 : getSize() - 1;
        }
        // Writes every remaining bucket with index -1; on a full rebuild this is the only range
        // loop that runs.
        for (; lastLower < 0.99999999999999D * upperLimit; lastLower = lowerLimit + (double) ipos++ * threshold) {
            double nextUpper = lowerLimit + (double) ipos * threshold;
            b.clear();
            appendNumber(b, lastLower);
            b.append('-');
            if (getPrimary().getRotated() && Math.IEEEremainder(threshold, 1.0D) == 0.0D && (nextUpper < 0.99999999999999D * upperLimit || nextUpper > 1.00000000000001D * upperLimit))
                nextUpper--;
            appendNumber(b, nextUpper);
            getPrimary().putNamedRef(b, -1, false);
        }

        b.clear();
        b.append('>');
        appendNumber(b, lastLower);
        getPrimary().putNamedRef(b, catIdx, true);
        if (force)
            getPrimary().incrementDepth();
        else
            clearLimits();
        getPrimary().commit();
    }

    @Override
    protected void rebuild() {
        int itemCount = getPrimary().getContext().getCalcCount();
        hideValue(itemCount);
        for (int i = 0; i < itemCount; i++)
            putValue(i, getCategoryAt(getPointBack(i).getNumber()));

    }

    /**
     * Values below the lower limit go to slot 0 and above the upper to the last slot; the upper
     * limit itself joins the last range slot. Lower 0, width 5, value 7: 1.4 truncates to 1, plus
     * one is slot 2, "5-10".
     */
    protected com.selnotia.ss.pivot.CellValue getCategoryAt(double val) {
        int idx;
        if (val < getLower())
            idx = 0;
        else if (val > getUpper())
            idx = getSize() - 1;
        else if (val == getUpper())
            idx = getSize() - 2;
        else
            idx = (int) com.selnotia.math.ByteConverter.round((val - getLower()) / getThreshold(), 0xe) + 1;
        return getPointAhead(idx);
    }

    @Override
    protected void detach() {
        (isRoot() ? getPrimary() : getSecondary()).incrementDepth();
        getPrimary().setStrike(false);
        getPrimary().setGroup(null);
    }

    private double start;
    private double end;
}
