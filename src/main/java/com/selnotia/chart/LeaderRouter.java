/*
 * Computes where a label sits relative to a plot centre and the polyline that joins it to its
 * anchor point, writing the results into the owning shape's origin and drawable. The public angle
 * is the label's stored direction. routeSegment builds the leader path from the anchor through an
 * elbow, optionally along the plot edge, to the label's near edge; moveEndpoint and moveToward
 * produce simpler straight or collapsed lines. trackAngle measures how far a label has moved as an
 * angle offset and a width-relative radius offset and stores them on the frame, and applyTrack
 * replays a stored offset through moveAlong.
 */
package com.selnotia.chart;

import com.selnotia.style.Point;
import com.selnotia.style.PointQuad;

public class LeaderRouter {
    ChartShape owner;
    public double angle;

    public LeaderRouter(ChartShape shape) {
        owner = shape;
    }

    /**
     * Centres the label a fraction of the way from the first point to the second: 75 percent for
     * style 2, 50 for style 3, and any other style leaves the origin unchanged. From (0, 0) to
     * (100, 40), style 2 centres the label at (75, 30).
     */
    public void layoutByStyle(short style, int fromX, int fromY, int toX, int toY) {
        switch (style) {
        case 2:
            owner.originX = fromX + (toX - fromX) * 75 / 100 - owner.getHalfWidth();
            owner.originY = fromY + (toY - fromY) * 75 / 100 - owner.getHalfHeight();
            break;
        case 3:
            owner.originX = fromX + (toX - fromX) * 50 / 100 - owner.getHalfWidth();
            owner.originY = fromY + (toY - fromY) * 50 / 100 - owner.getHalfHeight();
        }

    }

    /**
     * Straight leader from the anchor to the label's near edge: its left edge on the right side
     * and its right edge otherwise, at its vertical centre.
     */
    public void moveEndpoint(int x, int y, boolean rightSide) {
        if (owner.isHasDrawable()) {
            int labelX = rightSide ? owner.originX : owner.getRight();
            int labelY = owner.getCenterY();
            owner.drawable.setRect(x, y, labelX, labelY);
        }

    }

    /**
     * Rebuilds the drawable as a polyline starting at the anchor (x, y); minY and maxY limit how
     * far the elbow may be pushed, and a non-null rect supplies the elbow directly.
     */
    public void routeSegment(int x, int y, boolean rightSide, int minY, int maxY, Pattern geometry,
            PointQuad rect) {
        if (owner.isHasDrawable()) {
            int padding = owner.sheet.gapX;
            // Pixel step used both for the neighbour height test and for each push of the bend.
            int step = 2;
            int centerX = geometry.box.getCenterX();
            int centerY = geometry.box.getCenterY();
            boolean above = y <= centerY;
            int labelX = rightSide ? owner.originX : owner.getRight();
            int labelY = owner.getCenterY();
            owner.drawable.count = 0;
            owner.drawable.addPoint(x, y);
            int offset = 0;

            // move the bend further out while neighbouring labels end at nearly the same height
            for (ChartShape neighbor = rightSide ? (above ? owner.nextShape : owner.prevShape)
                    : (above ? owner.prevShape : owner.nextShape); Math.abs(neighbor.getOffsetY() - y) <= step; neighbor = rightSide
                            ? (above ? neighbor.nextShape : neighbor.prevShape)
                            : (above ? neighbor.prevShape : neighbor.nextShape)) {
                // Each neighbour ending within 2 of the anchor height adds 2; when the push would
                // pass minY above or maxY below, offset is set to the remaining room and the walk
                // stops.
                offset += step;
                if (above && y - padding - offset < minY) {
                    offset = Math.abs(y - padding - minY);
                    break;
                }

                if (!above && y + padding + offset > maxY) {
                    offset = Math.abs(maxY - y - padding);
                    break;
                }
            }

            // Without a rect, a direct elbow is possible only when the label lies outward of the
            // anchor vertically: at or above it for an upper anchor, at or below it for a lower
            // one.
            boolean direct = rect == null
                    ? (above ? y >= labelY : y <= labelY)
                    : false;
            int reach = padding + offset;
            int elbowY;
            int elbowX;
            double slope;
            if (rect == null) {
                // On the centre column the radial line is vertical, so the elbow sits straight
                // above or below the anchor: at the label height when both legs are at least
                // padding long, otherwise reach away from the centre.
                if (x == centerX) {
                    direct = direct && (labelY - y)
                            * (labelY - y) >= padding * padding && (x - labelX)
                                    * (x - labelX) >= padding * padding;
                    elbowX = x;
                    elbowY = direct ? labelY : y + (y <= centerY ? -reach : reach);
                } else if (y == centerY) {
                    direct = direct && (labelX - x)
                            * (labelX - x) >= padding * padding && (y - labelY)
                                    * (y - labelY) >= padding * padding;
                    elbowX = direct ? labelX : x + (x <= centerX ? -reach : reach);
                    elbowY = y;
                } else {
                    // Elsewhere the elbow is where the radial line through the anchor meets the
                    // label height: centre (0, 0), anchor (30, 40) and labelY 100 give slope 4/3
                    // and elbowX 60 / (4/3) + 30 = 75.
                    slope = (double) (y - centerY) / (x - centerX);
                    elbowY = labelY;
                    elbowX = (int) ((labelY - y) / slope + x + 0.5D);
                    direct = direct && (elbowY - y)
                            * (elbowY - y) + (elbowX - x)
                                    * (elbowX - x) >= padding * padding
                            && (elbowY - labelY) * (elbowY - labelY)
                                    + (elbowX - labelX) * (elbowX - labelX) >= padding * padding;
                    if (direct) {
                        // An elbow at or beyond the label horizontally is moved out to the plot
                        // box edge plus gap along the same line, and the path then continues
                        // through the edge points.
                        if (rightSide && elbowX >= labelX || !rightSide && elbowX <= labelX) {
                            elbowX = rightSide ? geometry.box.getRight() + owner.sheet.gapX
                                    : geometry.box.originX - owner.sheet.gapX;
                            elbowY = (int) (slope * (elbowX - x)
                                    + y + 0.5D);
                            direct = false;
                        }
                    } else if (rightSide) {
                        // Otherwise the elbow lies reach away from the anchor along the radial
                        // line: reach 10 and slope 4/3 give dx 10 / (5/3) = 6 and dy 8, both
                        // negated on the left side.
                        elbowX = (int) (reach / Math.sqrt(slope * slope + 1.0D) + x
                                + 0.5D);
                        elbowY = (int) (slope * reach
                                / Math.sqrt(slope * slope + 1.0D) + y + 0.5D);
                    } else {
                        elbowX = (int) (-reach / Math.sqrt(slope * slope + 1.0D) + x
                                + 0.5D);
                        elbowY = (int) (slope * -reach
                                / Math.sqrt(slope * slope + 1.0D) + y + 0.5D);
                    }
                }
            } else {
                // A supplied rect fixes the elbow at its second point, and the path is never
                // direct.
                elbowX = rect.xs[1];
                elbowY = rect.ys[1];
            }

            owner.drawable.addPoint(elbowX, elbowY);
            // Indirect paths add a point at the box edge plus gap, never placed back toward the
            // centre past the elbow, and an approach point padding away from the label.
            if (!direct) {
                int bendX = elbowX;
                int edgeX = rightSide ? geometry.box.getRight() + owner.sheet.gapX
                        : geometry.box.originX - owner.sheet.gapX;
                if (rightSide && edgeX < bendX || !rightSide && edgeX > bendX) {
                    edgeX = bendX;
                }

                owner.drawable.addPoint(edgeX, elbowY);
                int approachX = rightSide ? owner.originX - padding : owner.getRight() + padding;
                owner.drawable.addPoint(approachX, labelY);
            }

            owner.drawable.addPoint(labelX, labelY);
        }
    }

    /**
     * Collapses the drawable to (x, y) when that point differs from its second point and either
     * the owner is hidden or the segment between them does not cross the anchor bounds.
     */
    public void moveToward(int x, int y, int centerX, int centerY, int width, int height) {
        if (owner.isHasDrawable()) {
            int firstX = owner.drawable.xs[1];
            int firstY = owner.drawable.ys[1];
            if (x != firstX || y != firstY) {
                boolean crosses;
                if (!owner.isVisible()) {
                    crosses = false;
                } else {
                    crosses = ChartGeometry.crossesSegment(x, y, firstX, firstY, centerX, centerY, width,
                            height);
                }

                if (!crosses) {
                    owner.drawable.setRect(x, y, x, y);
                }
            }
        }

    }

    public void applyTrack(PageLayout frame, int centerX, int centerY, int width) {
        Point offset = frame.getOffset();
        moveAlong(offset.x, offset.y, centerX, centerY, width);
    }

    public void trackAngle(PageLayout frame, int centerX, int centerY, int width) {
        int angleOffset = 0;
        int radiusOffset = 0;
        // Offsets are measured only when the frame's layout is invalid; otherwise zeros are
        // stored.
        if (!frame.isLayoutValid()) {
            int labelX = owner.getCenterX();
            int labelY = owner.getCenterY();
            double angleDelta = angleBetween(labelX, labelY, centerX, centerY) - angleOf(centerX, centerY);
            // Rounds half away from zero, e.g. -2.5 becomes -3.
            angleOffset = angleDelta >= 0.0D ? (int) (angleDelta + 0.5D) : (int) (angleDelta - 0.5D);
            // radius change is kept in thousandths of the anchor width
            double radiusDelta = 1000.0D * (ChartGeometry.distance(centerX, centerY, labelX, labelY)
                    - radiusAt(centerX, centerY)) / width;
            // Width 200 and a distance gain of 10 give 1000 * 10 / 200 = 50.
            radiusOffset = radiusDelta >= 0.0D ? (int) (radiusDelta + 0.5D) : (int) (radiusDelta - 0.5D);
            moveAlong(angleOffset, radiusOffset, centerX, centerY, width);
        }

        // The stored offsets are what applyTrack later reads and passes to moveAlong.
        frame.setOffset(angleOffset, radiusOffset);
    }

    private static double angleBetween(int x1, int y1, int x2, int y2) {
        // Degrees in the range of Math.atan2, from -180 to 180.
        return Math.atan2(y1 - y2, x1 - x2) * 180.0D / Math.PI;
    }

    private int angleOf(int centerX, int centerY) {
        return (int) angleBetween(owner.originX, owner.originY, centerX,
                centerY);
    }

    private int radiusAt(int centerX, int centerY) {
        return (int) ChartGeometry.distance(centerX, centerY, owner.originX, owner.originY);
    }

    /**
     * Does nothing for zero offsets. Otherwise it turns the origin-based angle by angleOffset
     * degrees and grows the radius by width * radiusOffset / 1000, so 50 on width 200 adds 10,
     * then centres the label on the new point.
     */
    private void moveAlong(int angleOffset, int radiusOffset, int centerX, int centerY, int width) {
        if (angleOffset != 0 || radiusOffset != 0) {
            int labelAngle = this.angleOf(centerX, centerY) + angleOffset;
            int radius = this.radiusAt(centerX, centerY) + width * radiusOffset / 1000;
            owner.originX = centerX + (int) (ChartGeometry.polarX((double) radius, (double) labelAngle) + 0.5D)
                    - owner.getHalfWidth();
            owner.originY = centerY + (int) (ChartGeometry.polarY(radius, labelAngle) + 0.5D) - owner.getHalfHeight();
        }

    }
}
