/*
 * Sets the base cell that relative references in later tokens are added to. apply and evalNext
 * copy firstRow and firstCol into ev.baseRow and ev.baseCol, and pushValue copies them into io.row
 * and io.col for text output. Because it only changes shared state and emits no text or binary
 * output, it affects only the tokens evaluated after it.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;

/** Sets the base cell that relative references are resolved against. */
public class BaseCellPtg extends FormulaToken {

    public short firstCol;

    public short lastCol;

    public int firstRow;

    public int lastRow;

    public boolean anchored;

    public BaseCellPtg() {
        super((short) 1, 0);
    }

    @Override
    public FormulaToken copyFor(CopyContext ctx) {
        BaseCellPtg ret = new BaseCellPtg();
        ret.firstRow = firstRow;
        ret.firstCol = firstCol;
        ret.lastRow = lastRow;
        ret.lastCol = lastCol;
        ret.anchored = anchored;
        return ret;
    }

    @Override
    public boolean sameAs(FormulaToken otherFormula) {
        // While RecalcEngine.isSupported() is true, two tokens are equal only if they are the same
        // object; otherwise the four fields are compared.
        if (RecalcEngine.isSupported())
            return this == otherFormula;
        if (!super.sameAs(otherFormula))
            return false;
        BaseCellPtg other = (BaseCellPtg)otherFormula;
        return this.firstRow == other.firstRow
            && this.firstCol == other.firstCol
            && this.lastRow == other.lastRow
            && this.lastCol == other.lastCol;
    }

    @Override
    public void apply(Evaluator ev) {
        ev.nextToken = next;
        ev.baseRow = firstRow;
        ev.baseCol = firstCol;
    }

    @Override
    public void bindBook(RecalcEngine e) {
        // Registered with the engine, which gets the chance to move the base cell along with other
        // references.
        e.adjustRefs(this);
    }

    @Override
    public int getExtraFlags() {
        // Returns 8 regardless of the token's fields.
        return 8;
    }

    @Override
    public void evalNext(Evaluator ev) {
        ev.nextToken = next;
        ev.baseRow = firstRow;
        ev.baseCol = firstCol;
    }

    @Override
    public boolean needsCopy(CopyContext ctx) {
        // Always reports that a copy is needed.
        return true;
    }

    @Override
    public void pushValue(EvalStack io) {
        // Produces no text; it only moves the stack's base cell, which the relative references
        // formatted after it read.
        io.row = firstRow;
        io.col = firstCol;
    }

    @Override
    public void write(BiffStream b) {
    }

    /**
     * The four index getters return firstCol, lastCol, firstRow and lastRow, which onFirst to
     * onFourth set in the same order.
     */
    @Override
    public int getSheetIndex() {
        return firstCol;
    }

    @Override
    public int getRefSheet() {
        return lastCol;
    }

    @Override
    public int getIndexA() {
        return firstRow;
    }

    @Override
    public int getIndexB() {
        return lastRow;
    }

    @Override
    void onFirst(int i) {
        firstCol = (short)i;
    }

    @Override
    void onSecond(int i) {
        lastCol = (short)i;
    }

    @Override
    void onThird(int i) {
        firstRow = i;
    }

    @Override
    void onFourth(int i) {
        lastRow = i;
    }
}
