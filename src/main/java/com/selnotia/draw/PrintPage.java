package com.selnotia.draw;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * A printable page of a print area; the surface that made it draws it.
 */
public class PrintPage implements Printable
{
    private final PrintArea area;
    private final DrawingSurface surface;

    public PrintPage ( PrintArea area, DrawingSurface surface )
    {
        this.area = area;
        this.surface = surface;
    }

    public PrintArea getArea ()
    {
        return area;
    }

    /**
     * Prints the one page of the area through the graphics context of the surface.
     */
    public int print ( Graphics graphics, PageFormat format, int pageIndex )
    {
        if ( pageIndex > 0 )
            return NO_SUCH_PAGE;
        surface.render ( new com.selnotia.format.GraphicsContext ( graphics, false ) );
        return PAGE_EXISTS;
    }
}
