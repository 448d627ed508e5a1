package com.selnotia.spreadsheet;

/**
 * The formats of all rows, or all columns, of a sheet as runs that share a format. The runs
 * cover every index from 0 to the last one without gaps.
 */
public class IndexRangeList
{
    private final IndexRange head;

    public IndexRangeList(int lastIndex, CellFormat format)
    {
        head = new IndexRange(0, lastIndex, format);
    }

    public IndexRange getHead()
    {
        return head;
    }

    /**
     * The run that holds the index.
     */
    public IndexRange getRange(int index)
    {
        IndexRange range = head;
        while (range != null && range.end < index)
            range = range.nextRange;
        return range;
    }

    /**
     * Splits the runs so that one starts at the index; returns it.
     */
    private IndexRange splitAt(int index)
    {
        IndexRange range = getRange(index);
        if (range == null || range.start == index)
            return range;
        IndexRange tail = new IndexRange(index, range.end, range.format);
        tail.nextRange = range.nextRange;
        range.end = index - 1;
        range.nextRange = tail;
        return tail;
    }

    /**
     * Gives the indexes from first to last the copier's change of their format.
     */
    void applyCopier(int first, int last, BaseRangeCopier copier)
    {
        if (first > last)
            return;
        IndexRange range = splitAt(first);
        splitAt(last + 1);
        while (range != null && range.start <= last) {
            range.format = copier.cloneCell(range.format);
            range = range.nextRange;
        }
    }

    /**
     * Gives the indexes from first to last the copier's template, merged into their format.
     */
    void applyCopierRange(int first, int last, BaseRangeCopier copier)
    {
        if (first > last)
            return;
        IndexRange range = splitAt(first);
        splitAt(last + 1);
        while (range != null && range.start <= last) {
            range.format = copier.cloneAndStore(range.format);
            range = range.nextRange;
        }
    }

    /**
     * Sets the format of the indexes from first to last.
     */
    public void setFormat(int first, int last, CellFormat format)
    {
        IndexRange range = splitAt(first);
        splitAt(last + 1);
        while (range != null && range.start <= last) {
            range.format = format;
            range = range.nextRange;
        }
    }
}
