package com.selnotia.calc;

import com.selnotia.formula.RecalcEngine;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.Formula;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.spreadsheet.SheetHandler;
import com.selnotia.spreadsheet.TextFormula;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A formula as the formula engine compiled it, kept with the text it was compiled from and the
 * cell it is relative to.
 */
public class EngineFormula extends TextFormula
{
    private DrawObject compiled;

    public EngineFormula(String text, SheetDrawing drawing, int row, int col, DrawObject compiled)
    {
        super(text, drawing, row, col);
        this.compiled = compiled;
    }

    /**
     * The formula of the engine.
     */
    public DrawObject getCompiled()
    {
        return compiled;
    }

    /**
     * Sets the block of cells that the formula covers, through the engine of the handler; a
     * handler without an engine leaves it as it is.
     */
    @Override
    public void evaluate(SheetHandler handler, int firstRow, int firstCol, int lastRow, int lastCol)
    {
        super.evaluate(handler, firstRow, firstCol, lastRow, lastCol);
        RecalcEngine engine = handler instanceof FormulaRecalculator
                ? ((FormulaRecalculator) handler).engineOf(getDrawing()) : null;
        if (engine != null)
            compiled.draw(engine, firstRow, firstCol, lastRow, lastCol);
    }

    @Override
    public Formula copyFormula(CopyContext context)
    {
        return new EngineFormula(getText(), getDrawing(), getRowIndex(), getColumnIndex(),
                compiled.cloneFor(context));
    }

    @Override
    public boolean isLocked()
    {
        return compiled.isLocked();
    }

    @Override
    public void setUsed()
    {
        super.setUsed();
        compiled.setUsed();
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new EngineFormula(getText(), getDrawing(), getRowIndex(), getColumnIndex(), compiled);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo)
    {
        super.copy(source, copyInfo);
        compiled = ((EngineFormula) source).compiled;
    }
}
