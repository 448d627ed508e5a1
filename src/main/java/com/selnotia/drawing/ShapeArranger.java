package com.selnotia.drawing;

/**
 * Layout node of a {@link ShapeHandle} that paints the children
 * lying inside a given rectangle.
 *
 * @see ContainerNode
 */
public class ShapeArranger extends ContainerNode {
    @Override
    public void init(Shape shape, boolean dirty, ShapeHandle formatter, ContainerNode parentContainer) {
        super.init(shape, dirty, formatter, parentContainer);
    }

    /**
     * Paints the children that intersect the given rectangle.
     *
     * <p>Runs up to three passes:</p>
     * <ul>
     *   <li><b>Pass 0</b> (only with {@code hasGeometry}): children
     *       behind</li>
     *   <li><b>Pass 1:</b> children neither behind nor in front</li>
     *   <li><b>Pass 2</b> (only with {@code hasText}): children in
     *       front</li>
     * </ul>
     *
     * <p>The first pass also recomputes which children intersect the
     * rectangle. Afterwards, unless painting is suspended, each
     * intersecting child is finished.</p>
     *
     * @param x      left coordinate of the rectangle
     * @param y      top coordinate of the rectangle
     * @param width  width of the rectangle
     * @param height height of the rectangle
     */
    void arrangeInRect(int x, int y, int width, int height) {
        refreshIfDirty();

        // The handle needs a parent canvas from setParent before this runs. Paint mode 1 is set
        // for the passes, and the saved mode is restored at the end.
        final Canvas canvas1 = getHandle().parent;
        short savedState = canvas1.setPaintMode((short) 1);

        // This is non-zero only during the first pass that runs. Intersection is computed once
        // there and reused by later passes and the finishing loop.
        int phaseMask = 1;

        // Passes run from 0 or 1 up to 1 or 2. Without geometry the behind pass is skipped, and
        // without text the front pass.
        for (int phase = this.hasGeometry ? 0 : 1, upperBound = hasText ? 3 : 2; phase < upperBound; ++phase) {
            for (ChildNode currentLevel = getFirstChild(); currentLevel != null; currentLevel = currentLevel.next()) {

                // first pass: recompute intersection with the rectangle
                if (phaseMask != 0) {
                    // Right and bottom edges are derived, so x 10 with width 20 gives a right edge
                    // of 30.
                    currentLevel.intersecting = currentLevel.getArea().intersects(x, y, x + width, y + height);
                }

                final boolean needsRedraw = currentLevel.intersecting;
                boolean paint;

                if (phase != 1) {
                    paint = (phase != 0)
                        ? currentLevel.isInFront()
                        : currentLevel.isBehind();
                } else {
                    // A child marked behind or in front is never painted in pass 1.
                    if (currentLevel.isBehind() || currentLevel.isInFront()) {
                        paint = false;
                    } else {
                        paint = true;
                    }
                }

                if (needsRedraw && paint) {
                    currentLevel.getVisitor().paintNode(canvas1, currentLevel);
                }
            }

            phaseMask = 0;
        }

        // finish intersecting children unless painting is suspended
        if (!canvas1.isPaintSuspended()) {
            // finishPaint runs after all passes, and only for children found intersecting in the
            // first pass.
            ChildNode cache = this.getFirstChild();
            while (cache != null) {
                if (cache.intersecting) {
                    cache.getVisitor().finishPaint(canvas1, cache);
                }
                cache = cache.next();
            }
        }

        canvas1.setPaintMode(savedState);
    }


    @Override
    protected boolean acceptsItem(Shape shape) {
        ShapeLayer layer = getHandle().resolveTarget();

        // Acceptance depends on the resolved layer, so an override target changes which shapes
        // this node takes.
        return layer.isShapeVisible(shape.getAnchor(), 24, 0.0);
    }
}
