package com.selnotia.draw;

import com.selnotia.format.CacheSettings;
import com.selnotia.format.DrawState;
import com.selnotia.format.GraphicsContext;
import com.selnotia.model.Anchor;
import com.selnotia.registry.SheetRef;
import com.selnotia.registry.TextboxView;
import com.selnotia.util.CacheOwner;

import java.awt.print.PrinterJob;

/**
 * A surface that the sheet of a cache owner is drawn on: its size, the painter that draws the
 * content, and the factories of the drawing objects that the surface kind provides.
 */
public abstract class DrawingSurface
{
    /**
     * Draws the content of a surface into a graphics context.
     */
    public interface Painter
    {
        /**
         * Forgets what the previous paint computed.
         */
        void reset ();

        void paint ( GraphicsContext context, int x, int y, int width, int height );

        /**
         * Paints without an offscreen buffer.
         */
        void paintDirect ( GraphicsContext context, int x, int y, int width, int height );
    }

    protected Painter painter;
    protected boolean disposed;
    protected int width;
    protected int height;
    private CacheOwner owner;
    private CacheSettings settings;

    /**
     * The owner whose sheet the surface draws, or null.
     */
    public CacheOwner getOwner ()
    {
        return owner;
    }

    public void setOwner ( CacheOwner owner )
    {
        this.owner = owner;
    }

    public void setPainter ( Painter painter )
    {
        this.painter = painter;
    }

    /**
     * The settings of the surface, made by createRenderer on first use.
     */
    public CacheSettings getSettings ()
    {
        if ( settings == null )
            settings = createRenderer ();
        return settings;
    }

    /**
     * Whether the surface can paint: it has a painter and is not released.
     */
    public boolean isReady ()
    {
        return !disposed && painter != null;
    }

    /**
     * Ends a paint: gives back the lock on the owner that the paint took.
     */
    public void endPaint ()
    {
        if ( owner != null && !disposed )
            owner.unlock ();
    }

    /**
     * Releases the surface; it paints no more.
     */
    public void release ()
    {
        disposed = true;
        settings = null;
    }

    /**
     * Makes the buffers of the surface fit its size; the base surface keeps none.
     */
    protected void resizeBuffers ()
    {
    }

    public abstract PrintPage createPrintable ( PrintArea printArea );

    public abstract PrintPage createPrintJobPage ( PrintArea printArea, PrinterJob job );

    public abstract DrawState createDrawState ();

    public abstract CacheSettings createRenderer ();

    public abstract boolean isDisplayable ();

    public abstract GraphicsContext createGraphicsContext ();

    public abstract void render ( GraphicsContext g );

    public abstract void repaintRegion ( int x, int y, int width, int height );

    /**
     * Tells the surface that its content must be painted again.
     */
    public abstract void onInvalidate ();

    /**
     * The view of the text box of ref at the anchor.
     */
    public abstract TextboxView getTextboxView ( SheetRef ref, Anchor anchor );
}
