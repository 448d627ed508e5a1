package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;

import java.util.Calendar;

/**
 * An item of a cache field: one of the field's shared items or the value of one record. It holds
 * a number, a boolean, an error code, nothing (a missing value) or, in its subclasses, a string
 * or a date. Its index is its position among the shared items of its field.
 */
public class SharedItem extends CellValue {
    private static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

    /**
     * The c attribute of the item: the caption shown for it.
     */
    public String comment;
    private boolean blank;
    private boolean missing;
    private PivotCache.Owner owner;
    private Calendar baseDate;

    /**
     * A missing value.
     */
    public SharedItem() {
        this.missing = true;
    }

    public SharedItem(double value) {
        super((byte) 1, value);
    }

    public SharedItem(boolean value) {
        super((byte) 3, value ? 1.0 : 0.0);
    }

    /**
     * An item of the given value type (0 empty, 1 number, 2 text, 3 boolean, 4 error).
     */
    protected SharedItem(byte type, double number) {
        super(type, number);
    }

    protected SharedItem(SharedItem from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    /**
     * An error item; code is 1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!, 5 #NAME?, 6 #NUM! or 7 #N/A.
     */
    public static SharedItem error(short code) {
        return new SharedErrorItem(code);
    }

    public static SharedItem missing() {
        return new SharedItem();
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new SharedItem(this, copyInfo);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        super.copy(source, copyInfo);
        SharedItem from = (SharedItem) source;
        this.comment = from.comment;
        this.blank = from.blank;
        this.missing = from.missing;
    }

    /**
     * A copy of the item for the copy operation of copyInfo.
     */
    public Const duplicate(CopyInfo copyInfo) {
        return clone(copyInfo);
    }

    /**
     * The date that serial dates of the item count from.
     */
    public void setBaseDate(Calendar baseDate) {
        this.baseDate = baseDate;
    }

    public Calendar getBaseDate() {
        return baseDate;
    }

    /**
     * Ties the item to the pivot table that shows its cache, before it is written.
     */
    public void bind(PivotCache.Owner owner) {
        this.owner = owner;
    }

    public PivotCache.Owner getOwner() {
        return this.owner;
    }

    /**
     * The position of the item among the shared items of its field.
     */
    public int getIndex() {
        return getLegacyNewIndex();
    }

    /**
     * True for an item that no field of a table shows yet.
     */
    public boolean isNew() {
        return isUnusedIndexFlag();
    }

    public double getNumberValue() {
        return getNumber();
    }

    public String getStringValue() {
        return getString();
    }

    public boolean getBooleanValue() {
        return getBoolean();
    }

    /**
     * The text of the error code, such as "#N/A".
     */
    public String getErrorText() {
        int code = getErrorCode();
        return code >= 1 && code <= ERROR_TEXTS.length ? ERROR_TEXTS[code - 1] : "#N/A";
    }

    public String getErrorValue() {
        return getErrorText();
    }

    public boolean isDate() {
        return false;
    }

    /**
     * The date of a date item, else null.
     */
    public Calendar getDate() {
        return null;
    }

    public Calendar getDateValue() {
        return getDate();
    }

    /**
     * True for a missing value (the m element).
     */
    public boolean isMissing() {
        return missing;
    }

    public boolean isMissingItem() {
        return missing;
    }

    /**
     * True for the item that stands for blank cells of the source.
     */
    public boolean isBlank() {
        return blank;
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }

    /**
     * True for a string item of a calculated item.
     */
    public boolean isFormula() {
        return false;
    }

    /**
     * The text the item shows: its caption when it has one, else its value.
     */
    public TextBuffer format(EngineContext context) {
        return new TextBuffer(toString());
    }

    @Override
    public String toString() {
        if (comment != null)
            return comment;
        if (missing || isEmpty())
            return "";
        if (isText())
            return getString();
        if (isBool())
            return getBoolean() ? "TRUE" : "FALSE";
        if (isError())
            return getErrorText();
        double value = getNumber();
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)
            return Long.toString((long) value);
        return Double.toString(value);
    }
}
