package com.selnotia;

import com.selnotia.draw.DrawingSurface;
import com.selnotia.draw.PrintArea;
import com.selnotia.draw.PrintPage;
import com.selnotia.format.GraphicsContext;
import com.selnotia.util.CacheOwner;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

/**
 * The graphics contexts that all sheet canvases share: a context given back after a paint is
 * used again by the next one.
 */
public class SharedGraphics
{
    private final List<GraphicsContext> free = new ArrayList<GraphicsContext> ();

    /**
     * A context that paints with graphics, taken from those given back where there is one.
     */
    public synchronized GraphicsContext createContext ( Container container, Graphics graphics, DrawingSurface canvas,
            boolean unscaled, CacheOwner owner )
    {
        if ( free.isEmpty () )
            return new GraphicsContext ( graphics, unscaled );
        GraphicsContext context = free.remove ( free.size () - 1 );
        context.reset ( graphics, unscaled );
        return context;
    }

    /**
     * A page that prints the area of the canvas.
     */
    public PrintPage createPrintPage ( PrintArea area, Container container, DrawingSurface canvas, CacheOwner owner,
            PrinterJob job )
    {
        return new PrintPage ( area, canvas );
    }

    /**
     * Takes back a context after a paint.
     */
    public synchronized void recycle ( GraphicsContext context )
    {
        if ( context != null )
        {
            context.reset ( null, false );
            free.add ( context );
        }
    }

    /**
     * Drops the contexts given back.
     */
    public synchronized void reset ()
    {
        free.clear ();
    }
}
