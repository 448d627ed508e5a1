package com.selnotia.spreadsheet;

/**
 * Items accessible by index.
 */
public interface IndexedItems
{
    /**
     * Returns the item at the given 0-based index.
     * 
     * @param index
     *            item index
     */
    public CellRange2 get(int index);

    /**
     * Returns the number of items.
     */
    public int size();
}
