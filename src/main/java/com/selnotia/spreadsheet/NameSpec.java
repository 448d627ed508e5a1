package com.selnotia.spreadsheet;

/**
 * What a defined name is looked up by: its index and its text.
 */
public class NameSpec
{
    private int index;
    private String name;

    public NameSpec withIndex(int index)
    {
        this.index = index;
        return this;
    }

    public NameSpec withName(String name)
    {
        this.name = name;
        return this;
    }

    public int getIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }
}
