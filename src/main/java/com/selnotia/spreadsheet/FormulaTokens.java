package com.selnotia.spreadsheet;

/**
 * The text of a formula as it was entered, with its leading '=' taken off, and the cell it is
 * relative to.
 */
public class FormulaTokens
{
    private final String text;
    private final int row;
    private final int col;

    public FormulaTokens(String text, int row, int col)
    {
        this.text = text;
        this.row = row;
        this.col = col;
    }

    public String getText()
    {
        return text;
    }

    public int getRow()
    {
        return row;
    }

    public int getCol()
    {
        return col;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
