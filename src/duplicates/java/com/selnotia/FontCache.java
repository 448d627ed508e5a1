/*
 * Keeps up to 16 built Font and FontMetrics pairs in most-recently-used order, with slot 0 the
 * newest. getInstance asks an OwnerLocal for the instance belonging to a CacheOwner, and its
 * create hook builds a new cache. getFont scans the used slots linearly and moves a hit to the
 * front. On a miss it either grows the list or reuses the last, least recently used entry, shifts
 * the others down, and rebuilds that entry's font and metrics.
 */
package com.selnotia;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.OwnerLocal;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

/**
 * Cache for the last 16 used fonts, fonts are selected by a call to getFont(...)
 */

public class FontCache implements Runnable
{
  FontEntry[] entries = new FontEntry[16];
  private int index = -1;
  private int size = 0;

  Point2D.Double probePoint = new Point2D.Double();

  private static OwnerLocal factory = new OwnerLocal()
 {
  @Override
  protected Object create(CacheOwner owner)
  {
  return new FontCache();
  }
 };

  private FontCache()
  {
  }

  static FontCache getInstance(CacheOwner owner)
  {
  return (FontCache)factory.get(owner);
  }

  public FontEntry getFont(String name, int size, boolean bold, boolean italic)
  {
    for (int i = 0; i < this.size; i++)
    {
      FontEntry entry = entries[i];
      // The size argument is compared with entry.style, which holds the point size written below.
      if (((size == entry.style) && (bold == entry.bold)) && (italic == entry.italic) && name.equals(entry.name))
      {
        // move to front if not already there
        while (i-- > 0)
          entries[i + 1] = entries[i];

        entries[0] = entry;
        return entry;
      }
    }
    FontEntry entry;
    if (this.size < entries.length)
    {
      entry = new FontEntry();
      this.size++;
    }
    else
      entry = entries[this.size - 1];

    for (int i = this.size - 1; i > 0; i--)
      entries[i] = entries[i - 1];

    entries[0] = entry;

    entry.name = name;
    entry.style = size;
    entry.bold = bold;
    entry.italic = italic;
    int style = 0;
    if (bold)
      style |= Font.BOLD;
    if (italic)
      style |= Font.ITALIC;

    entry.font = new Font(name, style, size);

    entry.metrics = Toolkit.getDefaultToolkit().getFontMetrics(entry.font);
    return entry;
  }

  public void run()
  {
  }
}
