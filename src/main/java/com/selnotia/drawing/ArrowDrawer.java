/*
 * Draws arrowhead shapes at either end of a line segment on a Graphics and records how far each
 * line end should be pulled back. draw picks a shape for each end from the style's arrow types.
 * Each shape is laid out unrotated, with the head extending along +x from its tip, then drawn
 * under a rotation about the tip that beginRotation applies and endRotation undoes. Sizes come
 * from measureLength and measureWidth, which scale the line width by the style's arrow size
 * settings. Triangle and open-line heads store a rotated offset in startArrow or endArrow through
 * fillArrowHead, and the path, transforms and scratch style are reused across calls.
 */
package com.selnotia.drawing;

import com.selnotia.graphics.PathBuilder;
import com.selnotia.graphics.PointSet;
import com.selnotia.graphics.Transform;
import com.selnotia.math.Geometry;
import com.selnotia.math.MathUtil;
import com.selnotia.render.DrawContext;
import com.selnotia.util.BaseObject;

/**
 * Provides methods to draw arrows at the end points of LINE AutoShapes or line
 * inside AutoShapes
 * 
 */
public class ArrowDrawer extends BaseObject {

    //drawn arrow path, up to 4 points
    private PathBuilder path = new PathBuilder();

    //arrow head offsets at the start and end point, rotated along the line
    private PointSet startArrow = new PointSet();
    private PointSet endArrow = new PointSet();

    /**
     * Copy of the caller's style that drawLine alters, so the LineStyle passed in is not changed
     * by it.
     */
    private LineStyle scratchStyle = new LineStyle();

    public ArrowDrawer() {
    }

    /**
     * Returns the field itself rather than a copy, so its value is overwritten by the next draw
     * call.
     */
    public PointSet getStartArrow() {
        return startArrow;
    }

    public PointSet getEndArrow() {
        return endArrow;
    }

    /**
     * The start head's tip is (startX, startY), aimed away from the end point, and the end head
     * swaps the two roles. Type 1 is a plain triangle, 2 a notched triangle, 3 a diamond, 4 an
     * oval and 5 an open line head; any other value draws nothing at that end.
     */
    public void draw(Graphics g, LineStyle style, int startX, int startY,
            int endX, int endY) {
        // Cleared first so that an end with no head, or with a diamond or oval head, reports a
        // zero offset.
        startArrow.set(0, 0);
        endArrow.set(0, 0);
        switch (style.getStartArrowType()) {
            case 1:
                drawTriangle(g, style, startX, startY, endX, endY, true, false);
                break;
            case 2:
                drawTriangle(g, style, startX, startY, endX, endY, true, true);
                break;
            case 3:
                drawDiamond(g, style, startX, startY, endX, endY, true);
                break;
            case 4:
                drawOval(g, style, startX, startY, endX, endY, true);
                break;
            case 5:
                drawLine(g, style, startX, startY, endX, endY, true);
                break;
            default:
                break;
        }

        switch (style.getEndArrowType()) {
            case 1:
                drawTriangle(g, style, endX, endY, startX, startY, false, false);
                break;
            case 2:
                drawTriangle(g, style, endX, endY, startX, startY, false, true);
                break;
            case 3:
                drawDiamond(g, style, endX, endY, startX, startY, false);
                break;
            case 4:
                drawOval(g, style, endX, endY, startX, startY, false);
                break;
            case 5:
                drawLine(g, style, endX, endY, startX, startY, false);
                break;
            default:
                break;
        }
    }

    private void drawTriangle(Graphics g, LineStyle ls, int x, int y, int px,
            int py, boolean isStart, boolean isDiamond) {
        // Triangles use the larger base sizes, because length is true.
        int width = measureLength(g, ls, isStart, true);
        int height = measureWidth(g, ls, isStart, true);
        double angle = Geometry.angle(px, py, x, y);
        int width2 = width / 2, height2 = height / 2;
        // With isDiamond the fourth point sits just past half the length and cuts a notch into the
        // base. For width 10, innerX is 6 instead of 10; at 10 the point lies on the base and the
        // shape is a plain triangle.
        int innerX = isDiamond ? width2 + 1 : width;
        path.count = 0;
        path.addPoint(x, y);
        path.addPoint(x + width, y - height2);
        path.addPoint(x + innerX, y);
        path.addPoint(x + width, y + height2);
        // Rotating about the tip turns the +x layout to the angle Geometry.angle gives from the
        // far point to the tip.
        beginRotation(g, angle, x, y);
        g.setLineColor(ls.getColor().getRGB());
        g.setFillColor(ls.getColor().getRGB());
        g.drawPolygon(path);
        endRotation(g);

        // The inner point's distance from the tip becomes the recorded offset for this end.
        fillArrowHead(g, angle, innerX, isStart);
    }

    private void drawLine(Graphics g, LineStyle ls, int x, int y, int px,
            int py, boolean isStart) {
        // Open heads use the smaller base sizes, because length is false.
        int width = measureLength(g, ls, isStart, false);
        int height = measureWidth(g, ls, isStart, false);
        double angle = Geometry.angle(px, py, x, y);
        int height2 = height / 2;
        //base corners of the arrow head
        int px2 = x + width, py2 = y - height2, py3 = y + height2;
        int headLength = 0;
        //shift the tip back to account for the line width
        int lineWidthPoint = (int) toPoints(g, ls.getLineWidth());
        // Only strokes wider than 1 shift the tip. For example, lineWidthPoint 4 with a sine of
        // 0.5 gives 4 / 0.5 / 2 + 0.5 = 4.5, which truncates to a headLength of 4.
        if (lineWidthPoint > 1) {
            headLength = (int) ((lineWidthPoint / MathUtil.sinDegrees(Geometry
                    .angle(x, y, px2, py2))) / 2 + 0.5);
        }

        //tip of the arrow head after the shift
        x = x + headLength;
        path.count = 0;
        path.addPoint(x + width, py2);
        path.addPoint(x, y);
        path.addPoint(x + width, py3);
        // The pivot is the unshifted endpoint, so the shifted tip rotates together with the line.
        beginRotation(g, angle, x - headLength, y);
        scratchStyle.copyFrom(ls);
        // Both arrow types are cleared and the dash style is set to 1 on the copy only, so the
        // strokes of the head are drawn with that style.
        scratchStyle.startArrowType = 0;
        scratchStyle.endArrowType = 0;
        scratchStyle.dashStyle = 1;
        g.setLineStyle(scratchStyle);
        g.drawPolyline(path.xPoints, path.yPoints, path.count);
        endRotation(g);

        // For thin strokes headLength stays 0, and fillArrowHead then leaves the offset at (0, 0).
        fillArrowHead(g, angle, headLength, isStart);
    }

    private void drawOval(Graphics g, LineStyle ls, int x, int y, int px,
            int py, boolean isStart) {
        // OR-ing with 1 forces an odd size so the halves are symmetric. For example, 8 becomes 9,
        // which splits as 4 + 1 + 4 around the centre.
        int width = measureLength(g, ls, isStart, true) | 0x01;
        int height = measureWidth(g, ls, isStart, true) | 0x01;
        double angle = Geometry.angle(px, py, x, y);
        int width2 = width / 2, height2 = height / 2;
        beginRotation(g, angle, x, y);
        g.setLineColor(ls.getColor().getRGB());
        g.setFillColor(ls.getColor().getRGB());
        // A full circle or ellipse centred on the endpoint; no offset is recorded for it.
        g.drawArc(x - width2, y - height2, width, height, 0, 360);
        endRotation(g);
    }

    private void drawDiamond(Graphics g, LineStyle ls, int x, int y, int px,
            int py, boolean isStart) {
        int width = measureLength(g, ls, isStart, true) | 0x01;
        int height = measureWidth(g, ls, isStart, true) | 0x01;
        double angle = Geometry.angle(px, py, x, y);
        int width2 = width / 2, height2 = height / 2;
        path.count = 0;
        // The four corners surround the endpoint, so the diamond is centred on it rather than
        // tipped at it.
        path.addPoint(x - width2, y);
        path.addPoint(x, y - height2);
        path.addPoint(x + width2, y);
        path.addPoint(x, y + height2);
        beginRotation(g, angle, x, y);
        g.setLineColor(ls.getColor().getRGB());
        g.setFillColor(ls.getColor().getRGB());
        g.drawPolygon(path);
        endRotation(g);
    }

    private void fillArrowHead(Graphics g, double angle, int headLength,
            boolean isStart) {
        // A zero length leaves the cleared (0, 0) offset.
        if (headLength > 0) {
            PointSet arrow = isStart ? startArrow : endArrow;
            arrow.set(headLength, 0);
            // Rotating about the origin turns the bare offset (headLength, 0) by the same angle as
            // the drawn head.
            rotateAt(g, angle, 0, 0);
            transform.transform(arrow);
        }
    }

    //temporary object for transforming shape
    private void initResources(Graphics g) {
        // The transforms are created once, from the first Graphics' context, and later calls reuse
        // them.
        if (baseTransform == null) {
            DrawContext context = g.getContext();
            baseTransform = context.createTransform();
            transform = context.createTransform();
        }
    }

    /**
     * While a head is drawn, baseTransform holds the saved transform concatenated with the
     * rotation, transform holds the bare rotation, and savedState holds the transform to restore.
     */
    private Transform baseTransform, transform, savedState;

    private void beginRotation(Graphics g, double angle, int pivotX, int pivotY) {
        initResources(g);

        // Must be paired with endRotation; a second beginRotation before it would overwrite the
        // saved transform.
        savedState = g.getTransform();

        rotateAt(g, angle, pivotX, pivotY); //rotation around the pivot
        baseTransform.setTo(savedState); //start from the current transform
        baseTransform.concatenate(transform); //then apply the rotation
        g.setTransform(baseTransform);
    }

    private void endRotation(Graphics g) {
        if (savedState != null) {
            g.setTransform(savedState);

            // Clearing the saved state makes a repeated endRotation call do nothing.
            savedState = null;
        }
    }

    private void rotateAt(Graphics g, double angle, int pivotX, int pivotY) {
        initResources(g);

        //degrees to radians
        angle = (angle * Math.PI) / 180;
        // Rotation by the angle in radians about (pivotX, pivotY); fillArrowHead passes (0, 0) to
        // rotate an offset.
        transform.setToRotation(angle, pivotX, pivotY);
    }

    /**
     * Returns arrow head length in pixel (len from arrow tip to base point)
     * width: arrow size setting, 0-small, 2-large, others medium
     * isStart: arrow at start or end point
     * length: use the larger base size instead of the smaller one
     */
    public int measureLength(Graphics g, LineStyle ls, boolean isStart,
            boolean length) {
        int lineWidth = ls.getLineWidth();
        int width = isStart ? ls.getStartArrowLength() : ls.getEndArrowLength();

        // For example, lineWidth 50 gives 140. Size setting 0 halves it to 70 when length is true,
        // or takes 80% (112) when false, and setting 2 gives 245.
        int size = length ? toLargeSize(lineWidth) : toSmallSize(lineWidth);
        switch (width) {
            case 0:
                size = length ? (size * 50) / 100 : (size * 80) / 100;
                break;
            case 2:
                size = (size * 175) / 100;
                break;
            default:
                break;
        }

        // Converted through toPoints, rounded half up, and never less than 4.
        size = MathUtil.max(4, (int) (toPoints(g, size) + 0.5));
        return size;
    }

    private int measureWidth(Graphics g, LineStyle ls, boolean isStart,
            boolean length) {
        int lineWidth = ls.getLineWidth();
        int width = isStart ? ls.getStartArrowWidth() : ls.getEndArrowWidth();

        int size = length ? toLargeSize(lineWidth) : toSmallSize(lineWidth);
        switch (width) {
            case 0:
                size = length ? (size * 50) / 100 : (size);
                break;
            case 2:
                size = (size * 175) / 100;
                break;
            default:
                // In the default case, widths stay unscaled for triangles, ovals and diamonds, and
                // grow by 20% for open line heads.
                size = length ? (size) : (size * 120) / 100;
                break;
        }

        size = MathUtil.max(4, (int) (toPoints(g, size) + 0.5));
        return size;
    }

    private int toLargeSize(int lineWidth) {
        // For example, lineWidth 20 gives 56, so the floor of 112 applies.
        int size = (lineWidth * 280) / 100;
        return MathUtil.max(size, 112);
    }

    private int toSmallSize(int lineWidth) {
        int size = (lineWidth * 280) / 100;
        return MathUtil.max(size, 60);
    }

    private double toPoints(Graphics g, int size) {
        // For example, a size of 112 with getZoom() 100 and getDpi() 96 gives 112 × 100 × 96 /
        // 144000 ≈ 7.47.
        return (double) size * g.getZoom() * g.getDpi() / 144000.0;
    }
}
