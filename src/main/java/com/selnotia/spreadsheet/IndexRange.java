package com.selnotia.spreadsheet;

/**
 * A run of rows or columns that share one format, from its start to its end index, linked to the
 * run after it.
 */
public class IndexRange
{
    int start;
    int end;
    CellFormat format;

    /**
     * The run after this one; null for the last.
     */
    public IndexRange nextRange;

    public IndexRange(int start, int end, CellFormat format)
    {
        this.start = start;
        this.end = end;
        this.format = format;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public CellFormat getFormat()
    {
        return format;
    }

    public void setFormat(CellFormat format)
    {
        this.format = format;
    }

    public IndexRange getNext()
    {
        return nextRange;
    }
}
