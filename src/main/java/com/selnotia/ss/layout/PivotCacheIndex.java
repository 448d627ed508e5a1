package com.selnotia.ss.layout;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.PropertyWriter;
import com.selnotia.util.ValueWriter;

/**
 * A cache item of one value type. A subclass gives its type code, its text, its order against
 * another item of its type and how it is written; numbers and dates also give their number.
 */
public abstract class PivotCacheIndex extends CacheItem implements ItemValue {

    /**
     * A new item with the same value.
     */
    public abstract Mutable copy(CopyInfo copyInfo);

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return copy(copyInfo);
    }

    @Override
    public void copyFrom(Const source, CopyInfo copyInfo) {
        super.copyFrom(source, copyInfo);
        setLegacyNewIndex(((CacheItem) source).getLegacyNewIndex());
    }

    /**
     * The value as a Java object: a Double, Integer or Long (a packed date); null for the others.
     */
    protected abstract Object toObject();

    /**
     * The text of the value, made with the owner's symbols; null when the value has none.
     */
    protected abstract MutableCharBuffer toBuffer(CacheOwner owner);

    protected abstract void writeTo(ValueWriter out);

    /**
     * Orders against another item of the same type.
     */
    protected abstract int compareWith(CacheOwner owner, PivotCacheIndex other, boolean allIndices,
            boolean indexSelection);

    protected boolean isDate() {
        return false;
    }

    protected boolean isTrue() {
        return false;
    }

    protected double toDouble() {
        return 0;
    }

    /**
     * Appends the number as general-format text.
     */
    protected static void appendNumber(CacheOwner owner, MutableCharBuffer out, double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            out.appendLong((long) value);
        else
            out.appendString(Double.toString(value));
    }

    @Override
    public MutableCharBuffer getLabel(CacheOwner owner) {
        return toBuffer(owner);
    }

    @Override
    public Object getValue() {
        return isNumber() || isDate() ? Double.valueOf(toDouble()) : toObject();
    }

    public double getNumber() {
        return toDouble();
    }

    public boolean isNumeric() {
        return isNumber() || isDate();
    }

    @Override
    protected int compareSameType(CacheOwner owner, CacheItem other, boolean allIndices, boolean indexSelection) {
        return compareWith(owner, (PivotCacheIndex) other, allIndices, indexSelection);
    }

    @Override
    public void writeTo(PropertyWriter out) {
        writeTo((ValueWriter) out);
    }
}
