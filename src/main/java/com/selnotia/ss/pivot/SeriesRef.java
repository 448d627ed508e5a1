/*
 * SeriesRef holds one reference parsed from a chart or pivot formula: a field, plus either an item
 * of that field or a numeric offset with a sign flag, and a stored number or error for that
 * reference. ChartFormulaParser creates these points, reuses an existing one when field, item or
 * offset match, and keeps them in a SeriesRefList. resolve fills the field from index when no
 * field is attached. writeValue reports the stored result into a CellValue, and formatReference
 * turns the reference back into formula text. The isRelative and isNamed flags choose the text
 * form: a bare field name, "Field[Item]", or "Field[n]".
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.NonSpacingCharRanges;
import com.selnotia.util.TypedArray;

public class SeriesRef extends MutableBase {
    /**
     * Typed list of points; get and getPoint read the typed alias directly, so they avoid a cast
     * on every access.
     */
    public static class SeriesRefList extends TypedArray {

        @Override
        public Mutable newInstance(CopyInfo cp) {
            return new SeriesRefList();
        }

        @Override
        protected void setArray(Object o[]) {
            super.setArray(o);
            // A typed alias of the backing array that is kept in step whenever the elements are
            // replaced.
            points = (SeriesRef[]) o;
        }

        /**
         * Same element as get(i); both read the alias that setArray keeps, so they are usable only
         * once a backing array has been set.
         */
        protected SeriesRef getPoint(int i) {
            return points[i];
        }

        @Override
        public SeriesRef get(int i) {
            return points[i];
        }

        private SeriesRef points[];

        public SeriesRefList() {
            super(SeriesRef.class);
        }
    }


    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    protected FieldValue getSeriesRef() {
        return seriesRef;
    }

    protected void setSeriesRef(FieldValue seriesRef) {
        this.seriesRef = seriesRef;
    }

    protected int getIndex() {
        return index;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    protected boolean isRelative() {
        return isRelative;
    }

    protected void setRelative(boolean isRelative) {
        this.isRelative = isRelative;
    }

    protected boolean isNamed() {
        return isNamed;
    }

    protected void setNamed(boolean isNamed) {
        this.isNamed = isNamed;
    }

    protected com.selnotia.ss.pivot.CellValue getCategoryRef() {
        return categoryRef;
    }

    protected void setCategoryRef(com.selnotia.ss.pivot.CellValue categoryRef) {
        this.categoryRef = categoryRef;
    }

    protected int getOffset() {
        return offset;
    }

    protected void setOffset(int offset) {
        this.offset = offset;
    }

    protected boolean isNegative() {
        return isNegative;
    }

    protected void setNegative(boolean isNegative) {
        this.isNegative = isNegative;
    }

    protected void setValue(double value) {
        this.value = value;
        // Clearing integerValue makes writeValue report this number.
        integerValue = 0.0D;
    }

    protected void setIntegerValue(double value) {
        integerValue = value;
    }

    /**
     * Returns a blank point; copyFrom supplies the field values.
     */
    @Override
    public Mutable newInstance(CopyInfo cp) {
        return new SeriesRef();
    }

    @Override
    public void copyFrom(Const rhs, CopyInfo cp) {
        SeriesRef o = (SeriesRef) rhs;
        missing = o.missing;
        isRelative = o.isRelative;
        isNamed = o.isNamed;
        index = o.index;
        offset = o.offset;
        isNegative = o.isNegative;
        value = o.value;
        integerValue = o.integerValue;
        super.copyFrom(rhs, cp);
        // Field and item references go through getCopy(cp), so a copy points at the fields mapped
        // by that CopyInfo.
        seriesRef = o.seriesRef != null ? (FieldValue) o.seriesRef.getCopy(cp) : null;
        categoryRef = o.categoryRef != null ? (com.selnotia.ss.pivot.CellValue) o.categoryRef.copyShared(cp) : null;
    }

    /**
     * Only the flags and the two references are cleared; index, offset, value and integerValue
     * keep their values. ChartFormulaParser.clear calls this on each point before shrinking the
     * list.
     */
    protected void reset() {
        missing = false;
        seriesRef = null;
        isRelative = false;
        isNamed = false;
        categoryRef = null;
        isNegative = false;
    }

    protected void resolve(WorkbookSheet sheet) {
        if (missing)
            return;
        // The series is resolved lazily from index. Relative unnamed refs then re-derive their
        // item from the stored offset.
        if (seriesRef == null) {
            seriesRef = sheet.cellAt(index);
        }
        if (isRelative() && !isNamed())
            setCategoryRef(seriesRef.peekItem(getOffset()));
    }

    /**
     * Precedence is missing, then a nonzero integerValue, then the number. An integerValue of 0
     * means unset, so it cannot be reported.
     */
    protected void writeValue(CellValue val) {
        // Example: integerValue 7 writes error integer 7, while integerValue 0 with value 2.5
        // writes the number 2.5. A missing point writes error code 4 whatever the other fields
        // hold.
        if (missing)
            val.setErrorCode((short) 4);
        else if (integerValue != 0.0D)
            val.setErrorInt((int) integerValue);
        else
            val.setNumber(value);
    }

    /**
     * out is cleared first, so it ends up holding only this reference. A missing point prints
     * error constant 5 instead of a name.
     */
    void formatReference(ChartFormulaParser parser, com.selnotia.util.CharTable nse, TextBuffer out) {
        out.clear();
        if (missing) {
            out.append(CellValue.errorConst((short) 5, parser.getCalcSettings(), parser.getCalcSettings().symbols().localeFlags));
        } else {
            // The field's text name comes from the parser's series list, looked up through the
            // field's legacy index.
            TextBuffer cb = parser.getSeriesRange(seriesRef.getLegacyNewIndex());
            if (!isRelative()) {
                // The name is quoted when it needs quoting or does not start with a name-start
                // character.
                boolean quoteSeries = nse.needsQuotes(cb) || !nse.isNameStartBlock(nse.blockOf(cb.charAt(0)));
                if (quoteSeries)
                    out.append('\'');
                out.appendEscaped(nse, cb, quoteSeries);
                if (quoteSeries)
                    out.append('\'');
            } else {
                TextBuffer cbo = null;
                boolean qualified = isNamed();
                // For an item reference, the item text is read from the field at the item's legacy
                // index. A null text is treated as impossible and raises AssertionError.
                if (!qualified) {
                    cbo = parser.getRangeAt(cb, categoryRef.getLegacyNewIndex());
                    if (cbo == null)
                        throw new AssertionError();
                    // isSupported is always true in ChartFormulaParser, so the search below runs
                    // only for parsers that return false. There, an item that no other series
                    // contains is written alone in quotes.
                    qualified = parser.isSupported();
                    if (!qualified) {
                        for (int i = 0; i < parser.getSeriesCount(); i++) {
                            TextBuffer otherSeries = parser.getSeriesRange(i);
                            if (otherSeries != cb && parser.containsRange(otherSeries, cbo)) {
                                qualified = true;
                                break;
                            }
                        }

                    }
                }
                // Qualified output is the field name followed by the bracketed item or offset. The
                // field name and the item name each decide on quoting separately, so "Sales['Q
                // 1']" can quote only the item.
                if (qualified) {
                    boolean quoteSeries = nse.needsQuotes(cb) || !nse.isNameStartBlock(nse.blockOf(cb.charAt(0)));
                    if (quoteSeries)
                        out.append('\'');
                    out.appendEscaped(nse, cb, quoteSeries);
                    if (quoteSeries)
                        out.append('\'');
                    out.append('[');
                    if (!isNamed()) {
                        boolean quoteCategory = nse.needsQuotes(cbo) || !nse.isNameStartBlock(nse.blockOf(cbo.charAt(0)));
                        if (quoteCategory)
                            out.append('\'');
                        out.appendEscaped(nse, cbo, quoteCategory);
                        if (quoteCategory)
                            out.append('\'');
                    } else {
                        // Signed offsets print as stored, with '+' added when non-negative;
                        // unsigned offsets print as offset + 1. For example, offset 2 prints "[3]"
                        // unsigned and "[+2]" signed.
                        if (isNegative() && offset >= 0)
                            out.append('+');
                        parser.getCalcSettings().formatNumber(isNegative() ? (double) offset : (double) (offset + 1), out, parser.getCalcSettings().symbols().decimalSeparator);
                    }
                    out.append(']');
                } else {
                    // An unqualified item is always quoted and escaped in quoted mode, whatever
                    // its characters.
                    out.append('\'');
                    out.appendEscaped(nse, cbo, true);
                    out.append('\'');
                }
            }
        }
    }

    /**
     * When set, this overrides every other field in both writeValue and formatReference, and
     * resolve leaves the point alone.
     */
    private boolean missing;
    /**
     * Position in the sheet's field list; resolve uses it only when seriesRef is still null.
     */
    private int index;
    private double value;
    /**
     * Zero means unset, so setValue clears it to let value through.
     */
    private double integerValue;
    private boolean isRelative;
    private boolean isNamed;
    /**
     * For offset points, an unsigned offset is stored one less than written and a signed offset as
     * written. For unnamed relative points, resolve uses it as the item index.
     */
    private int offset;
    private boolean isNegative;
    private FieldValue seriesRef;
    private com.selnotia.ss.pivot.CellValue categoryRef;
}
