package com.selnotia.spreadsheet;

import java.util.TreeMap;

/**
 * The outline of the rows or columns of a sheet: the level of each grouped index, the state
 * (1 collapsed, 0 expanded) of its group, and the number of levels.
 */
public class OutlineInfo
{
    private final TreeMap<Integer, int[]> entries = new TreeMap<Integer, int[]>();

    /**
     * The number of outline levels in use.
     */
    public int levels;

    public void set(int index, int level, int state)
    {
        entries.put(Integer.valueOf(index), new int[] { level, state });
        levels = Math.max(levels, level);
    }

    public int levelAt(int index)
    {
        int[] entry = entries.get(Integer.valueOf(index));
        return entry == null ? 0 : entry[0];
    }

    public short stateAt(int index)
    {
        int[] entry = entries.get(Integer.valueOf(index));
        return entry == null ? 0 : (short) entry[1];
    }
}
