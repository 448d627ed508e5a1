package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.format.Polygon;
import com.selnotia.format.PolygonRect;

public class LeaderLine extends ChartShape {
    private LeaderRouter router = new LeaderRouter(this);
    /**
     * Point on the plot circle where the leader starts; set by placeAt and read by layoutFrom and
     * the routing calls.
     */
    int endX;
    int endY;
    /**
     * When true, layoutAt leaves the label where it is and moveTo skips the router.
     */
    boolean manual = false;

    public LeaderLine(ChartContext context, ShapeEntry entry) {
        super(context, entry);
    }

    @Override
    public double getRotation() {
        return router.angle;
    }

    /**
     * Zero unless tracked; otherwise the font height, replaced by the measured padding when it is
     * less than ascent plus descent.
     */
    public int getSpacing(Canvas canvas) {
        int spacing = 0;
        if (isTracked()) {
            metrics.measure(canvas, getText());
            spacing = canvas.getFontHeight();
            if (spacing < metrics.ascent + metrics.descent) {
                spacing = metrics.padding;
            }
        }

        return spacing;
    }

    @Override
    public int getEndX() {
        return endX;
    }

    @Override
    public int getEndY() {
        return endY;
    }

    @Override
    public void trackPosition(FrameSource frame) {
        Bounds anchor = getAnchor();
        router.applyTrack(frame, anchor.centerX(), anchor.centerY(), anchor.width);
    }

    @Override
    public void reverseTrack(FrameSource frame) {
        Bounds anchor = getAnchor();
        router.trackAngle(frame, anchor.centerX(), anchor.centerY(), anchor.width);
    }

    @Override
    public void layoutAt(Bounds bounds, boolean rightSide) {
        if (!manual) {
            // Places the label just outside the plot circle: width 300 gives radius 150 + 20 =
            // 170. On the left side the label is shifted by its own width so its right edge sits
            // at that point.
            int radius = bounds.halfWidth() + bounds.width / 15;
            left = (int) (bounds.centerX() + ChartGeometry.polarX(radius, router.angle) + 0.5D);
            top = (int) (bounds.centerY() + ChartGeometry.polarY(radius, router.angle) + 0.5D) - halfHeight();
            if (!rightSide) {
                left -= width;
            }

            setMoved(false);
        }
    }

    @Override
    public void layoutFrom(Bounds bounds) {
        int radius = bounds.halfWidth();
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        ChartGeometry.positionLabelAngle(this, centerX, centerY, endX,
                endY, radius, router.angle);
        if (isCustomPlaced()) {
            router.layoutByStyle(getPlacement(), centerX, centerY, endX, endY);
            setMoved(false);
        } else {
            resetPosition();
        }

        moveTo(endX, endY);
    }

    public void placeAt(Canvas canvas, Bounds bounds, double angle) {
        if (isShown()) {
            int radius = bounds.halfWidth();
            int centerX = bounds.centerX();
            int centerY = bounds.centerY();
            // End point on the plot circle, rounded by adding 0.5 before the cast.
            endX = (int) (centerX + ChartGeometry.polarX(radius, angle) + 0.5D);
            endY = (int) (centerY + ChartGeometry.polarY(radius, angle) + 0.5D);
            ChartGeometry.positionLabelAngle(this, centerX, centerY,
                    endX, endY, radius, angle);
            originX = centerX();
            originY = centerY();
            if (isCustomPlaced()) {
                router.layoutByStyle(getPlacement(), centerX, centerY, endX,
                        endY);
                setMoved(false);
            } else {
                resetPosition();
            }

            moveTo(endX, endY);
            // Angles of 270 and above are stored as negatives, e.g. 300 becomes -60, so inputs
            // from 0 to 360 are stored in the range -90 to below 270.
            router.angle = angle < 270.0D ? angle : angle - 360.0D;
        }

    }

    @Override
    public boolean isLeader() {
        return true;
    }

    /**
     * Centres the label at the integer midpoint of the outline points at 25 and 75 percent of its
     * point list; with 40 points those are points 10 and 30.
     */
    void placeWithin(Canvas canvas, Polygon outline) {
        if (isShown()) {
            prepare(canvas);
            int x75 = outline.xPoints[outline.pointCount * 75 / 100];
            int y75 = outline.yPoints[outline.pointCount * 75 / 100];
            int x25 = outline.xPoints[outline.pointCount * 25 / 100];
            int y25 = outline.yPoints[outline.pointCount * 25 / 100];
            int midX = (x75 + x25) * 50 / 100;
            int midY = (y75 + y25) * 50 / 100;
            left = midX - halfWidth();
            top = midY - halfHeight();
            originX = centerX();
            originY = centerY();
            if (isCustomPlaced()) {
                setMoved(false);
            } else {
                resetPosition();
            }

            moveTo(midX, midY);
        }
    }

    @Override
    public void updateRoute(boolean rightSide) {
        router.moveEndpoint(endX, endY, rightSide);
    }

    @Override
    public void updateRouteTo(boolean rightSide, int minY, int maxY, PolygonRect rect) {
        router.routeSegment(endX, endY, rightSide, minY, maxY,
                ((SeriesBase) entry.owner).geometry, rect);
    }

    @Override
    public void moveTo(int x, int y) {
        super.moveTo(x, y);
        // Manual labels only collapse an existing leader onto the new point, and only when the
        // label centre is left of x or the label is custom placed.
        if (manual) {
            if (hasLeader() && (centerX() < x || isCustomPlaced())) {
                leaderLine.setLine(x, y, x, y);
            }
        } else {
            Bounds anchor = getAnchor();
            router.moveToward(x, y, anchor.centerX(), anchor.centerY(), anchor.width, anchor.width);
        }

    }

    /**
     * Bounds of the owning series' geometry, used as the circle for tracking and rerouting.
     */
    private Bounds getAnchor() {
        return ((SeriesBase) getSeries()).geometry.bounds;
    }

    private boolean isTracked() {
        return getSeries().getChartFormat().getType() == 10 && getSeries().getChartFormat().showsLeaders();
    }
}
