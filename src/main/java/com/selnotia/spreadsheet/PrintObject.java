package com.selnotia.spreadsheet;

import com.selnotia.print.PageHandler;

import java.awt.print.PrinterJob;

/**
 * An object of a worksheet view that adds to the printed pages of a sheet.
 */
public interface PrintObject {

    /**
     * The handler that draws the object on each page the pager prints, or null when the object
     * has nothing to draw.
     */
    PageHandler createPrintHandler(PrintInfo info, PrinterJob job, PrintPager pager);
}
