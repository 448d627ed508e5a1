/*
 * Adapts the drawing surface to an AWT Container. Painting locks the cache owner, builds a
 * GraphicsContext from a static SharedGraphics pool and returns it to the pool afterwards. It also
 * keeps per-canvas caches of colors and textbox views, each looked up through a reused probe key.
 * Resizes are deferred: markResizePending only sets a flag, and the next successful tryRender
 * reads the container bounds.
 */
package com.selnotia;

import com.selnotia.registry.TextboxView;
import com.selnotia.registry.SheetRef;
import com.selnotia.registry.ViewKey;
import com.selnotia.draw.DrawingSurface;
import com.selnotia.draw.PrintArea;
import com.selnotia.draw.PrintPage;
import com.selnotia.format.ColorPalette;
import com.selnotia.model.Anchor;
import com.selnotia.format.DrawState;
import com.selnotia.format.CacheSettings;
import com.selnotia.format.GraphicsContext;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CacheSet;
import com.selnotia.util.ObjectCache;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;

import javax.swing.SwingUtilities;

/**
 * SheetCanvas draws into an AWT container and caches the colors and textbox views it uses.
 */
public class SheetCanvas extends DrawingSurface
{
    /**
     * Static, so a single pool is used by every SheetCanvas; release resets it for all of them.
     */
    private static SharedGraphics sharedCache = new SharedGraphics ();

    private transient boolean dirty;
    private transient boolean shown;
    private transient boolean needsInit;
    private transient boolean lastDirty;
    private transient boolean boundsPending;
    private transient Container container;
    private transient ColorPalette palette;
    /**
     * Created lazily by getShapeCache and getColorCache, which is why release null-checks them.
     */
    private transient ObjectCache shapeCache;
    private transient ObjectCache colorCache;
    /**
     * These two are reusable lookup probes, overwritten on each call rather than stored in the
     * caches.
     */
    private transient ViewKey viewKey = new ViewKey ();
    private transient CachedColor colorKey = new CachedColor ();
    private transient GraphicCache graphicCache;
    private transient MetricCache metricCache;

    public SheetCanvas ()
    {
        graphicCache= new GraphicCache(this);
        metricCache = new MetricCache( this );
    }

    @Override
    public PrintPage createPrintable ( PrintArea printArea )
    {
        return null;
    }

    @Override
    public PrintPage createPrintJobPage ( PrintArea printArea, PrinterJob job )
    {
        return sharedCache.createPrintPage ( printArea, container, this, getOwner(), job );
    }

    @Override
    public DrawState createDrawState ()
    {
        return new CanvasDrawState ( this );
    }


    @Override
    public CacheSettings createRenderer ()
    {
        return new CanvasCacheSettings ();
    }

    @Override
    public void release ()
    {
        // Clears the owner's cache, then runs the superclass release, then resets the shared pool
        // and finally clears this canvas's own caches.
        CacheOwner owner = getOwner ();
        if ( owner != null )
        {
            CacheSet cache = owner.getCache ();
            if ( cache != null )
                cache.clear ();
        }

        super.release ();

        sharedCache.reset ();

        if ( shapeCache != null )
            shapeCache.clear ();

        if ( colorCache != null )
            colorCache.clear ();

        // These two are created in the constructor, so no null check is needed.
        graphicCache.clear ();
        metricCache.clear ();

    }

    public void markResizePending ()
    {
        boundsPending = true;

        CacheOwner owner = getOwner ();
        if ( owner != null && owner.getCache () != null )
        {
            int index = 0;
        }
    }

    public Color getColorFromArgb ( int colorValue )
    {
        // The unsigned shifts keep each channel in the range 0 to 255; for example 0x80FF4020
        // gives alpha 128, red 255, green 64 and blue 32.
        int alpha = colorValue >>> 24;
        int red = colorValue >>> 16 & 0xff;
        int green = colorValue >>> 8 & 0xff;
        int blue = colorValue & 0xff;

        return getColor ( alpha, red, green, blue );
    }

    /**
     * Returns a color from the color cache based on the r,g,b and alpha values passed.
     */
    public Color getColor ( int alpha, int red, int green, int blue )
    {
        // On a miss the stored entry is a new CachedColor copied from the probe, because colorKey
        // is overwritten by the next lookup.
        colorKey.setRgba ( red, green, blue, alpha );
        ObjectCache cache = getColorCache ();
        CachedColor color = (CachedColor)cache.get ( colorKey );

        if ( color == null )
        {
            color = new CachedColor ( red, green, blue, alpha );
            color.copyFrom ( colorKey );
            cache.put ( color );
        }

        return color;
    }

    public Color getIndexedColor ( int colorIndex )
    {
        // The palette field is assigned only by refreshPalette, so that must have run before an
        // index in this range is looked up; these colors are built fresh and not cached.
        if ( colorIndex >= 0 && colorIndex < ColorPalette.paletteSize () )
        {
            int cellcolor = palette.getColor ( colorIndex );
            return new Color (ColorPalette.getRed ( cellcolor ), ColorPalette.getGreen ( cellcolor ), ColorPalette.getBlue ( cellcolor ) );
        }
        // Otherwise the value is a packed ARGB color. packArgb stores alpha 0 with an RGB below the
        // palette size as alpha 1, so 0x01000005 gives blue 5 with alpha 0.
        int val = (colorIndex & 0xffffff);
        int alpha = (colorIndex >>> 24);
        if ( (alpha == 1) && (val >= 0) && (val < ColorPalette.paletteSize ()) )
            alpha--;
        return getColor ( alpha, ColorPalette.getRed ( val ), ColorPalette.getGreen ( val ), ColorPalette.getBlue ( val ) );

    }

    @Override
    public boolean isDisplayable ()
    {
        return container.isDisplayable ();
    }

    @Override
    public GraphicsContext createGraphicsContext ()
    {
        return createContext ( container, container.getGraphics (), this, true );
    }

    public GraphicsContext createContext ( Graphics graphics )
    {
        return createContext ( container, graphics, this, false );
    }

    public GraphicsContext createContext ( Container container, Graphics graphics, DrawingSurface canvas, boolean unscaled )
    {
        return sharedCache.createContext ( container, graphics, canvas, unscaled, getOwner () );
    }

    public static SharedGraphics getSharedCache ()
    {
        return sharedCache;
    }

    public ColorPalette getPalette ()
    {
        return getSettings ().getPalette ();
    }

    private ObjectCache getShapeCache ()
    {
        if ( shapeCache == null )
            shapeCache = new ObjectCache ( getOwner () );
        return shapeCache;
    }

    private ObjectCache getColorCache ()
    {
        if ( colorCache == null )
            colorCache = new ObjectCache ( getOwner () );
        return colorCache;
    }

    GraphicCache getGraphicCache ()
    {
        return graphicCache;
    }

    MetricCache getMetricCache ()
    {
        return metricCache;
    }

    public void refreshPalette ()
    {
        ColorPalette p = getPalette ();
        if ( p == palette )
            return;
        if ( p == null )
            return;
        palette = p;
    }

    public boolean isDirty ()
    {
        return dirty;
    }

	public void paint ( Graphics g )
    {
        // The shared tree lock serializes this with other work on the same component tree;
        // endPaint runs in finally whether or not tryRender succeeded.
        if ( !isReady () )
            return;

        Rectangle bounds = g.getClipBounds ();
        @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
        Object sync = container.getTreeLock ();
        synchronized ( sync )
        {
            try
            {
                if ( tryRender () )
                {
                    painter.reset ();
                    GraphicsContext context = createContext ( container, g, this, false );
                    painter.paint ( context, bounds.x, bounds.y, bounds.width, bounds.height );
                    // The context goes back to the shared pool once painting ends;
                    // paintWithCleanup differs only in calling paintDirect.
                    sharedCache.recycle ( context );
                }
            }
            finally
            {
                endPaint ();
            }
        }
    }

	public void paintWithCleanup ( Graphics g )
    {
        if ( !isReady () )
            return;

        Rectangle bounds = g.getClipBounds ();
        @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
        Object sync = container.getTreeLock ();
        synchronized ( sync )
        {
            try
            {
                if ( tryRender () )
                {
                    painter.reset ();
                    GraphicsContext context = createContext ( container, g, this, false );
                    painter.paintDirect ( context, bounds.x, bounds.y, bounds.width, bounds.height );
                    sharedCache.recycle ( context );
                }
            }
            finally
            {
                endPaint ();
            }
        }
    }

    @Override
	public void render ( GraphicsContext g )
    {
        // Rendering here does no drawing and only returns the context to the shared pool.
        sharedCache.recycle ( g );
    }

    @Override
	public void repaintRegion ( int x, int y, int width, int height )
    {
        container.repaint ( x, y, width, height );
    }

    public void setDirty ( boolean dirty )
    {
        this.dirty = dirty;
    }

    public void setContainer ( Container container )
    {
        // Only swaps the reference; the bounds are read again only after markResizePending.
        if ( this.container != container )
        {
            this.container = container;
        }
    }

    @Override
	public void onInvalidate ()
    {
    }

    boolean tryRender ()
    {
        // The loop locks the owner and then checks that it is still current and the canvas is not
        // disposed. If the owner changed while waiting, it unlocks and tries again. It returns
        // true with the owner still locked and false without taking a lock.
        do
        {
            if ( disposed )
                return false;
            CacheOwner owner = getOwner ();
            if ( owner == null )
                return false;
            owner.lock ();
            if ( owner == getOwner () && !disposed )
            {
                owner.markUsed ();

                // The shown flag is assigned inside the condition, so onInvalidate fires only on
                // the first pass where the canvas is ready to paint, and only if needsInit is set.
                if ( !shown && (shown = isReadyToPaint ()) && needsInit )
                {
                    needsInit = false;
                    onInvalidate ();
                }

                updateBounds ();
                return true;
            }
            owner.unlock ();
        }
        while ( true );
    }

    /**
     * Fires onInvalidate only when dirty has changed since the last sync, so repeated calls with
     * no change do nothing.
     */
    public void syncDirty ()
    {
        if ( dirty != lastDirty )
        {
            lastDirty = dirty;
            onInvalidate ();
        }
    }

    private void updateBounds ()
    {
        if ( boundsPending )
        {
            // The flag is cleared before the work, so a failure inside is not retried until
            // markResizePending is called again.
            boundsPending = false;
            try
            {
                Rectangle r = container.getBounds ();
                // Buffers are resized and the painter reset only when the container's size really
                // differs from the stored width and height.
                if ( width != r.width || height != r.height )
                {
                    width = r.width;
                    height = r.height;
                    resizeBuffers ();
                    this.painter.reset ();
                }
            }

            catch ( Throwable t )
            {
                // errors while resizing are ignored
            }
        }
    }

    private boolean isReadyToPaint ()
    {
        // Besides a nonzero size and a showing container, the call must come from the Swing event
        // dispatch thread.
        return
                width > 0 && height > 0 && container != null && container.isShowing () && SwingUtilities.isEventDispatchThread ();
    }

    @Override
	public TextboxView getTextboxView ( SheetRef ref, Anchor anchor )
    {
        // A ref with shapeType 1 is keyed by its parent together with itself; other refs are keyed
        // by the ref and anchor alone.
        if ( ref.shapeType == 1 )
            viewKey.set ( ref.parent, ref, anchor );


        else
            viewKey.set ( ref, anchor );

        ObjectCache cache = getShapeCache ();
        TextboxView view = (TextboxView)cache.get ( viewKey );

        if ( view == null )
        {
            view = new TextboxView ( ref, anchor );
            cache.put ( view );
        }

        // The probe is cleared so that it does not keep references to the ref and anchor between
        // lookups.
        viewKey.clear ();
        return view;
    }
}
