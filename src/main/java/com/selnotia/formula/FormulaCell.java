/*
 * Stores a formula in a sheet cell, together with its row, column and last computed result. The
 * class creates cells with a default stamp, copies them either by sharing the source formula or by
 * rebuilding it for the target, and swaps formulas while recording the calculation stamp. For a
 * shared formula, every cell of the group uses the single formula object owned by the anchor cell,
 * which the head reference's first row and column identify.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.IFormulaCell;
import com.selnotia.ss.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;

public class FormulaCell extends Cell implements IFormulaCell {
    public int row;
    public short col;
    public ArrayFormula formula;

    /**
     * Only the base state is copied here; row, col and formula are filled in by copy.
     */
    protected FormulaCell(FormulaCell source, CopyInfo copy) {
        super(source, copy);
    }

    @Override
    public Mutable newInstance(CopyInfo copy) {
        if (copy != null && copy.isPlainCopy())
            return new FormulaCell(this, copy);
        // Any copy that is not a plain copy must be a CopyContext, because the cast fails
        // otherwise. Such a copy yields a blank cell on the component sheet with no style.
        CopyContext context = (CopyContext) copy;
        return new FormulaCell(context.getComponentSheet(), null);
    }

    @Override
    public void copy(Const source, CopyInfo copy) {
        // A plain copy reuses the source's formula object; any other copy passes only the base
        // Cell state on.
        if (copy != null && copy.isPlainCopy()) {
            FormulaCell item = (FormulaCell) source;
            row = item.row;
            col = item.col;
            super.copy(source, copy);
            // Formula's should be immutable!!!
            formula = item.formula;
        } else {
            super.copy(source, copy);
        }

    }

    @Override
    protected void setValueFrom(Cell from, CopyContext context) {
        super.setValueFrom(from, context);
        FormulaCell item = (FormulaCell) from;
        row = item.row;
        col = item.col;
        ArrayFormula source = item.formula;
        // A non-anchor cell of a shared group reuses the anchor's formula in the target sheet. For
        // an anchor at (2,3), a cell at (5,3) finds or creates the target anchor at (2,3) and
        // shares its formula object. Only the anchor itself, or a non-shared formula, gets its own
        // copy below.
        if (source.isShared()) { // external copy
            BaseCellPtg ref = (BaseCellPtg) source.head;
            if (row != ref.firstRow || col != ref.firstCol) {
                FormulaCell sourceAnchor = (FormulaCell) item.sheet
                        .getCell(ref.firstRow, ref.firstCol);

                FormulaCell anchor = (FormulaCell) sheet.getCell(ref.firstRow,
                        ref.firstCol);
                // The target anchor is created and filled once; later cells of the same group find
                // it through getCell and share it.
                if (anchor == null) {
                    anchor = (FormulaCell) sheet.createCell(ref.firstRow,
                            ref.firstCol, false, true, true);
                    anchor.formula = sourceAnchor.formula.copyFor(com.selnotia.spreadsheet.CopyContext.of(context, null));
                }
                this.formula = anchor.formula;
                return;
            }
        }
        this.formula = source.copyFor(com.selnotia.spreadsheet.CopyContext.of(context, null));

    }

    @Override
    public final int getCol() {
        return col;
    }

    @Override
    public final DrawObject getFormula() {
        return formula;
    }

    @Override
    public final int getRow() {
        return row;
    }

    @Override
    public final boolean isArray() {
        return formula.isActive();
    }

    @Override
    public boolean isNormal() {
        // Normal means a subtype of 2 or more.
        return getSubType() >= 2;
    }

    @Override
    public final boolean isExternal() {
        return formula.isShared();
    }

    @Override
    public final void setFormula(DrawObject f) {
        formula = (ArrayFormula) f;
    }

    public final DrawObject replaceFormula(DrawObject f) {
        // The old formula goes back to the caller, and the cell is stamped with the current
        // calculation stamp.
        DrawObject previous = formula;
        formula = (ArrayFormula) f;
        setStamp(sheet.owner.calc.getStamp());
        return previous;
    }

    @Override
    public final void setPosition(int row, int col) {
        this.row = row;
        this.col = (short) col;
    }

    ///////////////////////////////////////////////////////////////////////////

    FormulaCell(Sheet sheet, CellFormat style) {
        super(sheet, style);
        // The type flags depend on whether the sheet's format is 2. Stamp 65535 is the starting
        // stamp before any calculation.
        super.typeFlags = sheet.format != 2 ? (short) 8192 : (short) 12288;
        setStamp(65535);
    }

    public FormulaCell(Sheet sheet, CellFormat style, int row, int col) {
        super(sheet, style);
        super.typeFlags = sheet.format != 2 ? (short) 8192 : (short) 12288;
        setStamp(65535);
        this.row = row;
        this.col = (short) col;
    }

    @Override
    public void markUsed(boolean ignoreOnlyResult, boolean ignoreSingleRef) {
        super.markUsed(ignoreOnlyResult, ignoreSingleRef);
        // The formula is marked used only when ignoreOnlyResult is true.
        if (ignoreOnlyResult)
            formula.setUsed();
    }

    static StringBuffer buffer = new StringBuffer();
    static TextBuffer textBuffer = new TextBuffer();

    // stores an evaluation result in this cell
    void setResult(com.selnotia.util.CellValue value) {
        // When both the cell and the result are numbers, only the number is replaced, so the cell
        // keeps its type; any other case goes through setValue.
        if (isNumber() && value.isNumber()) { // updating number value into number cell 
            // that avoids cell type casting
            number = value.number;
        } else
            setValue(value);
    }

    FormulaCell prevCell, nextCell;
}
