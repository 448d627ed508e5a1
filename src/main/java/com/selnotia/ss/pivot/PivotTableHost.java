package com.selnotia.ss.pivot;

import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

/**
 * 
 * Access to a pivot table and its source: the table ({@linkplain #setTable(PivotTableAccess)}, {@linkplain #getTable()}) and the
 * source ({@linkplain #getSource()}, {@linkplain #getOrCreateTable(PivotRangeTarget)}).
 *
 */
public interface PivotTableHost {

    /**
     * Returns the source locator of the table.
     * 
     * @return Source locator.
     */
    public PivotRangeTarget getSource();

    /**
     * Returns the pivot table for the given target.
     * 
     * @param target Target locator.
     * @return Represented instance.
     */
    public PivotTableAccess getOrCreateTable(PivotRangeTarget target) throws NoValueException, XlsException;

    /**
     * Returns the pivot table.
     */
    public PivotTableAccess getTable();

    /**
     * Sets the pivot table.
     * 
     * @param table Table to set.
     */
    public void setTable(PivotTableAccess table) throws NoValueException, XlsException;
}
