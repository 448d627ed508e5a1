/*
 * Groups a numeric field into equal-width ranges and maps each record's number to one of them.
 * update writes named items on the primary field: "<start", one "a-b" item per interval, and a ">"
 * item for the end. update first takes new bounds, from the smallest and largest item values when
 * isActive or isIgnoreEmpty are set. It then rewrites every item on a full rebuild, or, when the
 * start moved by a whole number of intervals, writes new leading ranges and renames the old ones.
 * detach undoes the grouping when the field cannot be grouped or the range is unusable, and
 * findTick does the number-to-item mapping used by createPoint and rebuild.
 */
package com.selnotia.ss.pivot;

import com.selnotia.math.ByteConverter;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.NoValueException;

public class ValueAxis extends ValueFilter
{
    /**
     * Lower and upper bounds of the grouped range, read by findTick and update and copied by
     * copyState.
     */
    private double start;
    private double end;

    public ValueAxis(FieldValue field, int maxIndex, int recordCount)
    {
        super(field, null, maxIndex, recordCount);
        // Creating the axis marks its field grouped, and detach undoes this.
        getPrimary().setGrouped(true);
    }

    @Override
    public Mutable newInstance(com.selnotia.util.CopyInfo copyInfo)
    {
        // The copy gets the primary field copied with the same CopyInfo, this axis's size, and the
        // field's current record count.
        return new ValueAxis((FieldValue)getPrimary().getCopy(copyInfo), getSize(), getPrimary().getContext().getRecordCount());
    }

    @Override
    public void copyState(Const source, com.selnotia.util.CopyInfo copyInfo) {
        ValueAxis other = (ValueAxis)source;
        this.start = other.start;
        this.end = other.end;

        super.copyState(source, copyInfo);
    }

    @Override
    public final double getLower()
    {
        return this.start;
    }

    @Override
    public void setLower(double start) {
        this.start = start;
    }

    @Override
    public final double getUpper()
    {
        return this.end;
    }

    @Override
    public void setUpper(double end) {
        this.end = end;
    }

    @Override
    protected CellValue createPoint(com.selnotia.util.CellValue value, com.selnotia.util.FormatEnv context) {
        // Non-numeric values get no group and return null.
        return !value.isNumeric() ? null : findTick(value.number);
    }

    /**
     * Whole numbers within int range are written as plain integers, so 5.0 gives "5"; the range
     * check keeps the int cast from overflowing. Other values, such as 2.5, use the context's
     * number format with its decimal separator.
     */
    private void formatValue(com.selnotia.util.TextBuffer text, double value)
    {
        // whole numbers within int range are written without number formatting
        if ((Math.IEEEremainder(value, 1.0D) == 0.0D) && (value <= Integer.MAX_VALUE) && (value >= Integer.MIN_VALUE)) {
            text.appendString(String.valueOf((int)value));
        }
        else {
            getPrimary().getContext().getNumberFormat().formatNumber(value, text, getPrimary().getContext().getNumberFormat().symbols().decimalSeparator);
        }
    }

    @Override
    protected void applyValue(boolean rebuildAll)
            throws NoValueException
    {
    }

    @Override
    protected void update(boolean rebuildAll)
            throws NoValueException
    {
        // An unshrunk field or a formula field cannot be grouped, so the axis detaches without an
        // exception.
        if ((!getPrimary().getShrink()) || (getPrimary().isFormulaFlag()))
        {
            detach();
            return;
        }

        double oldStart = getLower();
        double oldEnd = getUpper();
        // If the field has no items, min and max keep these extremes; with both flags set, lower
        // then exceeds upper and the check below throws.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        if ((isActive()) ||
                (isIgnoreEmpty())) {
            int count = getPrimary().getItemCount();
            for (int i = 0; i < count; i++) {
                double value = getPrimary().getIndexedItem(i).getNumber();
                if (value < min)
                    min = value;
                if (value > max) {
                    max = value;
                }
            }

        }

        if (isActive()) {
            setLower(min);
        }
        if (isIgnoreEmpty()) {
            setUpper(max);
        }
        if (rebuildAll) {
            adjustRange();
        }
        double interval = getThreshold();
        double newStart = getLower();
        double newEnd = getUpper();

        if (newStart > newEnd) {
            detach();
            throw new NoValueException("EndingLessThanStart");
        }
        // For example, bounds 0 and 100 with interval 10 give 100/10 + 3 = 13. Counts above 524287
        // detach without an exception.
        int itemCount = (int)((newEnd - newStart) / interval) + 3;
        if (itemCount > 524287) {
            detach();
            return;
        }
        setLimitCount(itemCount);
        TextBuffer text = new TextBuffer();

        // The "<start" item is rewritten only on a full rebuild or when the start changed, with
        // index -1 on a full rebuild and 0 otherwise.
        if ((rebuildAll) || (oldStart != newStart))
        {
            text.append('<');
            formatValue(text, getLower());
            getPrimary().putNamedRef(text, rebuildAll ? -1 : 0, false);
        }

        int lastIndex = rebuildAll ? -1 : getSize() - 1;

        // a start shift that is not a whole number of intervals forces a full rebuild
        if ((!rebuildAll) && (newStart - oldStart) % getThreshold() != 0.0D)
        {
            rebuildAll = true;
            clearLimits();
            lastIndex = -1;
        }

        double lower = newStart;
        int step = 1;

        if (!rebuildAll)
        {
            int index = 1;
            // Writes the ranges that lie before the old start at indices from 1. The
            // 0.99999999999999 factor stops a range from starting at newEnd because of rounding.
            for (; (lower < oldStart) && (lower < 0.99999999999999D * newEnd); lower = newStart + step++ * interval)
            {
                double upper = newStart + step * interval;
                text.clear();
                formatValue(text, lower);
                text.append('-');

                // With a rotated field and a whole-number interval, each upper bound except one
                // equal to newEnd drops by 1, so interval 10 over 0..100 gives "0-9" through
                // "80-89" and then "90-100".
                if ((getPrimary().getRotated()) && (Math.IEEEremainder(interval, 1.0D) == 0.0D)
                        && ((upper < 0.99999999999999D * newEnd) || (upper > 1.00000000000001D * newEnd))) {
                    upper -= 1.0D;
                }
                formatValue(text, upper);
                getPrimary().putNamedRef(text, index++, false);
            }

            // Moves the index past old ranges that now lie before lower; a lower beyond the old
            // end sets -1, which skips the renaming loop.
            if (lower > oldStart) {
                if (lower > oldEnd)
                    index = -1;
                else {
                    index += (int)((lower - oldStart) / interval);
                }
            }

            if ((index > 0) && (lower < 0.99999999999999D * newEnd))
            {
                // Rewrites the ranges that overlap the old range at their existing indices,
                // passing true, and stops before the last range when the end changed.
                for (; (lower < oldEnd) && (lower <= newEnd); lower = newStart + step++ * interval)
                {
                    double upper = newStart + step * interval;
                    if (((upper >= newEnd) || (upper >= oldEnd)) && (newEnd != oldEnd)) break;
                    text.clear();
                    formatValue(text, lower);
                    text.append('-');

                    if ((getPrimary().getRotated()) && (Math.IEEEremainder(interval, 1.0D) == 0.0D)
                            && ((upper < 0.99999999999999D * newEnd) || (upper > 1.00000000000001D * newEnd))) {
                        upper -= 1.0D;
                    }
                    formatValue(text, upper);
                    getPrimary().putNamedRef(text, index++, true);
                }
            }

            lastIndex = newEnd != oldEnd ? -1 : getSize() - 1;
        }

        // Appends every remaining range up to the end with index -1.
        for (; lower < 0.99999999999999D * newEnd; lower = newStart + step++ * interval) {
            double upper = newStart + step * interval;
            text.clear();
            formatValue(text, lower);
            text.append('-');

            if ((getPrimary().getRotated()) && (Math.IEEEremainder(interval, 1.0D) == 0.0D)
                    && ((upper < 0.99999999999999D * newEnd) || (upper > 1.00000000000001D * newEnd))) {
                upper -= 1.0D;
            }
            formatValue(text, upper);
            getPrimary().putNamedRef(text, -1, false);
        }

        text.clear();
        text.append('>');
        // lower is now the first interval start at or just under newEnd, so 0..100 with interval
        // 10 gives ">100".
        formatValue(text, lower);
        getPrimary().putNamedRef(text, lastIndex, true);

        // A full rebuild raises the field's depth, while an incremental update clears the limits
        // instead; commit always comes last.
        if (rebuildAll)
            getPrimary().incrementDepth();
        else {
            clearLimits();
        }
        getPrimary().commit();
    }

    @Override
    protected void rebuild()
    {
        int count = getPrimary().getContext().getRecordCount();
        // hideValue runs first, and then every record is mapped again through findTick.
        hideValue(count);
        for (int i = 0; i < count; i++)
            putValue(i, findTick(getPointBack(i).getNumber()));
    }

    /**
     * Values below the lower bound go to point 0 and values above the upper bound go to the last
     * point. A value equal to the upper bound goes to the second-to-last point, so the top
     * boundary joins the last range rather than the ">" item. Other values use the interval
     * quotient, truncated, plus 1; with lower 0 and interval 10, the value 20 gives 2 + 1 = 3, the
     * range that starts at 20.
     */
    protected CellValue findTick(double value)
    {
        if (value < getLower())
            return getPointAhead(0);
        if (value > getUpper())
            return getPointAhead(getSize() - 1);
        if (value == getUpper()) {
            return getPointAhead(getSize() - 2);
        }

        return getPointAhead((int)ByteConverter.round((value - getLower()) / getThreshold(), 14) + 1);
    }

    /**
     * The depth is raised on the primary field when this axis is the root and on the secondary
     * otherwise, and then the primary is ungrouped and its group cleared.
     */
    @Override
    protected void detach()
    {
        (isRoot() ? getPrimary() : getSecondary()).incrementDepth();
        getPrimary().setGrouped(false);
        getPrimary().setGroup((SeriesBase) null);
    }
}
