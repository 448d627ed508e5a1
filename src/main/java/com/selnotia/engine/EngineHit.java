package com.selnotia.engine;

import com.selnotia.formula.RecalcEngine;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.FormulaTokens;
import com.selnotia.ss.CellHit;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.SheetContext;
import com.selnotia.ss.SheetEngine;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.Mutable;

/**
 * A formula as the formula engine compiled it, with the text it was compiled from and the sheet
 * and cell it is relative to.
 */
public class EngineHit extends IndexSlot implements CellHit
{
    private DrawObject compiled;
    private String text;
    private SheetContext node;
    private int row;
    private int col;

    public EngineHit(DrawObject compiled, String text, SheetContext node, int row, int col)
    {
        this.compiled = compiled;
        this.text = text;
        this.node = node;
        this.row = row;
        this.col = col;
    }

    /**
     * The formula of the engine.
     */
    public DrawObject getCompiled()
    {
        return compiled;
    }

    /**
     * The formula for a copy: the engine's formula is shared.
     */
    public CellHit attachScratch(CopyContext scratch)
    {
        return new EngineHit(compiled, text, node, row, col);
    }

    public boolean isValid()
    {
        return compiled != null;
    }

    public boolean isDirty()
    {
        return compiled.isHidden();
    }

    public boolean isLocked()
    {
        return compiled.isLocked();
    }

    /**
     * Sets the block of cells that the formula covers, through the engine's formula engine; an
     * engine without one leaves it as it is.
     */
    public void drawTo(SheetEngine engine, int topRow, int topCol, int bottomRow, int bottomCol)
    {
        RecalcEngine recalc = engine instanceof BasicEngine
                ? ((BasicEngine) engine).engineOf(node == null ? null : node.getBook()) : null;
        if (recalc != null)
            compiled.draw(recalc, topRow, topCol, bottomRow, bottomCol);
    }

    public int getFirstRow()
    {
        return compiled.getFirstRow();
    }

    public int getLastRow()
    {
        return compiled.getLastRow();
    }

    public int getFirstCol()
    {
        return compiled.getFirstCol();
    }

    public int getLastCol()
    {
        return compiled.getLastCol();
    }

    public void setUsed()
    {
        compiled.setUsed();
    }

    /**
     * Whether the cell the formula is relative to lies in the bounds.
     */
    public boolean matches(CellRange3 bounds)
    {
        return bounds.contains(row, col);
    }

    /**
     * The text of the formula, without its leading '=', and its cell.
     */
    public FormulaTokens getChange()
    {
        return new FormulaTokens(text != null && text.startsWith("=") ? text.substring(1) : text, row, col);
    }

    public SheetContext getNode()
    {
        return node;
    }

    public boolean isHit()
    {
        return compiled.isFloating();
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new EngineHit(compiled, text, node, row, col);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo)
    {
        EngineHit other = (EngineHit) source;
        compiled = other.compiled;
        text = other.text;
        node = other.node;
        row = other.row;
        col = other.col;
    }
}
