/*
 * Sizes, places and draws an axis group's title label, with the group's compact and reversed flags
 * choosing which dimension and side are used. drawText sets the label's anchor from the axis
 * point, storing it as both the base (baseX, baseY) and the current (u, v) position. moveBy turns
 * an offset stored in thousandths into a pixel shift of u and v. resizeBy turns the pixel shift
 * from the anchor last set by drawText back into thousandths.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.format.Size;
import com.selnotia.style.IntRect;
import com.selnotia.style.Point;

public class AxisLabel extends Viewport {
  public ItemLayout group;

  public AxisLabel(ItemLayout owner) {
    super(owner.sheet);
    group = owner;
  }

  @Override
  public void computeSize(Canvas gfx, Point dest) {
    // A compact group gets a tall, narrow box of 18 by 78 and any other a wide, flat one of 78 by
    // 18, before the context clamps it.
    int w, h;
    if (group.compact) {
      w = 18;
      h = 78;
    } else {
      w = 78;
      h = 18;
    }
    dest.x = w;
    dest.y = h;
    context.clampTo(dest);
  }

  // accessors

  @Override
  public boolean isHidden() {
    return !context.visible;
  }

  public int getLabelSize() {
    return group.getSize();
  }

  // layout

  public void extendBounds(Canvas gfx, IntRect region) {
    if (isVisible()) {
      drawIfVisible(gfx);
      // The reserved extent is the label's x (compact) or w (otherwise) plus the gap, and reversed
      // picks the opposite edge. Math.max only ever widens the region.
      if (group.compact) {
        int top = x + getLabelSpace(gfx);
        if (group.reversed)
          region.bottom = Math.max(region.bottom, top);
        else
          region.top = Math.max(region.top, top);
      } else {
        int left = w + getLabelSpace(gfx);
        if (group.reversed)
          region.left = Math.max(region.left, left);
        else
          region.right = Math.max(region.right, left);
      }
    }
  }

  public int getLabelSpace(Canvas gfx) {
    // The gap is zero when the layout options are disabled, otherwise the context's compact or
    // normal gap.
    return context.getLayout()
        .getOptions().isEnabled() ?
      (group.compact ? context.compactGap : context.normalGap) : 0;
  }

  @Override
  public LayoutState getParent() {
    return group.getSheetLayout();
  }

  @Override
  public boolean isVisible() {
    return group.parent.isActive()
      && group.hasChildren();
  }

  public void drawIfVisible(Canvas gfx) {
    if (isVisible())
      renderLabel(gfx);
  }

  // move label

  @Override
  public void moveBy(PageLayout state) {
    Point off = state.getOffset();
    int dx = off.x;
    int dy = off.y;
    if (dx != 0 || dy != 0) {
      Bounds bounds = context.getBounds();
      int size = getLabelSize();
      int rel_x, rel_y;
      // offsets are stored in thousandths, rounded half away from zero
      if (group.compact) {
        // Example: dx = 250 thousandths of a bounds.x of 400 gives (100000 + 500) / 1000 = 100
        // pixels. dx = -250 gives (-100000 - 500) / 1000 = -100, since Java division truncates
        // toward zero.
        rel_x = (dx * bounds.x + (dx >= 0 ? 1000 : -1000) / 2) / 1000;
        if (group.reversed)
          rel_x = -rel_x;
        rel_y = (dy * size + (dy >= 0 ? 1000 : -1000) / 2) / 1000;
        rel_y = -rel_y;
      } else {
        // Outside compact mode the axes swap: the y offset scales the label size into u, and the x
        // offset scales bounds.w into v, negated unless reversed.
        rel_x = (dy * size + (dy >= 0 ? 1000 : -1000) / 2) / 1000;
        rel_y = (dx * bounds.w + (dx >= 0 ? 1000 : -1000) / 2) / 1000;
        if (!group.reversed)
          rel_y = -rel_y;
      }
      u += rel_x;
      v += rel_y;
    }
  }

  @Override
  public void resizeBy(PageLayout state) {
    int dx = u - baseX, dy = v - baseY;
    int rel_x = 0, rel_y = 0;
    // The offset becomes 0, 0 when the layout is invalid or the label sits on its anchor.
    if (state.isLayoutValid()) {
      if (dx != 0 || dy != 0) {
        Bounds bounds = context.getBounds();
        int size = getLabelSize();
        if (group.compact) {
          int max = bounds.x;
          // Inverse of moveBy with the same rounding: a 100-pixel shift over a bounds.x of 400
          // gives (100000 + 200) / 400 = 250 thousandths. A zero bounds extent or label size
          // throws ArithmeticException here once there is any shift.
          rel_x = (dx * 1000 + (dx >= 0 ? max : -max) / 2) / max;
          if (group.reversed)
            rel_x = -rel_x;
          rel_y = (dy * 1000 + (dy >= 0 ? size : -size) / 2) / size;
          rel_y = -rel_y;
        } else {
          rel_y = (dx * 1000 + (dx >= 0 ? size : -size) / 2) / size;
          int max = bounds.w;
          rel_x = (dy * 1000 + (dy >= 0 ? max : -max) / 2) / max;
          if (!group.reversed)
            rel_x = -rel_x;
        }
      }
    }
    state.setOffset(rel_x, rel_y);
  }

  // graphics

  void drawOffset(Canvas gfx, Size offset) {
    if (!offset.isEmpty()) {
      context.applyLayout(gfx, getParent());
      prepareLabel(gfx);
      translate(-offset.width, -offset.height);
      clip.set(x, w);
      renderLabel(gfx);
      drawText(gfx);
      clip.set(-1, -1);
    }
  }

  void resetPosition(Canvas canvas) {
    if (group.compact) {
      v = 0;
      w = getLabelSize();
    } else {
      u = 0;
      x = getLabelSize();
    }
    clip.set(x, w);
    renderLabel(canvas);
    drawText(canvas);
    clip.set(-1, -1);
  }

  @Override // position heading text
  void drawText(Canvas gfx) {
    Size size = context.obtainSize();
    group.getAxisPoint(gfx, size);
    // the point of the axis that the title is placed against
    int width = size.width;
    int height = size.height;
    context.releaseSizes(1);
    boolean lines = getView()
      .getStyle().hasGap();
    // The label's own extent, plus the gap when the view style has one, is taken off only on the
    // side reversed selects, while the padding is always taken off.
    if (group.compact) {
      if (!group.reversed) {
        width -= x;
        if (lines)
          width -= getGapWidth();
      }
      height -= getVerticalPad();
    } else {
      width -= getHorizontalPad();
      if (group.reversed) {
        height -= w;
        if (lines)
          height -= getGapHeight();
      }
    }
    baseX = u = width;
    baseY = v = height;
    if (!context.visible)
      alignHorizontal();
    else alignVertical();
  }
}
