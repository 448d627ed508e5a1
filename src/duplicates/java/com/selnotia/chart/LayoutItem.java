/*
 * One entry of the block: a marker or line sample in bounds and its label in contentBounds.
 * measure lays both out relative to the item's own origin, layoutAt or resize moves them to screen
 * position, and drawContent paints them. bind attaches the AbstractShape that supplies state,
 * font, colours and text. A truncated item replaces its label with "...".
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.format.CellFormat;
import com.selnotia.util.FormatRunBuffer;

class LayoutItem extends LayoutNode {
  /**
   * Set by bind; the state and renderer accessors dereference it, so bind must come first.
   */
  private AbstractShape shape;
  /**
   * Marker box; contentBounds is the text box. measure leaves both item-relative.
   */
  private Bounds bounds;
  private Bounds contentBounds;
  private boolean truncated;

  LayoutItem(ChartContext ctx) {
    super(ctx);
    bounds = new Bounds();
    contentBounds = new Bounds();
  }

  @Override
  public void resize(int dx, int dy) {
    // The node and both boxes move by the same delta so they stay together.
    super.resize(dx, dy);
    bounds.resize(dx, dy);
    contentBounds.resize(dx, dy);
  }

  @Override
  protected RenderState getState() {
    return shape.getState();
  }

  @Override
  protected ChartElement2 getRenderer() {
    return shape.getState();
  }

  @Override
  protected FrameSource getFrame() {
    return null;
  }

  void drawContent(Canvas g) {
    if (g != null) {
      // Editable shapes draw a horizontal line through the box middle, plus a marker when merged.
      // Other shapes fill the box with the fill colour for the bottom row.
      if (shape.isEditable()) {
        int x = bounds.left;
        int midX = g.centerX(bounds.left, bounds.width, false);
        int midY = g.centerY(bounds.top, bounds.height, false);
        int right = bounds.getRight();
        Font2 f = shape.getFont();
        // the weight is capped at 45 only while the line style is applied
        int n = f.getWeight();
        boolean clamped = n > 45;
        if (clamped)
          f.setWeight(45);
        context.setLineStyle(g, f, shape.getBottomRow(), shape.getTopRow());
        if (clamped)
          f.setWeight(n);
        g.drawLine(x, midY, right, midY);
        if (shape.isMerged()) {
          // The marker is sized to the box's shorter side and centred on its midpoint.
          int target = Math.min(bounds.width, bounds.height);
          int colIdx = shape.getLeftColumn();
          Border bdr = shape.getBorder();
          Drawer dw = context.getDrawer();
          Bounds clip = context.getScratchBounds();
          Drawer.placeMarker(g, bdr, clip, colIdx, midX, midY, target);
          dw.drawMarker(g, bdr, clip, colIdx);
          context.endDraw();
        }
      } else {
        g.setLine(shape.getFont());
        g.setColor(shape.getFill().getColor(shape.getBottomRow()));
        ChartContext.fillRect(g, bounds, true);
      }
      // Every item draws its label in contentBounds at its sizeHint font.
      RenderState state = getState();
      context.prepareText(g, state, sizeHint);
      g.drawText(getTextBuffer(true), contentBounds, shape.getSize());
    }
  }

  SheetModel getModel() {
    return getContainer().getModel();
  }

  ItemContainer getContainer() {
    return context.getContainer();
  }

  void bind(AbstractShape shape) {
    this.shape = shape;
    // A rebound item shows its full label again.
    truncated = false;
  }

  void layoutAt(int x, int y, int w, int h) {
    // Assumes measure has just left both boxes relative to 0,0, since they are offset by x,y
    // rather than set.
    super.setBounds(x, y, w, h);
    contentBounds.resize(x, y);
    LayoutItem.this.bounds.resize(x, y);
  }

  void setTruncated(boolean flag) {
    truncated = flag;
  }

  void measure(Canvas g, int maxPW, int maxPH, int maxLH, boolean wrap) {
    // The font is selected first at the title height maxLH to size the marker against that line
    // height, then restored to sizeHint for the text. The text may use maxPW minus the bullet
    // column and gap, e.g. 200 - (40 + 4) = 156. If the first measurement exceeds the limits, it
    // is clamped and measured again with the other flag. Alignment 3 mirrors both boxes inside the
    // item width.
    RenderState s = getState();
    int n = sizeHint;
    sizeHint = maxLH;
    context.selectFont(g, s, sizeHint);
    int lineH = g.getLineHeight();
    int hb = g.scaleSize(65, false);
    int w = (wrap) ? context.markerWidth : hb;
    int bulletW = g.scaleSize(150, false) + (w - hb);
    bounds.left = g.centerX(0, bulletW - w, false);
    bounds.top = (g.centerY(0, lineH - hb, false) + context.markerGap) + g.pixels(1);
    bounds.width = w;
    bounds.height = hb;
    sizeHint = n;
    context.selectFont(g, s, sizeHint);
    int bottomInset = g.getDescent();
    int txtMaxW = maxPW - (bulletW + context.markerGap);
    int txtMaxH = maxPH;
    FormatRunBuffer buf = getTextBuffer(true);
    CellFormat size = shape.getSize();
    contentBounds.width = txtMaxW;
    contentBounds.height = txtMaxH;
    g.measureText(buf, contentBounds, size, 32768L);
    if ((contentBounds.width > txtMaxW) || (contentBounds.height > txtMaxH)) {
      contentBounds.width = Math.min(contentBounds.width, txtMaxW);
      contentBounds.height = Math.min(contentBounds.height, txtMaxH);
      g.measureText(buf, contentBounds, size, 67108864L);
    }
    contentBounds.left = bulletW + context.markerGap;
    contentBounds.top = bounds.getBottom() - bottomInset + g.pixels(1) - g.getLeading();
    left = 0;
    top = 0;
    width = (bulletW + contentBounds.width) + context.markerGap;
    height = contentBounds.height + context.spacing;
    if (getModel().getAlignment() == 3) {
      bounds.left = (width - bounds.getRight());
      contentBounds.left = (width - contentBounds.getRight());
    }
  }

  private FormatRunBuffer getTextBuffer(boolean flag) {
    // The buffer belongs to the context and is shared. Because measure also passes true, truncated
    // items are measured as "...".
    FormatRunBuffer buf = context.getTextBuffer();
    if (flag && truncated)
      buf.setText("...");
    else
      shape.transform(buf);
    return buf;
  }
}
