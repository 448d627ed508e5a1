package com.selnotia.ss.filter;

import com.selnotia.util.XlsException;

/** 
 * A sorted set of unique indices that can be intersected with other
 * sorted index lists
 */
public class SortedIndexList extends RangePaster {
    /**
     * Sorted ascending and without duplicates; only the first size entries are in use.
     */
    private int[] values;
    private int size;
    private int cursor;

    /** 
     * Create a new SortedIndexList
     */
    SortedIndexList() {
    }

    /** 
     * No validation is done; the list does not use the sheets of the criteria.
     */
    @Override
    protected void validate(FilterCriteria s) throws XlsException {
    }

    /** 
     * Clear the list and reset the read position.
     */
    protected void clear() {
        this.values = null;
        this.size = 0;
        this.cursor = 0;
    }

    /** 
     * Return true if there are indices left to read
     */
    protected boolean hasNext() {
        return cursor < size;
    }

    /** 
     * Return the next index
     */
    protected int next() {
        return values[cursor++];
    }

    /** 
     * Return if the set is empty
     */
    protected boolean isEmpty() {
        // True only before the first paste or after clear. An intersection that comes out empty
        // leaves a zero-length array, so isEmpty stays false and later lists keep intersecting
        // against nothing.
        return values == null;
    }

    /** 
     * Intersect this list with another list of sorted, unique indices. The
     * first list given to an empty set is taken as it is.
     *
     * @param  setSize  The size of the set
     * @param  indices  The structure to be combined
     */
    @Override
    public void paste(int setSize, int indices[])
        throws XlsException {

        // The first list becomes the base set. Every later list narrows it.
        if (values == null) {
            values = new int[setSize];
            this.size = setSize;
            System.arraycopy(indices, 0, values, 0, setSize);

            return;
        }

        // The intersection can never be longer than either input, so this buffer is always large
        // enough.
        int newIndices[] = new int[size + setSize];
        int ours = 0;
        int theirs = 0;
        int combined = 0;

        // Merge walk over two ascending lists: advance whichever side holds the smaller value and
        // keep values found in both. For example {2,5,7} with {5,7,9} gives {5,7}.
        while ((ours < size) && (theirs < setSize)) {
            if (indices[theirs] < values[ours]) {
                ++theirs;
            } else if (values[ours] < indices[theirs]) {
                ++ours;
            } else {
                newIndices[combined++] = indices[theirs++];
                ++ours;
            }
        }

        this.size = combined;
        values = new int[size];
        System.arraycopy(newIndices, 0, values, 0, size);
    }
}
