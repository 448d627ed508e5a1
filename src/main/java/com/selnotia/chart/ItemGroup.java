/*
 * Lays out one level of axis items, with mode as the level index, for its owning ItemLayout. Level
 * 0 starts at the owner's gap, and each later level starts past the previous level's offset and
 * extent, so levels must be drawn in ascending order to read current values. configure sets the
 * level's format and item count. drawItems measures and positions the items, rotating them until
 * the smallest gap between neighbours reaches the style's limit.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.format.CellFormat;
import com.selnotia.format.Size;
import com.selnotia.util.ObjectArrayList;

public class ItemGroup {
  int mode;
  ItemLayout owner;
  ChartContext style;
  int offset;
  Size extent;
  private ShapeDrawer cache;
  private ObjectArrayList items;

  ItemGroup(ItemLayout parent) {
    owner = parent;
    style = parent.sheet;
    items = new ObjectArrayList(CellLayout.class);
    extent = new Size();
    cache = new ShapeDrawer();
  }

  public void layoutAll(Bounds cover) {
    for (int i = getCount(); i-- > 0;) {
      CellLayout item = getItem(i);
      cover.include(item);
    }
  }

  public void drawAll(Canvas gfx) {
    if (gfx != null) {
      style.applyLayout(gfx, owner.getSheetLayout());
      for (int i = 0, count = getCount(); i < count; i++) {
        CellLayout item = getItem(i);
        item.drawText(gfx, cache);
      }
    }
  }

  public CellLayout getItem(int index) {
    return (CellLayout)items.getOrNull(index);
  }

  public int getCount() {
    return items.size();
  }

  void placeItem(Size start, Size stop, int p, int s, boolean last) {
    if (owner.compact) {
      // Example: an offset of 4 and an extent.width of 20 at p = 100 move the stop to 124 for the
      // last item, or the start to 76 otherwise.
      int size = offset + extent.width;
      if (last)
        stop.width = p + size;
      else
        start.width = p - size;
    } else {
      int size = offset + extent.height;
      if (last)
        start.height = s - size;
      else
        stop.height = s + size;
    }
  }

  int maxGap() {
    int smallest = Integer.MAX_VALUE;
    boolean compact = owner.compact;
    // Only adjacent pairs are compared. With fewer than two items the loop never runs and
    // Integer.MAX_VALUE is returned, which ends the rotation search at once.
    for (int i = getCount() - 1; i-- > 0;) {
      CellLayout first = getItem(i);
      CellLayout next = getItem(i + 1);
      int limit = compact
        ? first.gapVertical(next)
        : first.gapHorizontal(next);
      smallest = Math.min(smallest, limit);
    }
    return smallest;
  }

  void configure(int level, int count) {
    mode = level;
    CellFormat tab = owner.getSheetLayout().getDefaultFormat();
    CellFormat theme;
    // Level 0 uses the sheet's default format as it is, while deeper levels work on a copy with
    // shrink-to-fit off and an orientation chosen by compact.
    if (isFirst())
      cache.setFormat(tab);
    else {
      theme = cache.copyFormat(tab);
      theme.setShrinkToFit(false);
      theme.setOrientation((byte)(
        owner.compact ? 2 : 0));
    }
    resizeItems(count);
    for (int i = 0, limit = getCount(); i < limit; i++)
      getItem(i).update(mode, i);
  }

  void refreshItems() {
    for (int i = 0, count = getCount(); i < count; i++)
      getItem(i).extendSpan(mode);
  }

  void drawItems(Canvas gfx, boolean measure) {
    CellFormat theme = cache.getFormat();
    if (measure && theme.isShrinkToFit()) {
      if (owner.isDirty()) {
        int limit = style.limit;
        // rotate step by step until the items no longer overlap
        for (int angle = 0, step = style.getLayout()
          .getOptions().getStep(); ; angle = Math.min(angle + step, 90)) {
          // With a step of 30 the angles tried are 0, 30, 60 and 90. A step of zero or less stops
          // after the first try, since the angle could never grow.
          theme.setRotation(angle);
          drawInternal(gfx, measure);
          if (angle >= 90 || step <= 0 || maxGap() >= limit)
            break;
        }
      } else {
        theme.setRotation(0);
        drawInternal(gfx, measure);
      }
    } else {
      drawInternal(gfx, measure);
    }
  }

  private void drawInternal(Canvas gfx, boolean measure) {
    int length = owner.getGap(gfx);
    if (isFirst())
      offset = length;
    else {
      ItemGroup parent = parentGroup();
      Size size = parent.extent;
      // Example: a parent level at offset 10 with a used height of 30 and a gap of 4 puts this
      // level at 44.
      int used = owner.compact ? size.width : size.height;
      offset = parent.offset + used + length;
    }
    int i, limit = getCount();
    if (measure) {
      if (isFirst()) {
        // The first level arranges item 0 and aligns every other item to its x and w, while deeper
        // levels arrange each item on its own.
        if (limit > 0) {
          CellLayout first = getItem(0);
          first.arrange();
          for (i = 1; i < limit; i++)
            getItem(i).align(first.x, first.w);
        }
      } else {
        for (i = 0; i < limit; i++)
          getItem(i).arrange();
      }
      extent.height = extent.width = 0;
      (owner.painter).applyDrawer(cache);
      for (i = 0; i < limit; i++)
        getItem(i).measure(gfx, cache);
    }
    for (i = 0; i < limit; i++)
      getItem(i).position(gfx);
  }

  private ItemGroup parentGroup() {
    return owner.getCell(mode - 1);
  }

  private boolean isFirst() {
    return mode == 0;
  }

  private void resizeItems(int limit) {
    int count = getCount();
    if (count != limit) {
      // Slots from the old count up are filled with fresh CellLayouts bound to this group.
      items.resize(limit, true);
      for (int i = count; i < limit; i++)
        items.set(i, new CellLayout(this));
    }
  }
}
