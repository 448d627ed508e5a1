/*
 * Painter that draws a workbook into an AWT container. paint and print take the component tree
 * lock and call prepareFrame, which locks the engine context and applies pending size changes.
 * They then render the view through a pooled RenderContext and always end with releaseContext.
 * Color objects keyed by ARGB and layout cells keyed by shape and bounds live in two ObjectCaches,
 * each searched with one reused probe key.
 */
package com.selnotia;

import com.selnotia.drawing.CopyableBase;
import com.selnotia.drawing.Shape;
import com.selnotia.h.PrintTarget;
import com.selnotia.h.RichText;
import com.selnotia.h.Workbook;
import com.selnotia.style.DrawingEffect;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.util.EngineContext;
import com.selnotia.util.ObjectCache;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;

import javax.swing.SwingUtilities;

public class SheetPainter extends Workbook {
   private transient boolean enabled;
   private transient boolean initialized;
   private transient boolean deferred;
   private transient boolean appliedEnabled;
   /**
    * Set by markSizeChanged and cleared by updateSize, so the container bounds are read only after
    * a change is flagged.
    */
   private transient boolean sizeChanged;
   private transient Container container;
   private transient IndexedPalette colorTable;
   /**
    * Both caches are built lazily with the engine context current at first use; release empties
    * them but keeps the objects.
    */
   private transient ObjectCache layoutCache;
   private transient ObjectCache colorCache;
   /**
    * These keys are reused for every lookup, so a hit allocates nothing; on a miss the caches
    * store new objects, never these keys.
    */
   private transient ShapeKey probe = new ShapeKey();
   private transient CachedColor colorKey = new CachedColor();
   private transient LayoutHelper layoutHelper = new LayoutHelper(this);
   private transient DrawQueue drawQueue = new DrawQueue(this);
   private static String[] lookupNames = null;
   // head of the pool of released render contexts, chained through their parent field
   private RenderContext freeList;

   @Override
   public RichText createPrintPainter(PrintTarget target, PrinterJob job) {
      return new PrintPainter(target, this.container, this, this.getContext(), job);
   }

   @Override
   public DrawingEffect createState() {
      return new PainterState();
   }

   @Override
   public void release() {
      super.release();
      // Dropping the head discards every pooled render context, since the pool is chained only
      // through their parent fields.
      this.freeList = null;
      if (this.layoutCache != null) {
         this.layoutCache.clear();
      }

      if (this.colorCache != null) {
         this.colorCache.clear();
      }

      this.layoutHelper.release();
      this.drawQueue.release();
   }

   public void markSizeChanged() {
      this.sizeChanged = true;
   }

   public Color toColor(int rgb) {
      // Splits a packed ARGB int: 0x80FF0000 gives alpha 128, red 255, green 0, blue 0; the
      // unsigned shift keeps alpha non-negative.
      return this.getColor(rgb >>> 24, rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255);
   }

   public Color getColor(int alpha, int red, int green, int blue) {
      this.colorKey.setRgba(red, green, blue, alpha);
      ObjectCache cache = this.getColorCache();
      CachedColor result = (CachedColor)cache.get(this.colorKey);
      if (result == null) {
         // The constructor sets only the inherited colour, so copyFrom fills in the public fields
         // and hash that the cache lookup compares.
         result = new CachedColor(red, green, blue, alpha);
         result.copyFrom(this.colorKey);
         cache.add(result);
      }

      return result;
   }

   public Color paletteColor(int index) {
      int alpha = 0;
      // Palette indices build a fresh, uncached opaque Color from colorTable, which only
      // refreshPalette sets. Any other value is read as alpha in the top byte and a colour in the
      // low 24 bits, and goes through the cache.
      if (index >= 0 && index < IndexedPalette.size()) {
         int rgb = this.colorTable.getColor(index);
         int r = IndexedPalette.getRed(rgb);
         int g = IndexedPalette.getGreen(rgb);
         int b = IndexedPalette.getBlue(rgb);
         return new Color(r, g, b);
      } else {
         int rgb = index & 16777215;
         alpha = index >>> 24;
         // An alpha byte of 1 over a low part that is also a valid palette index becomes 0: index
         // 0x01000005 gets alpha 0 when the palette has more than five entries.
         if (alpha == 1 && rgb >= 0 && rgb < IndexedPalette.size()) {
            --alpha;
         }

         int red = IndexedPalette.getRed(rgb);
         int green = IndexedPalette.getGreen(rgb);
         int blue = IndexedPalette.getBlue(rgb);
         return this.getColor(alpha, red, green, blue);
      }
   }

   @Override
   public boolean isDisplayable() {
      return this.container.isDisplayable();
   }

   @Override
   public RenderContext createGraphicsRenderer() {
      return this.createRenderer(this.container, this.container.getGraphics(), this, true);
   }

   public RenderContext createRenderer(Graphics g) {
      return this.createRenderer(this.container, g, this, false);
   }

   public RenderContext createRenderer(Container container, Graphics graphics, Workbook workbook, boolean isGraphic) {
      EngineContext cx = this.getContext();
      return this.obtainRenderer(container, graphics, workbook, isGraphic, cx);
   }

   public synchronized RenderContext obtainRenderer(Component container, Graphics g, Workbook workbook, boolean isGraphic, EngineContext cx) {
      if (g == null) {
         return null;
      } else {
         RenderContext renderer = this.freeList;
         if (renderer != null) {
            // Pops the pool head and unlinks it, so the returned context holds no reference into
            // the pool.
            this.freeList = renderer.parent;
            renderer.parent = null;
         } else {
            renderer = new AwtRenderContext();
         }

         renderer.init(container, g, workbook, isGraphic, cx);
         return renderer;
      }
   }

   public IndexedPalette getColorTable() {
      return this.getDocument().getPalette();
   }

   private ObjectCache getLayoutCache() {
      if (this.layoutCache == null) {
         this.layoutCache = new ObjectCache(this.getContext());
      }

      return this.layoutCache;
   }

   private ObjectCache getColorCache() {
      if (this.colorCache == null) {
         this.colorCache = new ObjectCache(this.getContext());
      }

      return this.colorCache;
   }

   LayoutHelper getLayoutHelper() {
      return this.layoutHelper;
   }

   DrawQueue getDrawQueue() {
      return this.drawQueue;
   }

   public void refreshPalette() {
      IndexedPalette palette = this.getColorTable();
      // Keeps the current table when the document returns the same palette or none, so this method
      // never clears colorTable.
      if (palette == this.colorTable) {
         return;
      }

      if (palette == null) {
         return;
      }

      this.colorTable = palette;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void paint(Graphics g) {
      if (this.isReady()) {
         Rectangle clip = g.getClipBounds();
         synchronized(this.container.getTreeLock()) {
            try {
               // On success prepareFrame leaves the engine context locked; releaseContext in the
               // finally block runs whether or not prepareFrame succeeded.
               if (this.prepareFrame()) {
                  view.invalidate();
                  RenderContext renderer = this.createRenderer(this.container, g, this, false);
                  view.paint(renderer, clip.x, clip.y, clip.width, clip.height);
                  this.recycleRenderer(renderer);
               }
            } finally {
               this.releaseContext();
            }

         }
      }
   }

   public void print(Graphics g) {
      if (this.isReady()) {
         Rectangle clip = g.getClipBounds();
         synchronized(this.container.getTreeLock()) {
            try {
               if (this.prepareFrame()) {
                  view.invalidate();
                  RenderContext renderer = this.createRenderer(this.container, g, this, false);
                  view.print(renderer, clip.x, clip.y, clip.width, clip.height);
                  this.recycleRenderer(renderer);
               }
            } finally {
               this.releaseContext();
            }

         }
      }
   }

   @Override
   public void recycle(RenderContext renderer) {
      this.recycleRenderer(renderer);
   }

   /**
    * Synchronized like obtainRenderer, since both edit the free list; the context is released
    * before it is pushed.
    */
   public synchronized void recycleRenderer(RenderContext renderer) {
      renderer.release();
      renderer.parent = this.freeList;
      this.freeList = renderer;
   }

   @Override
   public void repaintRegion(int x, int y, int width, int height) {
      this.container.repaint(x, y, width, height);
   }

   public void setEnabled(boolean toEnabled) {
      this.enabled = toEnabled;
   }

   public void setContainer(Container target) {
      if (this.container != target) {
         this.container = target;
      }
   }

   // returns true with the engine context still locked; the caller releases it
   boolean prepareFrame() {
      while(!closed) {
         EngineContext cx = this.getContext();
         if (cx == null) {
            return false;
         }

         cx.lock();
         // The context may be replaced, or the painter closed, while this thread waits for the
         // lock; the loop then unlocks and retries with the newer context.
         if (cx != this.getContext() || closed) {
            cx.unlock();
            continue;
         }

         // The assignment runs only while initialized is false, so canPaint is polled each frame
         // until it first succeeds, and that same frame clears deferred.
         if (!this.initialized && (this.initialized = this.canPaint()) && this.deferred) {
            this.deferred = false;
         }

         this.updateSize();
         return true;
      }

      return false;
   }

   public void syncEnabled() {
      if (this.enabled != this.appliedEnabled) {
         this.appliedEnabled = this.enabled;
      }
   }

   private void updateSize() {
      if (this.sizeChanged) {
         this.sizeChanged = false;

         // sizeChanged is cleared before the bounds are read, so if a Throwable is swallowed here,
         // the resize is not retried until markSizeChanged runs again.
         try {
            Rectangle actual = this.container.getBounds();
            if (width != actual.width || height != actual.height) {
               width = actual.width;
               height = actual.height;
               this.onResize();
               view.invalidate();
            }
         } catch (Throwable ignored) {
         }

      }
   }

   private boolean canPaint() {
      // Painting counts as possible only with a positive size, a showing container and the Swing
      // event dispatch thread as caller.
      return width > 0 && height > 0 && this.container != null && this.container.isShowing() && SwingUtilities.isEventDispatchThread();
   }

   @Override
   public CopyableBase getCachedCell(Shape shape, IntRect bounds) {
      // Shapes of kind 1 are keyed together with their group; all others are keyed by shape and
      // bounds alone.
      if (shape.kind == 1) {
         this.probe.set(shape.group, shape, bounds);
      } else {
         this.probe.set(shape, bounds);
      }

      ObjectCache cache = this.getLayoutCache();
      CopyableBase cell = (CopyableBase)cache.get(this.probe);
      if (cell == null) {
         cache.add(cell = new CopyableBase(shape, bounds));
      }

      this.probe.reset();
      return cell;
   }
}
