/*
 * Lays out a non-movable, non-selectable preview item whose positions come from zoom-scaled
 * fractions of the owner group's frame. It is active only while the group is not collapsed, and it
 * shows only if the group also reports it as showing. The locate methods position this item and
 * the group's partner of it with the same zoom or index. updateZoom sets the bounds that
 * computeCellPosition later scales into and clamps to.
 */
package com.selnotia.chart;

import com.selnotia.math.MathUtil;
import com.selnotia.format.Bounds;
import com.selnotia.view.LayoutItem;
import com.selnotia.view.Page;
import com.selnotia.format.Size;

class PagePreview extends ItemLayout {
    private PreviewGroup owner;
    double zoom;

    PagePreview(PreviewGroup viewsInfo) {
        super(viewsInfo.context);
        owner = viewsInfo;
    }

    @Override
    public void computeBounds(Bounds bounds1) {
        // The base bounds grow to include the last page, shifted by the sheet offsets. The
        // borrowed bounds object is released after use.
        super.computeBounds(bounds1);

        if (visible) {
            Page page = lastPage();

            if (page != null) {
                Bounds tmp = sheet.obtainBounds();

                page.getBounds(tmp);
                tmp.translate(sheet.offsetX, sheet.offsetY);
                bounds1.union(tmp);
                sheet.releaseBounds();
            }
        }
    }

    @Override
    public boolean acceptsKind(short kind) {
        // Only kind 1 is accepted.
        return kind == 1;
    }

    @Override
    public Painter createPainter() {
        return new PagePreviewPainter(this);
    }

    @Override
    public Page createPage() {
        return new Page();
    }

    @Override
    public AxisLabel createAxisLabel() {
        // This layout provides no axis label.
        return null;
    }

    @Override
    public void locate(Size size, Size tmp, double zoom, boolean supportsNonTiedView) {
        computeCellPosition(size, zoom, true);
        // The partner is positioned into the second size with the same zoom, so both stay in step.
        owner.partnerOf(this).computeCellPosition(tmp, zoom, true);
    }


    @Override
    public void locateCell(Size tmp1, Size tmp2, int maxIndex, boolean goRight, boolean goFarRight) {
        setCellPosition(tmp1, maxIndex, goFarRight);
        owner.partnerOf(this).setCellPosition(tmp2, maxIndex, goFarRight);
    }

    @Override
    public void locateIndex(Size tmp, int index, int defaultWidth) {
        setCellPosition(tmp, index, true);
    }

    @Override
    public int itemLeft(LayoutItem item) {
        return itemOffset(item, true) + sheet.offsetX;
    }

    @Override
    public int getUnitSize() {
        return owner.frame.getSize();
    }

    @Override
    public void locateScaled(Size blockPixel, Size origSize, int sheetZoom, int sheetZoomBaseWidth,
            short tiedView, boolean allowHideBlanks) {
        setCellPosition(blockPixel, sheetZoom, allowHideBlanks);

        // Scaling happens only for a positive zoom with a tied view. Otherwise origSize is a plain
        // copy of blockPixel.
        if (sheetZoom > 0 && tiedView != 0) {
            ChartGeometry.scaleSize(blockPixel.width, blockPixel.height,
                    sheetZoomBaseWidth, zoom, blockPixel, origSize);
        } else {
            origSize.set(blockPixel.width, blockPixel.height);
        }
    }

    @Override
    public void itemPosition(LayoutItem item, Size size) {
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return isActive();
    }

    @Override
    public boolean canShow() {
        return super.canShow() && owner.isShowing(this);
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean canScroll(boolean horizontal) {
        // Scrolling on an axis is refused when the parent's spec for that axis is locked, even if
        // the base class allows it.
        ChartSpec chartspec = horizontal ? parent.horizontalSpec() : parent.verticalSpec();
        return super.canScroll(horizontal) && !chartspec.isLocked();
    }

    @Override
    public boolean isActive() {
        return !owner.isCollapsed();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    boolean isDetached() {
        return false;
    }

    @Override
    public boolean isPrintable() {
        return true;
    }

    @Override
    public boolean isClipped() {
        return true;
    }

    @Override
    public boolean isParentFixed() {
        return parent.isLocked();
    }

    Page lastPage() {
        int count = getPageCount();
        return count <= 0 ? null : getPage(count - 1);
    }

    void computeCellPosition(Size out, double zoom1, boolean tempoary) {
        // The fraction times the unit size is rounded to an int; for example, 0.25 × 401 + 0.5 =
        // 100.75 gives 100. That single value is then scaled for both axes.
        int i1 = (int) (state.toFraction(zoom1, tempoary) * getUnitSize() + 0.5);
        int x = scaledX(i1);
        int y = scaledY(i1);

        // Clamping to the bounds applies only to temporary positions, and every caller in this
        // class passes true.
        if (tempoary) {
            x = MathUtil.clamp(bounds.minX(), x, bounds.maxX());
            y = MathUtil.clamp(bounds.minY(), y, bounds.maxY());
        }

        out.width = x;
        out.height = y;
    }

    private void setCellPosition(Size out, int cell, boolean offset) {
        // With offset set, the value comes from cell (0, cell) of the state. Otherwise it is the
        // indexed entry of the state's value list.
        double value = offset ? state.getCell(0, cell).doubleValue()
                : state.getValues().get(cell);
        computeCellPosition(out, value, true);
    }

    private int scaledX(int x) {
        // Adding 0.5 before the int cast rounds non-negative results, so left 10 plus a scaled
        // 20.6 gives 31.
        return (int) (bounds.left + ChartGeometry.scaleX(x, zoom) + 0.5);
    }

    private int scaledY(int y) {
        return (int) (bounds.top + ChartGeometry.scaleY(y, zoom) + 0.5);
    }

    /**
     * The bounds origin is taken from the frame's left and top. The far edges are the frame size
     * scaled by the new zoom, so this must run before positions are computed.
     */
    void updateZoom(double zoom1) {
        zoom = zoom1;
        Bounds bounds1 = owner.frame;
        int i1 = bounds1.getSize();
        bounds.left = bounds1.getLeft();
        bounds.top = bounds1.getTop();
        bounds.right = scaledX(i1);
        bounds.bottom = scaledY(i1);
    }

}
