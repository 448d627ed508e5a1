package com.selnotia.ss.filter;

import com.selnotia.util.XlsException;

/**
 * Something that takes a list of row indices produced by a filter.
 */
public interface Pastable {
    /** 
     * Take the given row indices.
     * 
     * @param rowCount		The number of indices used
     * @param aPasteState	The row indices
     * @throw			XlsException Thrown if the operation cannot be
     * performed
     */
    void paste(int rowCount, int aPasteState[])
        throws XlsException;
}
