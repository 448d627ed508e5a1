package com.selnotia.spreadsheet;

/**
 * The calculation state of a workbook: whether it needs a calculation and how many ran.
 */
public class SheetState
{
    private final Sheet2 book;
    private boolean dirty;
    private int calculations;

    public SheetState(Sheet2 book)
    {
        this.book = book;
    }

    public Sheet2 getBook()
    {
        return book;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public void calculated()
    {
        calculations++;
        dirty = false;
    }

    public int getCalculationCount()
    {
        return calculations;
    }
}
