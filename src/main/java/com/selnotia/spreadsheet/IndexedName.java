/*
 * Holds an integer index, zero unless one is given, and an optional name, and passes both into a
 * new NameSpec through buildSpec.
 */
package com.selnotia.spreadsheet;

public class IndexedName
{
    public IndexedName()
    {
        this(0);
    }

    public IndexedName(int id)
    {
        this.index = id;
    }

    public IndexedName(String name)
    {
        this();
        this.name = name;
    }

    NameSpec buildSpec()
    {
        return new NameSpec()
        {

        }
        .withIndex(index).withName(name);
    }

    private int index;

    private String name;

}
