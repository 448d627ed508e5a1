/*
 * Lays out and paints a legend-style block of entries for a chart, keeping one LayoutItem per
 * entry of the sheet model and rebuilding that list lazily after markDirty. render drives one
 * pass: arrange sizes and places the block and carves its room out of the plot area, align
 * recentres it against the plot area, then the block and its items are painted. The shared context
 * flags layoutPending and alignPending gate arrange and align, and each is cleared once its pass
 * has run. measureItems fills measured with the largest item width and height and totals with
 * their sums; fitSize, arrangeGrid, computeGridDims and focusLast read both.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.format.Extent;
import com.selnotia.format.Size;
import com.selnotia.util.TypedList;

class ItemContainer extends LayoutNode {
  /**
   * Item i is bound to the model's entry i by syncItems, and the list length follows the model's
   * entry count.
   */
  TypedList items;
  private boolean dirty;
  /**
   * Largest item width and height from the last measureItems; this is the grid cell size.
   */
  private Extent measured = new Extent();
  /**
   * Sums of item widths and heights; totals.width decides whether every item fits on a single row.
   */
  private Extent totals = new Extent();
  /**
   * True during the second layout pass, when the block overlaps the visible viewport; adjustExtent
   * then subtracts the viewport's height from the available room.
   */
  private boolean wrapped;

  ItemContainer(ChartContext ctx) {
    super(ctx);
    items = new TypedList(LayoutItem.class);
    // Starts dirty so the first query or layout binds items to the model's entries.
    markDirty();
  }

  @Override
  public boolean hasVisibleItems() {
    // A hidden model reports no items and skips the rebuild.
    if (getModel().isVisible()) {
      rebuildIfDirty();
      return getItemCount() > 0;
    }
    return false;
  }

  @Override
  public void applyLayout(FrameSource frame, int w, int h) {
    // Auto frames keep their computed size. Non-auto frames use the model's manual bounds scaled
    // by the context, or the base layout when those bounds are empty.
    if (!frame.isAuto()) {
      Bounds rendered = getModel().getManualLayout();
      if (rendered.isEmpty())
        super.applyLayout(frame, w, h);
      else {
        width = context.scaleX(rendered.width);
        height = context.scaleY(rendered.height);
      }
    }
  }

  @Override
  protected ChartElement2 getRenderer() {
    return getModel();
  }

  @Override
  protected RenderState getState() {
    return getModel();
  }

  @Override
  protected FrameSource getFrame() {
    return getModel().getFrame();
  }

  @Override
  void refresh() {
    context.placeNode(this, isWide(), !wrapped);
  }

  void arrange(Canvas g) {
    // The first pass runs unwrapped. If the result overlaps the visible viewport, a second pass
    // runs wrapped with less height. alignPending is cleared after it because positionItems sets
    // it again.
    rebuildIfDirty();
    if (context.layoutPending) {
      wrapped = false;
      updateLayout(g);
      if (canDockHere()) {
        wrapped = true;
        updateLayout(g);
        context.alignPending = false;
      }
      // The plot area is carved and the items placed only after the final position is known.
      layoutItems(g);
      context.layoutPending = false;
    }
  }

  void align(Canvas g) {
    if (context.alignPending) {
      SeriesGroup chart = getBounds();
      Bounds o = chart.asPoint();
      // Recentring happens only when the plot area does not match the Bounds from asPoint.
      // Positions other than 0, 2, 3 and 4 keep their place.
      if (!chart.matches(o)) {
        int prevLeft = left;
        int prevTop = top;
        switch (getModel().getPosition()) {
          case 0:
          case 2:
            left = (o.left + ((o.width - width) / 2));
            break;
          case 3:
          case 4:
            top = (o.top + ((o.height - height) / 2));
            break;
        }
        // A recentred block that now overlaps the viewport goes back to its old corner. Otherwise
        // it is committed and every item moves by the same delta, e.g. left 100→120 shifts each
        // item 20 right.
        if (canDockHere()) {
          left = prevLeft;
          top = prevTop;
        } else {
          applyPosition();
          int diffX = left - prevLeft;
          int diffY = top - prevTop;
          if ((diffX != 0) || (diffY != 0))
            shiftItems(diffX, diffY);
        }
      }
      // Cleared whatever happened, so align runs at most once per request.
      context.alignPending = false;
    }
  }

  void render(Canvas g) {
    // A null canvas or an empty or hidden block skips layout as well as drawing.
    if ((g != null) && hasVisibleItems()) {
      arrange(g);
      align(g);
      // Layout and alignment have already run even if the context vetoes drawing.
      if (context.shouldDraw(this)) {
        paint(g);
        drawItems(g, true);
      }
    }
  }

  /**
   * When inGroup is true, only items intersecting this block are drawn; otherwise all are. With a
   * null canvas each item's drawContent is still called and draws nothing.
   */
  void drawItems(Canvas g, boolean inGroup) {
    if (g != null) {
      g.save();
      // The block's own fill is done with the node offset by minus the context origin, and the
      // offset is undone at once so later layout sees unshifted coordinates.
      translate(-context.originX, -context.originY);
      g.fillNode(this);
      translate(context.originX, context.originY);
    }
    for (int n = getItemCount(), i = 0; i < n; i++) {
      LayoutItem item = getItem(i);
      if ((!inGroup) || intersects(item))
        item.drawContent(g);
    }
    // Pairs with the save above.
    if (g != null)
      g.restore();
  }

  SheetModel getModel() {
    return context.getModel();
  }

  void markDirty() {
    dirty = true;
  }

  @Override
  boolean isWide() {
    // Auto frames are sized by fitSize in relayout; fixed frames keep the width and height they
    // already have.
    return getFrame().isAuto();
  }

  /**
   * Stacked models give a vertical list or a row-limited grid; other models give a horizontal
   * strip.
   */
  boolean isFlexible() {
    return getModel().isStacked();
  }

  private void rebuildIfDirty() {
    if (dirty) {
      syncItems();
      dirty = false;
    }
  }

  private void positionItems() {
    context.alignPending = false;
    // Sets left/top by position code: 0 bottom centre, 1 right, 2 below the viewport or at the
    // top, 3 right centre, 4 left centre, 5 top right, 6 bottom right, 8 top left, 9 bottom left.
    // Other codes, or autoLayout off, leave the corner alone. Only 0, 2, 3 and 4 request align.
    // Example for code 3: context width 800, block 120, margin 10 gives left 670.
    if (context.autoLayout) {
      SeriesGroup chart = getBounds();
      int offX = context.marginX;
      int offY = context.marginY;
      switch (getModel().getPosition()) {
        case 0:
          left = (chart.left + ((chart.width - width) / 2));
          top = (context.height - height - offY);
          context.alignPending = true;
          break;
        case 1:
          left = (context.width - width - offX);
          // A narrow block on the right sits at the top margin; resizeBounds then also trims the
          // plot top for code 1.
          if (isNarrow())
            top = offY;
          else
            top = (chart.top + ((chart.height - height) / 2));
          break;
        case 2:
          left = (chart.left + ((chart.width - width) / 2));
          Viewport s = context.getViewport();
          if (s.hasVisibleItems())
            top = (s.getBottom() + offY);
          else
            top = offY;
          context.alignPending = true;
          break;
        case 3:
          left = (context.width - width - offX);
          top = (chart.top + ((chart.height - height) / 2));
          context.alignPending = true;
          break;
        case 4:
          left = offX;
          top = (chart.top + ((chart.height - height) / 2));
          context.alignPending = true;
          break;
        case 5:
          left = (context.width - width - offX);
          top = offY;
          break;
        case 6:
          left = (context.width - width - offX);
          top = (context.height - height - offY);
          break;
        case 8:
          left = offX;
          top = offY;
          break;
        case 9:
          left = offX;
          top = (context.height - height - offY);
      }
    }
  }

  private void resizeBounds() {
    // Takes the block's size plus spacing off the side it occupies, so the plot does not overlap
    // it. Example: block width 120 and spacing 8 narrow the plot by 128 for codes 1, 3, 5 and 6.
    // Other codes, or autoLayout off, leave the plot untouched.
    if (context.autoLayout) {
      SeriesGroup chart = getBounds();
      int paddingX = context.spacing;
      int paddingY = context.rowSpacing;
      switch (getModel().getPosition()) {
        case 0:
          chart.height -= (height + paddingY);
          break;
        case 1:
          chart.width -= (width + paddingX);
          if (isNarrow())
            chart.shrinkTop(height + paddingY);
          break;
        case 2:
          chart.shrinkTop(height + paddingY);
          break;
        case 3:
        case 5:
        case 6:
          chart.width -= (width + paddingX);
          break;
        case 4:
        case 8:
        case 9:
          chart.shrinkLeft(width + paddingX);
      }
    }
  }

  /**
   * When true, fitSize stops clamping the block, and isOverflowing may report the excess.
   */
  private boolean canAutoFit() {
    return context.autoLayout && getModel().allowsOverlap();
  }

  private void adjustExtent(Size box) {
    context.fillAvailable(box);
    // Example: viewport bottom 90 and context top 10 take 80 off the available height.
    if (wrapped)
      box.height -= (context.getViewport().getBottom() - context.top);
  }

  private LayoutItem getItem(int i) {
    return (LayoutItem) items.get(i);
  }

  private int getItemCount() {
    return items.size();
  }

  private int maxItemHeight() {
    // 0 for no items; measureItems passes this to each item as the title height.
    int maxH = 0;
    int n = getItemCount();
    for (int i = 0; i < n; i++)
      maxH = Math.max(maxH, getItem(i).getSizeHint());
    return maxH;
  }

  private SeriesGroup getBounds() {
    return context.getPlotArea();
  }

  private void syncItems() {
    SheetModel w1 = getModel();
    // Entries are refreshed first so the count is current. Only indexes past the old length get
    // new items, so existing items are reused. Every item is then rebound, which also clears its
    // truncation.
    w1.refreshEntries();
    int n1 = getItemCount();
    int n2 = w1.getEntryCount();
    if (n1 != n2) {
      items.setSize(n2, true);
      for (int i = n1; i < n2; i++)
        items.set(i, new LayoutItem(context));
    }
    for (int i = 0; i < n2; i++)
      getItem(i).bind(w1.getEntry(i));
  }

  private boolean canDockHere() {
    // True only when a viewport exists, its model is visible and it intersects this block.
    return context.hasViewport() && context.getViewportModel().isVisible() && context.getViewport().intersects(this);
  }

  private boolean isNarrow() {
    // Example: 400 pixels of available height makes any block under 200 high narrow. Each
    // borrowSize is paired with releaseSize, and values are read before the release.
    Size box = context.borrowSize();
    adjustExtent(box);
    int cap = box.height;
    context.releaseSize();
    return height < (cap / 2);
  }

  private boolean isGridMode() {
    return context.getSettings().getLegendOptions().isColumnLayout();
  }

  private void updateLayout(Canvas g) {
    // positionItems needs the width and height from layoutFrame. The size is stored in model units
    // before applyPosition commits the corner.
    layoutFrame(g);
    positionItems();
    getModel().setMeasuredSize(g.toModelX(width), g.toModelY(height));
    applyPosition();
  }

  private void layoutItems(Canvas g) {
    resizeBounds();
    arrangeGrid();
  }

  private void arrangeGrid() {
    // If the summed widths fit, items form one row and the spare width is split evenly, with half
    // a gap before the first item. Example: width 300 and items 80, 70 and 50 give gap 33, offset
    // 16 and x values left+16, left+129, left+232.
    int totalW = totals.width;
    int n = getItemCount();
    int columns;
    int rows;
    boolean fits = totalW <= width;
    if (fits) {
      columns = n;
      rows = 1;
    } else {
      Size dims = context.borrowSize();
      computeGridDims(true, width, dims);
      columns = dims.width;
      rows = dims.height;
      context.releaseSize();
    }
    int cellW = measured.width;
    int cellH = measured.height;
    if (fits) {
      int x = left;
      int y = top;
      if ((height - cellH) > 0)
        y += ((height - cellH) / 2);
      int gap = (width - totalW) / n;
      int offset = gap / 2;
      for (int i = 0; i < n; i++) {
        LayoutItem item = getItem(i);
        item.layoutAt(x + offset, y, item.width, cellH);
        x += (item.width + gap);
      }
    } else {
      int marginX;
      int marginY;
      int cellSpanW;
      int cellSpanH;
      // Auto frames pack cells at the measured size. Fixed frames divide their width and height
      // evenly and centre each item in its span, e.g. width 300 over 3 columns gives span 100 and
      // margin 10 for an 80-wide item.
      if (isWide()) {
        marginX = 0;
        marginY = 0;
        cellSpanW = cellW;
        cellSpanH = cellH;
      } else {
        cellSpanW = width / columns;
        cellSpanH = height / rows;
        marginX = (cellSpanW - cellW) / 2;
        marginY = (cellSpanH - cellH) / 2;
        // A span narrower than the item clamps the item width to the span and zeroes both margins.
        if (marginX < 0) {
          marginX = 0;
          marginY = 0;
          cellW = cellSpanW;
        }
        // A span too short for the item keeps the item height and uses it as the row pitch, so
        // rows may run past the block height.
        if (marginY <= 0) {
          marginY = 0;
          cellH = cellSpanH = Math.max(cellH, cellSpanH);
        }
      }
      int x = marginX + left;
      int y = marginY + top;
      int index = 0;
      // Filled row by row, stopping once all n items are placed.
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < columns; col++) {
          if (index != n) {
            LayoutItem item = getItem(index++);
            item.layoutAt(x + (col * cellSpanW), y + (row * cellSpanH), cellW, cellH);
          } else
            break;
        }
      }
    }
  }

  private void fitSize(int cap, int bandH) {
    // cap is the available width and bandH the available height. A stacked grid is limited by rows
    // first and refit column-wise if it is wider than half of cap. A stacked list is one column at
    // most 35% of cap wide. A strip is one row when it fits, otherwise a grid, at most half of
    // bandH high. Limits are skipped when canAutoFit is true. Example: 25 list items 20 high need
    // 500, clamped to a 400 bandH.
    int w1 = measured.width;
    int h0 = measured.height;
    if (isFlexible())
      if (isGridMode()) {
        Size dims = context.borrowSize();
        computeGridDims(false, bandH, dims);
        width = (dims.width * w1);
        height = (dims.height * h0);
        int fitCap = (cap * 50) / 100;
        if ((width > fitCap) && (!canAutoFit())) {
          computeGridDims(true, fitCap, dims);
          width = (dims.width * w1);
          height = (dims.height * h0);
        }
        context.releaseSize();
        if ((height > bandH) && (!canAutoFit()))
          height = bandH;
      } else {
        width = w1;
        height = (h0 * getItemCount());
        int maxW = (cap * 35) / 100;
        if (width > maxW)
          width = maxW;
        if ((height > bandH) && (!canAutoFit()))
          height = bandH;
      }
    else {
      int total = totals.width;
      if (total <= cap) {
        width = total;
        height = h0;
      } else {
        Size dims = context.borrowSize();
        computeGridDims(true, cap, dims);
        width = (dims.width * w1);
        height = (dims.height * h0);
        context.releaseSize();
      }
      int maxH = (bandH * 50) / 100;
      if ((height > maxH) && (!canAutoFit()))
        height = maxH;
    }
  }

  private void measureItems(Canvas g, int maxW, int maxH) {
    SheetModel w1 = getModel();
    int itemW = 0;
    int itemH = 0;
    // The item width limit depends on mode: 50% (grid) or 35% of the available width for stacked
    // auto frames, all of it for other auto frames, and the current width for fixed frames. The
    // height limit is always 40%. These ratios match the caps in fitSize.
    if (isWide())
      if (isFlexible()) {
        itemW = (maxW * (isGridMode() ? 50 : 35)) / 100;
        itemH = (maxH * 40) / 100;
      } else {
        itemW = (maxW * 100) / 100;
        itemH = (maxH * 40) / 100;
      }
    else {
      itemW = width;
      itemH = (maxH * 40) / 100;
    }
    int maxItemW = 0;
    int maxItemH = 0;
    int totalW = 0;
    int totalH = 0;
    int titleH = maxItemHeight();
    // Passed as measure's wrap flag, which picks context.markerWidth for the marker.
    boolean noTruncate = w1.hasLineMarkers();
    int n = getItemCount();
    for (int i = 0; i < n; i++) {
      LayoutItem item = getItem(i);
      item.measure(g, itemW, itemH, titleH, noTruncate);
      maxItemW = Math.max(maxItemW, item.width);
      maxItemH = Math.max(maxItemH, item.height);
      totalW += item.width;
      totalH += item.height;
    }
    measured.width = maxItemW;
    measured.height = maxItemH;
    totals.width = totalW;
    totals.height = totalH;
  }

  // Stores the column count in buf.width and the row count in buf.height.
  private void computeGridDims(boolean columnWise, int extent, Size buf) {
    // Column-wise mode fits as many columns as the extent allows, takes rows = ceil(n/cols), then
    // recomputes cols = ceil(n/rows) to even out the rows. Example: n=5 and 4 fitting columns give
    // 2 rows of 3. When nothing fits, the result is n rows of 1 column. Row-wise mode mirrors this
    // with heights.
    int n = getItemCount();
    if (columnWise) {
      int fitCols = extent / measured.width;
      int rows = (fitCols <= 0) ? n : ((n + fitCols - 1) / fitCols);
      int cols = ((n + rows - 1) / rows);
      buf.width = cols;
      buf.height = rows;
    } else {
      int fitRows = extent / measured.height;
      int cols = (fitRows <= 0) ? n : ((n + fitRows - 1) / fitRows);
      int rows = ((n + cols - 1) / cols);
      buf.width = cols;
      buf.height = rows;
    }
  }

  private void shiftItems(int dx, int dy) {
    for (int i = getItemCount(); i-- > 0;) {
      LayoutItem item = getItem(i);
      item.resize(dx, dy);
    }
  }

  @Override
  public boolean isOverflowing(Canvas g) {
    boolean flag = false;
    if (canAutoFit()) {
      Size box = context.borrowSize();
      adjustExtent(box);
      int cap = box.width;
      int bandH = box.height;
      context.releaseSize();
      if (isFlexible())
        if (isGridMode()) {
          int workCap = (cap * 50) / 100;
          if (width > workCap)
            flag = true;
        } else {
          int capH = bandH;
          if (height > capH)
            flag = true;
        }
      else {
        int maxH = (bandH * 50) / 100;
        if (height > maxH)
          flag = true;
      }
    }
    return flag;
  }

  @Override
  public int getCount() {
    return getItemCount();
  }

  @Override
  public int getItemHeight(int index) {
    return getItem(index).getSizeHint();
  }

  @Override
  public void resetItem(Canvas g, int i) {
    getItem(i).reset();
  }

  @Override
  public void relayout(Canvas g) {
    // Measures against the current available room. Only auto frames then resize; fixed frames keep
    // their box.
    Size box = context.borrowSize();
    adjustExtent(box);
    int cap = box.width;
    int bandH = box.height;
    context.releaseSize();
    measureItems(g, cap, bandH);
    if (isWide())
      fitSize(cap, bandH);
  }

  @Override
  public void focusLast(Canvas g) {
    // Cuts the block to whole rows that fit and marks the last visible item truncated, so it draws
    // "..." instead of its label. Example for a stacked grid: 10 items in 3 columns, bandH 100,
    // cell 30 give 3 rows and mark index min(10, 9)-1 = 8. If no row fits, the height is kept and
    // the end of the first row is marked.
    Size box = context.borrowSize();
    adjustExtent(box);
    int cap = box.width;
    int bandH = box.height;
    context.releaseSize();
    int cellW = measured.width;
    int cellH = measured.height;
    if (isFlexible()) {
      if (isGridMode()) {
        int reserved = (cap * 50) / 100;
        Size dims = context.borrowSize();
        computeGridDims(true, reserved, dims);
        width = (dims.width * cellW);
        int fits = Math.min(dims.height, (bandH / cellH));
        if (fits > 0) {
          height = (fits * cellH);
          LayoutItem last = getItem(Math.min(getItemCount(), fits * dims.width) - 1);
          last.setTruncated(true);
        } else {
          LayoutItem last = getItem(dims.width - 1);
          last.setTruncated(true);
        }
        context.releaseSize();
      } else {
        int fits = Math.min(getItemCount(), (bandH / cellH));
        int lastIdx;
        if (fits > 0) {
          height = (fits * cellH);
          lastIdx = (fits - 1);
        } else
          lastIdx = 0;
        LayoutItem last = getItem(lastIdx);
        last.setTruncated(true);
      }
    } else {
      // Strips may use half of bandH. With no whole row, the height is set to that half, and the
      // end of the first row is marked only when the items do not fit on one line.
      int reserved = (bandH * 50) / 100;
      int fits = Math.min(getItemCount(), (reserved / cellH));
      if (fits > 0) {
        height = (fits * cellH);
        Size dims = context.borrowSize();
        computeGridDims(true, width, dims);
        LayoutItem last = getItem((fits * dims.width) - 1);
        last.setTruncated(true);
        context.releaseSize();
      } else {
        height = reserved;
        boolean fitsInline = totals.width <= width;
        if (!fitsInline) {
          Size dims = context.borrowSize();
          computeGridDims(true, width, dims);
          LayoutItem last = getItem(dims.width - 1);
          last.setTruncated(true);
          context.releaseSize();
        }
      }
    }
  }

  @Override
  public void setItemExtent(int i, int extent) {
    getItem(i).setExtent(extent);
  }
}
