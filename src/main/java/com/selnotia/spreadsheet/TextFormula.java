/*
 * Holds a cell formula as its entered text, together with its sheet drawing and cell position, and
 * answers the Formula queries from those fields alone. Text that starts with '=' counts as a
 * formula and its tokens drop that sign, while any other text is passed on whole. Evaluating
 * computes nothing and only sets the used mark, the same mark setUsed sets. Copies are built from
 * the text, drawing and position; copy() also carries the flags, while each instance keeps its own
 * used mark.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;

/**
 * A formula kept as the text it was entered with, relative to its cell. A text with a leading
 * '=' is a formula; any other text is a constant, whose text also serves as a name.
 */
public class TextFormula extends IndexSlot implements Formula
{
    private String text;
    private SheetDrawing drawing;
    private int row;
    private int col;
    private int flags;
    private boolean used;

    public TextFormula(String text, SheetDrawing drawing, int row, int col)
    {
        this.text = text;
        this.drawing = drawing;
        this.row = row;
        this.col = col;
    }

    public String getText()
    {
        return text;
    }

    public boolean isFormula()
    {
        return text != null && text.startsWith("=");
    }

    public NameSource getNameSource()
    {
        // The name is read from the field on each call, so it follows later changes to text; a
        // null text gives an empty name.
        return new NameSource()
        {
            public void getName(TextBuffer target, EngineContext context)
            {
                target.setText(text == null ? "" : text.trim());
            }
        };
    }

    /**
     * A formula kept as text has no engine to run it; evaluating it leaves its cells as they
     * are.
     */
    public void evaluate(SheetHandler handler, int firstRow, int firstCol, int lastRow, int lastCol)
    {
        used = true;
    }

    public Formula copyFormula(CopyContext context)
    {
        return new TextFormula(text, drawing, row, col);
    }

    public int getColumnIndex()
    {
        return col;
    }

    public int getRowIndex()
    {
        return row;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getSheetIndex()
    {
        // -1 stands for a formula with no drawing and so no sheet.
        return drawing == null ? -1 : drawing.getSheetNumber();
    }

    public FormulaTokens getTokens()
    {
        // For example "=A1+1" gives tokens over "A1+1", while "A1" is passed as it is, together
        // with the cell's position.
        return new FormulaTokens(isFormula() ? text.substring(1) : text, row, col);
    }

    public boolean hasFormatFlag()
    {
        return false;
    }

    public boolean isLocked()
    {
        return false;
    }

    public boolean isMerged()
    {
        // Without a drawing there is nothing to look up merges in, so the cell counts as unmerged.
        return drawing != null && drawing.getMergedCell(row, col) != null;
    }

    public boolean matchesRange(CellRange3 range)
    {
        return range.contains(row, col);
    }

    @Override
    public void setUsed()
    {
        used = true;
    }

    public boolean isUsed()
    {
        return used;
    }

    public SheetDrawing getDrawing()
    {
        return drawing;
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo)
    {
        // The new instance starts with no flags and no used mark; only copy() takes the flags
        // across.
        return new TextFormula(text, drawing, row, col);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo)
    {
        TextFormula other = (TextFormula) source;
        text = other.text;
        drawing = other.drawing;
        row = other.row;
        col = other.col;
        flags = other.flags;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
