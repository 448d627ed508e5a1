package com.selnotia.calc;

import com.selnotia.spreadsheet.CellRange3;

/**
 * A block of a sheet that formulas refer to, by the number of the sheet.
 */
public class SheetRefEntry
{
    private final int sheet;
    private final CellRange3 range;

    public SheetRefEntry(int sheet, CellRange3 range)
    {
        this.sheet = sheet;
        this.range = range;
    }

    public int getSheet()
    {
        return sheet;
    }

    public CellRange3 getRange()
    {
        return range;
    }
}
