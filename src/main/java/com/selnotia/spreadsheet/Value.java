package com.selnotia.spreadsheet;

import com.selnotia.util.CellValue;

/**
 * What the text typed into a cell was read as: a formula, or a literal value with the number
 * format found while reading it. data is the same value as literal.
 */
public class Value {
    public DrawObject formula;
    public final CellValue literal = new CellValue();
    public final CellValue data = literal;
    /**
     * Receives the number format found while reading; -1 marks text.
     */
    public final short[] parseState = new short[1];
    /**
     * The text began with an apostrophe, so it stays text.
     */
    public boolean quoted;
    public boolean multiline;
    public Object runs;

    /**
     * Forgets what was read, so that the value can take the next entry.
     */
    public void clear() {
        formula = null;
        literal.clearValue();
        parseState[0] = 0;
        quoted = false;
        multiline = false;
        runs = null;
    }

    public void setFormula(DrawObject formula) {
        this.formula = formula;
    }

    public void applyCopy(DrawObject formula) {
        setFormula(formula);
    }

    public boolean isFormula() {
        return formula != null;
    }

    /**
     * Puts what was read into the cell: the formula, else the literal value, its text with the
     * format runs read from it.
     */
    public void storeInto(CellRecord cell) {
        if (formula != null) {
            cell.setValue(formula);
        } else {
            cell.assign(literal);
            if (runs instanceof com.selnotia.style.FormatRuns) {
                cell.setRichText((com.selnotia.style.FormatRuns) runs);
            }
        }
    }

    public boolean isMultiline() {
        return multiline;
    }

    /**
     * Whether the cell's format takes the quote prefix: the entry began with an apostrophe.
     */
    public boolean getAlignment() {
        return quoted;
    }

    /**
     * The type of the literal value.
     */
    public int getValueType() {
        return literal.getType();
    }

    /**
     * The number format found while reading the literal.
     */
    public short getNumberFormatIndex() {
        return parseState[0];
    }
}
