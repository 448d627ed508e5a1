/*
 * Caches AWT fonts and their metrics in a 16-slot array ordered by recent use. A hit in getFont
 * moves its entry to the front, and a miss fills a new or recycled entry at the front. getInstance
 * gets the instance from a shared ContextSlot whose create hook builds it.
 */
package com.selnotia;

import com.selnotia.util.ContextSlot;
import com.selnotia.util.EngineContext;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

public class FontCache implements Runnable {
   FontEntry[] fonts = new FontEntry[16];
   private int cursor = -1;
   private int size = 0;
   Point2D.Double scratchPoint = new Point2D.Double();
   private static ContextSlot cache = new ContextSlot() {
      @Override
      protected Object create(EngineContext cx) {
         return new FontCache();
      }
   };

   private FontCache() {
   }

   static FontCache getInstance(EngineContext cx) {
      return (FontCache)cache.get(cx);
   }

   // most recently used entries are kept at the front; the last entry is reused when full
   public FontEntry getFont(String name, int size, boolean bold, boolean italic) {
      for(int i = 0; i < this.size; ++i) {
         FontEntry font = this.fonts[i];
         // The size argument is compared with style, where it is stored; name must be non-null
         // because equals is called on it.
         if (size == font.style && bold == font.bold && italic == font.italic && name.equals(font.name)) {
            // Shifts the earlier entries back one slot over the hit: a hit at 2 moves 1 to 2 and 0
            // to 1.
            while(i-- > 0) {
               this.fonts[i + 1] = this.fonts[i];
            }

            this.fonts[0] = font;
            return font;
         }
      }

      FontEntry entry;
      if (this.size < this.fonts.length) {
         entry = new FontEntry();
         ++this.size;
      } else {
         entry = this.fonts[this.size - 1];
      }

      // size already counts a new entry, so this shift frees slot 0 in both cases, and a reused
      // entry's old last-slot reference is overwritten.
      for(int i = this.size - 1; i > 0; --i) {
         this.fonts[i] = this.fonts[i - 1];
      }

      this.fonts[0] = entry;
      entry.name = name;
      entry.style = size;
      entry.bold = bold;
      entry.italic = italic;
      // Bits 1 and 2 equal Font.BOLD and Font.ITALIC.
      int flags = 0;
      if (bold) {
         flags |= 1;
      }

      if (italic) {
         flags |= 2;
      }

      entry.font = new Font(name, flags, size);
      entry.metrics = Toolkit.getDefaultToolkit().getFontMetrics(entry.font);
      return entry;
   }

   @Override
   public void run() {
   }
}
