/*
 * Groups a date and time pivot field into buckets chosen by a unit code: by the index arithmetic
 * in findPoint, 1 and 2 index by second and minute, 3 by hour, 4 by day, 5 by month, 6 by quarter
 * and 7 by year. recalculate builds the ordered label list dayItems, with a leading item for
 * values below the lower bound and a trailing one for values above the upper bound. rebuild links
 * the field into its parent's group chain and maps each source point onto a label through
 * findPoint. Bounds, threshold and the active and ignore-empty flags come from the parent group
 * when one exists, and per-unit label lists are reused unless a complete rebuild is asked for.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.util.MutableArray;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DateFormatInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.SerialDateTime;
import com.selnotia.util.TextBuffer;

public class TimeAxis extends ValueFilter {
    /**
     * Single-bit masks for bit positions 0 through 6.
     */
    protected static final int[] BIT_MASKS = {1, 2, 4, 8, 16, 32, 64};
    private static final int[] MONTH_INDEX = {0, 1, 2, 0, 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7};
    private static final int[] UNIT_SIZES = {0, 62, 62, 26, 368, 14, 6, 2};
    /**
     * Days elapsed before month m, at index m, counting February as 29 days (31 + 29 = 60 before
     * March); findPoint adds the day of month, so the 5th of month 3 maps to 5 + 60 = 65.
     */
    private static final int[] CUMULATIVE_DAYS = {0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};
    protected static final int[] ERROR_CODES = {0, 0, 1073741861, 1073741862, 1073741863, 1073741864, 1073741865, 1073741866};
    /**
     * Calendar parts of the lower bound, set in rebuild; its year is the base for unit 7 and its
     * serial the base for day ranges.
     */
    private transient SerialDateTime baseTime = new SerialDateTime();
    /**
     * Holds the parts unpacked from a point's date bits in findPoint.
     */
    private transient SerialDateTime scratch = new SerialDateTime();
    private transient CellValue cursor2 = new CellValue((byte) 1, 0.0d);
    /**
     * True while update commits the primary field, so rebuild skips its own recalculate.
     */
    private boolean updating = false;
    /**
     * Set when day ranges cannot be built because the workbook's format 14 is not a date; flush
     * then calls rebuild.
     */
    private boolean dirty = false;
    /**
     * Ordered labels of the current grouping, index 0 being the below-start item; every position
     * findPoint returns indexes this list.
     */
    private final MutableArray dayItems = new MutableArray(com.selnotia.ss.pivot.CellValue.class);
    /**
     * Per-unit label caches that survive recalculation, since only dayItems is cleared each time;
     * hourItems serves both units 1 and 2.
     */
    private final MutableArray hourItems = new MutableArray(com.selnotia.ss.pivot.CellValue.class);
    private final MutableArray hour24Items = new MutableArray(com.selnotia.ss.pivot.CellValue.class);
    private final MutableArray dayOfYearItems = new MutableArray(com.selnotia.ss.pivot.CellValue.class);
    private final MutableArray monthItems = new MutableArray(com.selnotia.ss.pivot.CellValue.class);
    private final MutableArray quarterItems = new MutableArray(com.selnotia.ss.pivot.CellValue.class);
    private int unit;
    /**
     * Group of the secondary field, or null when there is none; bounds and flags are then read
     * from or forwarded to it.
     */
    private final PackedRangeCell parent;

    /**
     * Marks the primary field struck; with a secondary field, takes its group as parent and marks
     * the primary grouped.
     */
    public TimeAxis(FieldValue lower, FieldValue upper, int limit, int metaIndex) {
        super(lower, upper, limit, metaIndex);
        getPrimary().setStrike(true);
        if (upper != null) {
            this.parent = (PackedRangeCell) upper.getGroup();
            getPrimary().setGrouped(true);
            return;
        }
        this.parent = null;
    }

    /**
     * Needs a secondary field, which is copied along with the primary; the size and the context's
     * calc count are passed on.
     */
    @Override 
    public Mutable createInstance(CopyInfo target) {
        FieldValue dst2 = (FieldValue) getPrimary().copy(target);
        FieldValue parent2 = (FieldValue) getSecondary().copy(target);
        return new TimeAxis(dst2, parent2, getSize(), getPrimary().getContext().getCalcCount());
    }

    @Override 
    public void copyFrom(Const source, CopyInfo target) {
        // The unit is taken first, before the base class copies the rest.
        this.unit = ((TimeAxis) source).unit;
        super.copyFrom(source, target);
    }

    protected int getUnit() {
        return this.unit;
    }

    protected void setUnit(int value) {
        this.unit = value;
    }

    /**
     * Maps a raw value, truncated to a short, to its label. Units 1 to 3 shift it past the leading
     * item (13 gives index 14), units 5 and 6 use it as is, unit 7 subtracts the base year and
     * adds one, and unit 4 or any other unit goes through findPoint on the value's date bits.
     */
    @Override 
    protected com.selnotia.ss.pivot.CellValue createPoint(CellValue item, FormatEnv owner) {
        int offset = (short) ((int) item.number);
        switch (this.unit) {
            case 1:
            case 2:
            case 3:
                return getPointAhead(offset + 1);
            case 4:
            default:
                return findPoint(ColumnFormula.toDateBits(owner, item.number), item.number, false);
            case 5:
            case 6:
                return getPointAhead(offset);
            case 7:
                return getPointAhead((offset + 1) - this.baseTime.year);
        }
    }

    /**
     * When a parent group exists, this and the following flag and threshold accessors read from
     * and write to it instead of this instance.
     */
    @Override 
    public double getThreshold() {
        if (this.parent != null) {
            return this.parent.getThreshold();
        }
        return super.getThreshold();
    }

    @Override 
    public void setThreshold(double value) {
        if (this.parent != null) {
            this.parent.setThreshold(value);
        } else {
            super.setThreshold(value);
        }
    }

    @Override 
    public boolean isActive() {
        if (this.parent != null) {
            return this.parent.isActive();
        }
        return super.isActive();
    }

    @Override 
    public void setActive(boolean value) {
        if (this.parent != null) {
            this.parent.setActive(value);
        } else {
            super.setActive(value);
        }
    }

    @Override 
    public boolean isIgnoreEmpty() {
        if (this.parent != null) {
            return this.parent.isIgnoreEmpty();
        }
        return super.isIgnoreEmpty();
    }

    @Override 
    public void setIgnoreEmpty(boolean value) {
        if (this.parent != null) {
            this.parent.setIgnoreEmpty(value);
        } else {
            super.setIgnoreEmpty(value);
        }
    }

    /**
     * Bounds and start and end bits are read only from the parent, so these need a secondary
     * field.
     */
    @Override 
    public double getLower() {
        return this.parent.getLower();
    }

    @Override 
    public void setLower(double value) {
    }

    public long getStartBits() {
        return this.parent.getStartBits();
    }

    public void setTimeParts(int minute, int hour, int day, int month, int year, int trigger) {
    }

    public void setTimePartsRaw(int minute, int hour, int day, int month, int year, int trigger) {
    }

    @Override 
    public double getUpper() {
        return this.parent.getUpper();
    }

    @Override 
    public void setUpper(double value) {
    }

    public long getEndBits() {
        return this.parent.getEndBits();
    }

    @Override 
    protected void applyValue(boolean complete) throws NoValueException {
    }

    @Override 
    protected void update(boolean complete) throws NoValueException {
        recalculate(complete);
        this.updating = true;
        getPrimary().commit();
        this.updating = false;
    }

    /**
     * Rebuilds dayItems as start item, unit items, end item. The old bounds and bits are captured
     * first so that, when complete is false, only labels outside the old span are passed to
     * putTextItem as changed. It detaches and throws when the lower bound exceeds the upper, or
     * when a day grouping would need more than 32500 items.
     */
    private void recalculate(boolean complete) throws NoValueException {
        FormatEnv env = getPrimary().getContext().getNumberFormat();
        DateFormatInfo info = env.getProfile();
        NumberFormatCode formatter = new NumberFormatCode();
        TextRunBuilder target = new TextRunBuilder();
        TextRunBuilder t2 = new TextRunBuilder();
        double oldLower = getLower();
        double oldUpper = getUpper();
        long oldStart = getStartBits();
        long oldEnd = getEndBits();
        double lowerValue = Double.MAX_VALUE;
        double upperValue = Double.MIN_VALUE;
        this.dayItems.clear();
        // The smallest and largest values of the primary field's items are gathered only when a
        // flag will use them.
        if (isActive() || isIgnoreEmpty()) {
            int size = getPrimary().getSizeCount();
            for (int i = 0; i < size; i++) {
                double current = getPrimary().peekItem(i).getValue();
                if (current < lowerValue) {
                    lowerValue = current;
                }
                if (current > upperValue) {
                    upperValue = current;
                }
            }
        }
        // Example: values 10.3 to 15.8 pass 10 to setLower and floor(15.8 + 1) = 16 to setUpper.
        if (isActive()) {
            setLower(Math.floor(lowerValue));
        }
        if (isIgnoreEmpty()) {
            setUpper(Math.floor(upperValue + 1.0d));
        }
        if (getLower() > getUpper()) {
            detach();
            throw new NoValueException("EndingLessThanStart");
        }
        // complete clears all values; otherwise the existing ones are refreshed and kept.
        if (complete) {
            clearValues();
        } else {
            refresh();
        }
        double newLower = getLower();
        double newUpper = getUpper();
        long newStart = getStartBits();
        long newEnd = getEndBits();
        this.cursor2.setNumber(newLower);
        formatter.parse(env, new TextBuffer(info.getFormatString((short) 16)), null, info);
        formatter.renderTo(env, this.cursor2, target);
        // Leading item, labelled with the lower bound and flagged changed when the start bits
        // moved.
        this.dayItems.append(getPrimary().putTextItem(target, complete || oldStart != newStart));
        if (this.unit == 7) {
            // The year sits in bits 48 and up of the start and end bits; one label per year from
            // start to end, so a start year s and end year s + 2 give three labels, with only
            // years outside the old span flagged changed.
            int end = (int) (newEnd >> 48 & 0xffffL);
            int start = (int) (newStart >> 48 & 0xffffL);
            int oldEndYear = (int) (oldEnd >> 48 & 0xffffL);
            int oldStartYear = (int) (oldStart >> 48 & 0xffffL);
            for (int i2 = start; i2 <= end; i2++) {
                target.clear();
                target.appendNumber(i2);
                this.dayItems.append(getPrimary().putTextItem(target, complete || i2 < oldStartYear || i2 > oldEndYear));
            }
        } else if (this.unit != 4 || getThreshold() <= 1.0d) {
            this.cursor2.setNumber(0.0d);
            switch (this.unit) {
                case 1:
                case 2:
                    // The 60 labels are built once and reused unless complete.
                    if (complete || this.hourItems.isEmpty()) {
                        this.hourItems.clear();
                        int k = 0;
                        while (k < 60) {
                            target.append(info.timeSeparator);
                            target.appendDecimalFixed(k, 2);
                            addItem(target, this.hourItems);
                            k++;
                        }
                        break;
                    } else {
                        addAll(this.hourItems);
                        break;
                    }
                case 3:
                    formatter.parse(env, new TextBuffer(info.getFormatString((short) 12)), null, info);
                    // One hour as a fraction of a day (1/24); the cursor steps through 24 hourly
                    // times from 0.
                    double delta = 0.041666666666666664d;
                    this.cursor2.number = 0.0d;
                    if (complete || this.hour24Items.isEmpty()) {
                        this.hour24Items.clear();
                        int k3 = 0;
                        while (k3 < 24) {
                            formatter.renderTo(env, this.cursor2, target);
                            addItem(target, this.hour24Items);
                            k3++;
                            CellValue cellValue = this.cursor2;
                            cellValue.number += delta;
                        }
                        break;
                    } else {
                        addAll(this.hour24Items);
                        break;
                    }
                case 4:
                    // Renders 366 consecutive serials from 35065 with format 13, one label per
                    // day-of-year slot.
                    this.cursor2.setNumber(35065.0d);
                    formatter.parse(env, new TextBuffer(info.getFormatString((short) 13)), null, info);
                    if (complete || this.dayOfYearItems.isEmpty()) {
                        this.dayOfYearItems.clear();
                        int k4 = 0;
                        while (k4 < 366) {
                            formatter.renderTo(env, this.cursor2, target);
                            addItem(target, this.dayOfYearItems);
                            k4++;
                            CellValue cellValue2 = this.cursor2;
                            cellValue2.number += 1.0d;
                        }
                        break;
                    } else {
                        addAll(this.dayOfYearItems);
                        break;
                    }
                case 5:
                    if (complete || this.monthItems.isEmpty()) {
                        this.monthItems.clear();
                        int k5 = 1;
                        while (k5 <= 12) {
                            target.append(info.getMonthFormat(k5));
                            // Unless complete, a month the group already holds (read or copied) keeps its place.
                            com.selnotia.ss.pivot.CellValue month = getPrimary().putTextItem(target, complete);
                            this.dayItems.append(month);
                            this.monthItems.append(month);
                            k5++;
                        }
                        break;
                    } else {
                        addAll(this.monthItems);
                        break;
                    }
                case 6:
                    // Four quarter labels taken from the alternate string table.
                    if (complete || this.quarterItems.isEmpty()) {
                        this.quarterItems.clear();
                        target.appendText(AlternateStringTable.obtain(env).stringAt(1073741816 + 28));
                        addItem(target, this.quarterItems);
                        target.appendText(AlternateStringTable.obtain(env).stringAt(1073741816 + 29));
                        addItem(target, this.quarterItems);
                        target.appendText(AlternateStringTable.obtain(env).stringAt(1073741816 + 30));
                        addItem(target, this.quarterItems);
                        target.appendText(AlternateStringTable.obtain(env).stringAt(1073741816 + 31));
                        addItem(target, this.quarterItems);
                        break;
                    } else {
                        addAll(this.quarterItems);
                        break;
                    }
            }
        } else {
            FieldValue pf2 = getPrimary();
            WorkbookSheet sheet = pf2.getContext();
            NumberFormatCode base = sheet.getWorkbook().getFormat(14);
            // Ranges need the workbook's format 14 to be a date format; otherwise the grouping is
            // reset and marked dirty for a later rebuild.
            if (base.isDate()) {
                if (!complete) {
                    // If the lower bound moved by a number of days that is not a multiple of the
                    // threshold, every range boundary shifts, so the rebuild becomes complete and
                    // the limits are cleared.
                    int lowerOffs = ((int) newLower) - ((int) oldLower);
                    if (((double) lowerOffs) % getThreshold() != 0.0d) {
                        complete = true;
                        clearLimits();
                    }
                }
                // Range count plus the two edge items: lower 100, upper 120, threshold 7 gives
                // (120 + 6 - 100) / 7 + 2 = 5.71, truncated to 5, for ranges starting at 100, 107
                // and 114.
                int count = (int) ((newUpper + (getThreshold() - 1.0d) - newLower) / getThreshold() + 2.0d);
                if (count > 32500) {
                    detach();
                    throw new NoValueException("TooManyItems");
                }
                setLimitCount(count);
                int lastDay = (int) newUpper;
                int firstDay = (int) newLower;
                int oldLastDay = (int) oldUpper;
                int oldFirstDay = (int) oldLower;
                // Each label is start text, the separator string, then end text, the end being
                // start + threshold - 1 clipped to the upper bound (114 to 120 here).
                for (int i3 = firstDay; i3 <= newUpper; i3 = (int) (i3 + getThreshold())) {
                    this.cursor2.number = (double) i3;
                    base.renderTo(env, this.cursor2, target);
                    target.append(AlternateStringTable.obtain(env).stringAt(1073741862));
                    this.cursor2.number = ((double) i3) + (getThreshold() - 1.0d);
                    if (this.cursor2.number > newUpper) {
                        this.cursor2.number = (double) ((int) newUpper);
                    }
                    base.renderTo(env, this.cursor2, t2);
                    target.appendRuns(t2);
                    this.dayItems.append(getPrimary().putTextItem(target, complete || i3 < oldFirstDay || i3 > oldLastDay));
                }
            } else {
                onReset();
                this.dirty = true;
            }
        }
        // Trailing item, labelled with the upper bound and flagged changed when the end bits
        // moved.
        this.cursor2.setNumber(newUpper);
        formatter.parse(env, new TextBuffer(info.getFormatString((short) 17)), null, info);
        formatter.renderTo(env, this.cursor2, target);
        this.dayItems.append(getPrimary().putTextItem(target, complete || oldEnd != newEnd));
        // A complete rebuild bumps the field's depth; a partial one clears the limits.
        if (complete) {
            getPrimary().incrementDepth();
        } else {
            clearLimits();
        }
    }

    /**
     * Adds a label flagged as changed to both the full list and the given cache.
     */
    private void addItem(TextBuffer text, MutableArray collection) {
        com.selnotia.ss.pivot.CellValue item = getPrimary().putTextItem(text, true);
        this.dayItems.append(item);
        collection.append(item);
    }

    /**
     * Reuses cached labels, marking each as used, and appends them to the full list in cache
     * order.
     */
    private void addAll(MutableArray collection) {
        int size = collection.size();
        for (int j = 0; j < size; j++) {
            com.selnotia.ss.pivot.CellValue item = (com.selnotia.ss.pivot.CellValue) collection.get(j);
            item.setUsedIndexFlag();
            this.dayItems.append(item);
        }
    }

    @Override 
    protected void flush() {
        if (this.dirty) {
            rebuild();
        }
    }

    /**
     * Outside update it first recalculates and stops silently if that throws. A child grouping
     * joins the parent's chain: the first child becomes the parent's next with the secondary as
     * prev, later ones are linked after the parent's current overlay, and the new child then
     * becomes the overlay. Finally each source point is mapped to its label.
     */
    @Override 
    protected void rebuild() {
        if (!this.updating) {
            try {
                recalculate(false);
            } catch (NoValueException e) {
                return;
            }
        }
        FieldValue pf = getPrimary();
        if (!isRoot()) {
            if (getPrev() == null) {
                if (this.parent.getNext() == null) {
                    this.parent.setNext(pf);
                    setPrev(getSecondary());
                } else {
                    setPrev(this.parent.getOverlay());
                    this.parent.getOverlay().getGroup().setNext(pf);
                }
            }
            getSecondary().getGroup().setOverlay(pf);
        }
        this.baseTime.computeTimeAtNoEra(getLower(), 0);
        int length = pf.getContext().getCalcCount();
        hideValue(length);
        for (int index = 0; index < length; index++) {
            ColumnFormula item = (ColumnFormula) getPointBack(index);
            // Passing true sends values below or above the bounds to the edge items.
            com.selnotia.ss.pivot.CellValue point = findPoint(item.getSerial(), item.getValue(), true);
            putValue(index, point);
        }
    }

    private com.selnotia.ss.pivot.CellValue getPointAt2(int i) {
        return (com.selnotia.ss.pivot.CellValue) this.dayItems.get(i);
    }

    /**
     * With upper set, values whose floor lies before the lower bound or after the upper bound go
     * to the edge items. The date bits are unpacked as second in bits 0–7, minute 8–15, hour
     * 16–23, day 24–31, month 32–39 and year 48–62, and the unit picks the index: hour 13 gives
     * 14; month 8 as a quarter gives (8 + 2) / 3 = 3; a year two after the base gives 3; a 7-day
     * range 100 days after the base gives 100 / 7 + 1 = 15.
     */
    private com.selnotia.ss.pivot.CellValue findPoint(long item, double where, boolean upper) {
        if (upper) {
            if (Math.floor(where) < Math.floor(getLower())) {
                return getPointAt2(0);
            }
            if (Math.floor(where) > Math.floor(getUpper())) {
                return getPointAt2(getSize() - 1);
            }
        }
        this.scratch.second = (short) (int) (item & 0xffL);
        this.scratch.minute = (short) (int) ((item & 0xff00L) >> 8);
        this.scratch.hour24 = (short) (int) ((item & 0xff0000L) >> 16);
        this.scratch.day = (short) (int) ((item & 0xff000000L) >> 24);
        this.scratch.month = (short) (int) ((item & 0xff00000000L) >> 32);
        this.scratch.year = (short) (int) ((item & 0x7fff000000000000L) >> 48);
        this.scratch.serial = where;
        switch (this.unit) {
            case 1:
                return getPointAt2(1 + this.scratch.second);
            case 2:
                return getPointAt2(1 + this.scratch.minute);
            case 3:
                return getPointAt2(1 + this.scratch.hour24);
            case 4:
                if (getThreshold() <= 1.0d) {
                    return getPointAt2(this.scratch.day + CUMULATIVE_DAYS[this.scratch.month]);
                }
                return getPointAt2((int) ((Math.floor(this.scratch.serial) - Math.floor(this.baseTime.serial)) / getThreshold()) + 1);
            case 5:
                return getPointAt2(this.scratch.month);
            case 6:
                return getPointAt2((this.scratch.month + 2) / 3);
            case 7:
                return getPointAt2((this.scratch.year + 1) - this.baseTime.year);
            default:
                return null;
        }
    }

    /**
     * Detaches from the top of the chain: bumps its depth, removes every field linked through next
     * from the sheet, and clears its strike, underline and group.
     */
    @Override 
    protected void detach() {
        FieldValue pf = isRoot() ? getPrimary() : getSecondary();
        WorkbookSheet sheet = pf.getContext();
        pf.incrementDepth();
        FieldValue group = pf.getGroup().getNext();
        while (group != null) {
            sheet.removeValue(group);
            group = group.getGroup().getNext();
        }
        pf.setStrike(false);
        pf.setUnderline(false);
        pf.setGroup((SeriesBase)null);
    }
}
