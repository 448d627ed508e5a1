package com.selnotia.ss.pivot;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedIndexed;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;

/**
 * An item of a pivot field: a value with its place in the field's item list, its sort key and
 * whether it only holds the place of an item still to come.
 */
public class CellValue extends com.selnotia.util.CellValue implements PivotField4 {

    /**
     * The items of a field in the order they were added. Unless allowsDuplicates, an item equal
     * to one in the list is not added again.
     */
    public static class ColumnList {
        private ArrayList<CellValue> items = new ArrayList<CellValue>();
        private final BitSet hidden = new BitSet();

        public boolean allowsDuplicates() {
            return false;
        }

        public void add(Object value) {
            CellValue item = (CellValue) value;
            if (!allowsDuplicates() && item != null && indexOf(item) >= 0)
                return;
            items.add(item);
        }

        public void insert(int index, CellValue item) {
            items.add(index, item);
        }

        public void set(int index, CellValue item) {
            items.set(index, item);
        }

        public void set(CellValue item, int index) {
            set(index, item);
        }

        public CellValue get(int index) {
            return items.get(index);
        }

        public CellValue getItem(int index) {
            return items.get(index);
        }

        public CellValue elementAt(int index) {
            return items.get(index);
        }

        public int size() {
            return items.size();
        }

        public int getCount() {
            return items.size();
        }

        /**
         * The position of the first item of equal value, or -1.
         */
        public int indexOf(CellValue item) {
            for (int i = 0; i < items.size(); i++) {
                CellValue v = items.get(i);
                if (v == item || (v != null && item != null && v.equalsValue(item)))
                    return i;
            }
            return -1;
        }

        /**
         * The position of the first item whose text, in env, equals text without regard to case,
         * or -1.
         */
        public int indexOf(TextBuffer text, FormatEnv env) {
            for (int i = 0; i < items.size(); i++) {
                CellValue v = items.get(i);
                if (v != null && v.getText(env).compareTo(env, text, true) == 0)
                    return i;
            }
            return -1;
        }

        public void clear() {
            items.clear();
            hidden.clear();
        }

        /**
         * Numbers each item by its position; the items stay.
         */
        public void reset() {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i) != null)
                    items.get(i).setLegacyNewIndex(i);
        }

        public void initialize() {
            items = new ArrayList<CellValue>();
            hidden.clear();
        }

        /**
         * Drops the empty and unused items from count on, keeping the order of the others.
         */
        public void truncate(int count) {
            for (int i = items.size(); --i >= count;)
                if (items.get(i) == null || items.get(i).isUnusedIndexFlag())
                    items.remove(i);
        }

        /**
         * Drops the empty places left by set(i, null) and numbers each item by its position.
         */
        public void compact() {
            items.removeIf(item -> item == null);
            for (int i = 0; i < items.size(); i++)
                items.get(i).setLegacyNewIndex(i);
        }

        public void ensureCapacity(int capacity) {
            items.ensureCapacity(capacity);
        }

        public void setCapacity(int capacity) {
            items.ensureCapacity(capacity);
        }

        public void trimToSize() {
            items.trimToSize();
        }

        /**
         * Ends the filling of the list; it keeps only the room its items need.
         */
        public void seal() {
            items.trimToSize();
        }

        public void setVisible(int index, boolean visible) {
            hidden.set(index, !visible);
        }

        /**
         * Makes this list hold the copies of the items of source made in ci.
         */
        public void copy(ColumnList source, CopyInfo ci) {
            items = new ArrayList<CellValue>(source.items.size());
            for (CellValue item : source.items)
                items.add(item == null ? null : (CellValue) item.copyShared(ci));
            hidden.clear();
            hidden.or(source.hidden);
        }

        /**
         * Makes this list hold the same items as source.
         */
        public void copyItems(ColumnList source, CopyInfo ci) {
            items = new ArrayList<CellValue>(source.items);
            hidden.clear();
            hidden.or(source.hidden);
        }

        /**
         * True when other holds items of equal values in the same order.
         */
        public boolean equals(ColumnList other, CopyInfo ci) {
            if (other == null || other.items.size() != items.size())
                return false;
            for (int i = 0; i < items.size(); i++) {
                CellValue a = items.get(i);
                CellValue b = other.items.get(i);
                if (a != b && (a == null || b == null || !a.equalsValue(b)))
                    return false;
            }
            return true;
        }
    }

    /**
     * packedState holds either a marker (-9 uninitialized, -5 used, -1 unused) or an index shifted
     * left by 2, with low bits 0 for a copy or legacy index and 3 for a negative legacy index.
     */
    private int packedState = -9;
    private int sortKey;
    private boolean placeholder;
    private boolean laidOut;
    private long token;

    private static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

    /**
     * The c attribute of the item: the caption shown for it.
     */
    public String comment;
    private boolean blank;
    private WorkbookSheet.SheetListener owner;
    private Calendar baseDate;

    public CellValue() {
    }

    public CellValue(byte type, double number) {
        super(type, number);
    }

    protected CellValue(CellValue from, CopyInfo ci) {
        super(from, ci);
    }

    /**
     * The value as the key a field's lookup tables hold it under: a Double for a number, the
     * TextBuffer for text, a Boolean, an Integer for an error code, the packed date (a Long) for a
     * date, or null when empty.
     */
    public Object getKey() {
        if (isText())
            return text;
        return isDate() ? toObject() : getValueObject();
    }

    /**
     * The value as a kind of item holds it: a packed date as a Long; else the value object.
     */
    protected Object toObject() {
        return getValueObject();
    }

    /**
     * The value as an object: a Double for a number, a String for text, a Boolean, an Integer
     * for an error code, or null when empty. Values of different kinds never compare equal.
     */
    public Object getValueObject() {
        if (isError())
            return Integer.valueOf((int) number);
        if (isNumber())
            return Double.valueOf(number);
        if (isText())
            return text == null ? "" : text.toString();
        if (isBool())
            return Boolean.valueOf(number != 0.0);
        return null;
    }

    /**
     * The caption of the item as a field shows it, or null for an empty item.
     */
    public TextBuffer formatCriteria(FormatEnv env) {
        return isEmpty() ? null : new TextBuffer(getText(env));
    }

    /**
     * Writes the value of the item into target.
     */
    public void writeTo(com.selnotia.util.CellValue target) {
        target.assign(this);
    }

    public int getSortKey() {
        return sortKey;
    }

    public TextBuffer getText() {
        return text;
    }

    public String getString() {
        return text == null ? null : text.toString();
    }

    public boolean isDefined() {
        return hasValue();
    }

    /**
     * True for an item that refers to cells rather than holding a value.
     */
    public boolean isReference() {
        return type > 4;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * An item that holds the place of one still to come, and that no field uses, may be dropped.
     */
    /**
     * The item as a filter rule names it: its text, or null for an item that holds no text.
     */
    public TextBuffer getRange() {
        return getText();
    }

    /**
     * True while the item is laid out: refreshLayout sets the mark and invalidate clears it.
     */
    public boolean isVisible() {
        return laidOut;
    }

    public void refreshLayout() {
        laidOut = true;
    }

    public void invalidate() {
        laidOut = false;
    }

    /**
     * A cache item is on no axis and takes no sort order or details of its own.
     */
    public boolean isRowField() {
        return false;
    }

    public boolean isColumnField() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * The position of the item among the items of its field.
     */
    public int getPosition() {
        return getLegacyNewIndex();
    }

    public void setAscending(boolean ascending) {
    }

    public void setShowDetail(boolean showDetail) {
    }

    public boolean isDisposable() {
        return placeholder && isUnusedIndexFlag();
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return copy(ci);
    }

    /**
     * A new item of the same kind and value, which copy then fills.
     */
    public Mutable copy(CopyInfo ci) {
        return new CellValue(this, ci);
    }

    /**
     * Appends the number as general-format text.
     */
    public static void appendNumber(CacheOwner owner, MutableCharBuffer out, double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            out.appendLong((long) value);
        else
            out.appendString(Double.toString(value));
    }

    @Override
    public void copy(Const source, CopyInfo ci) {
        super.copy(source, ci);
        CellValue from = (CellValue) source;
        sortKey = from.sortKey;
        packedState = from.packedState;
        placeholder = from.placeholder;
        comment = from.comment;
        blank = from.blank;
    }

    public boolean isCopied(CopyInfo ci) {
        return ci.contains(token);
    }

    /**
     * The copy of this item in the pass of ci, made on first use.
     */
    public SharedConst copyShared(CopyInfo ci) {
        if (ci == null)
            return this;
        if (ci.contains(token))
            return ci.get(token, this);
        CellValue copy = (CellValue) newInstance(ci);
        token = ci.register(this, copy);
        copy.copy(this, ci);
        return copy;
    }

    public void copyFrom(SharedConst source, CopyInfo ci) {
        copy(source, ci);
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
    public void bind(WorkbookSheet.SheetListener owner) {
        this.owner = owner;
    }

    public WorkbookSheet.SheetListener getOwner() {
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
        return false;
    }

    public boolean isMissingItem() {
        return isMissing();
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

    // -------------------- Indexed --------------------

    public boolean isUsedIndexFlag() {
        return packedState == -5;
    }

    /**
     * Only an unused item can become used.
     */
    public void setUsedIndexFlag() {
        if (packedState == -1)
            packedState = -5;
    }

    public boolean isUnusedIndexFlag() {
        return packedState == -1;
    }

    public void setUnusedIndexFlag() {
        packedState = -1;
    }

    public boolean isCopyIndex() {
        return (packedState & 0x3) == 0;
    }

    public int getCopyIndex() {
        return packedState >> 2;
    }

    public void setCopyIndex(int index, CopyInfo ci) {
        packedState = index << 2;
    }

    public void setCopyIndex(int index, Const source, CopyInfo ci) {
        setCopyIndex(index, ci);
    }

    public void prepareForCopy(IndexArray objects, int index, CopyInfo ci) {
        setCopyIndex(index, ci);
    }

    public void prepareForCopy(IndexArray objects, CopyInfo ci) {
        packedState = -1;
    }

    public int getLegacyNewIndex() {
        return packedState >> 2;
    }

    public void setLegacyNewIndex(int index) {
        packedState = (index << 2) | (index < 0 ? 0x3 : 0x0);
    }
}
