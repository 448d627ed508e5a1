package com.selnotia.ss.pivot;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextCollator;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A text item of a pivot field; a calculated item is a text item too, marked as calculated.
 */
public class FormulaValue extends CellValue {

    /**
     * The text items of a field by their text, compared in the collation of the field's locale
     * without regard to case, so texts that differ only in case find the same item.
     */
    public static class Cache extends TreeMap<Object, Object> {

        public Cache(final TextCollator collator, int capacity) {
            super(new Comparator<Object>() {
                public int compare(Object a, Object b) {
                    TextBuffer x = (TextBuffer) a;
                    TextBuffer y = (TextBuffer) b;
                    int primary = collator.compareWithStrength(0, x.chars, x.length, y.chars, y.length, false);
                    return primary != 0 ? primary : collator.compareWithStrength(1, x.chars, x.length, y.chars, y.length, false);
                }
            });
        }

        /**
         * A text key is kept as a copy, as the text handed in may be a buffer its writer reuses.
         */
        @Override
        public Object put(Object key, Object value) {
            return super.put(key instanceof TextBuffer ? new TextBuffer((TextBuffer) key) : key, value);
        }
    }

    private boolean calculated;

    public FormulaValue(TextBuffer text) {
        setTextCopy(text);
    }

    protected FormulaValue(FormulaValue from, CopyInfo ci) {
        super(from, ci);
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return new FormulaValue(this, ci);
    }

    @Override
    public void copy(Const source, CopyInfo ci) {
        super.copy(source, ci);
        calculated = ((FormulaValue) source).calculated;
    }

    public boolean isCalculated() {
        return calculated;
    }

    public void setCalculated(boolean calculated) {
        this.calculated = calculated;
    }

    @Override
    public boolean isFormula() {
        return calculated;
    }
}
