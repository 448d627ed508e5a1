package com.selnotia.spreadsheet;

/**
 * An evaluation to run: the formula and the cell its result belongs to.
 */
public class EvalTask
{
    private final Formula formula;
    private final SheetDrawing sheet;
    private final int row;
    private final int col;

    public EvalTask(Formula formula, SheetDrawing sheet, int row, int col)
    {
        this.formula = formula;
        this.sheet = sheet;
        this.row = row;
        this.col = col;
    }

    public Formula getFormula()
    {
        return formula;
    }

    public SheetDrawing getSheet()
    {
        return sheet;
    }

    public int getRow()
    {
        return row;
    }

    public int getCol()
    {
        return col;
    }
}
