package com.selnotia.spreadsheet;

/**
 * How a sheet is printed: its row and column page breaks.
 */
public class PageSetup
{
    public final BreakList rowBreaks = new BreakList();
    public final BreakList colBreaks = new BreakList();
}
