package com.selnotia.spreadsheet;

/**
 * A copy between two workbooks, or within one: partial when only some sheets are copied, whole
 * when the entire workbook is.
 */
public class BookCopyContext extends CopyContext
{
    private final Sheet2 sourceBook;
    private final Sheet2 targetBook;
    private final boolean partial;
    private final boolean whole;

    public BookCopyContext(Sheet2 targetBook, Sheet2 sourceBook, boolean partial, boolean whole)
    {
        this.targetBook = targetBook;
        this.sourceBook = sourceBook;
        this.partial = partial;
        this.whole = whole;
    }

    public Sheet2 getSourceBookModel()
    {
        return sourceBook;
    }

    public Sheet2 getTargetBookModel()
    {
        return targetBook;
    }

    public boolean isPartial()
    {
        return partial;
    }

    public boolean isWhole()
    {
        return whole;
    }
}
