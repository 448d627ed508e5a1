/*
 * Presents one PageFormat and one Printable as a Pageable whose page count is reported as unknown.
 */
package com.selnotia;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

class SinglePageable implements Pageable
{

    /**
     * -1 is Pageable.UNKNOWN_NUMBER_OF_PAGES. Every page index gets the same format and the same
     * printable.
     */
    public int getNumberOfPages()
    {
        return -1;
    }

    public PageFormat getPageFormat(int i)
    {
        return pageFormat;
    }

    public Printable getPrintable(int i) throws IndexOutOfBoundsException
    {
        return printable;
    }

    SinglePageable(PageFormat pageFormat, Printable printable)
    {
        this.printable = printable;
        this.pageFormat = pageFormat;
    }

    private Printable printable;
    private PageFormat pageFormat;
}
