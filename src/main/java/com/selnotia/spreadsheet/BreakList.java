package com.selnotia.spreadsheet;

import java.util.TreeSet;

/**
 * The page breaks of the rows or columns of a sheet: a break at an index starts a page there.
 */
public class BreakList
{
    private final TreeSet<Integer> breaks = new TreeSet<Integer>();

    public void add(int index)
    {
        breaks.add(Integer.valueOf(index));
    }

    public void remove(int index)
    {
        breaks.remove(Integer.valueOf(index));
    }

    /**
     * The first break at or after the index; Integer.MAX_VALUE when there is none.
     */
    public int nextBreak(int index)
    {
        Integer next = breaks.ceiling(Integer.valueOf(index));
        return next == null ? Integer.MAX_VALUE : next.intValue();
    }
}
