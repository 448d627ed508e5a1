package com.selnotia.ss.filter;

import com.selnotia.spreadsheet.CellRange3;

/**
 * The autofilter of a sheet: the range it filters and the filter object that shows its lists.
 */
public class FilterModel
{
    private final CellRange3 range = new CellRange3();
    private AutoFilter autoFilter;

    public CellRange3 getRange()
    {
        return range;
    }

    public void setRange(CellRange3 range)
    {
        this.range.set(range);
    }

    /**
     * The autofilter of the sheet; null when it has none.
     */
    public AutoFilter getAutoFilter()
    {
        return autoFilter;
    }

    /**
     * Makes a new autofilter for the range, which replaces the one the sheet had.
     */
    public AutoFilter createAutoFilter()
    {
        if (autoFilter != null)
            autoFilter.remove();
        autoFilter = new AutoFilter(null);
        return autoFilter;
    }
}
