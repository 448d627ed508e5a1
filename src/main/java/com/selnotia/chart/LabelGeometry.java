/*
 * Static geometry helpers for placing labels and leader lines around a round plot. They offset a
 * line by spacers, sort angles into horizontal or vertical sectors and test a point against an
 * ellipse equation. They also nudge a label box off its anchor and build an arc polygon.
 * offsetLabel chains into offsetLabelAngled and offsetLabelBounded. That method first aligns the
 * box with alignLabelToPoint. For start angles off a 45-degree multiple, it then adjusts the box
 * with computeLabelOffset and computeLabelEdge.
 */
package com.selnotia.chart;

import com.selnotia.math.ByteConverter;
import com.selnotia.geom.Geometry;
import com.selnotia.style.Box;
import com.selnotia.style.Point;
import com.selnotia.style.PointList;

public class LabelGeometry extends Geometry
{
    public static void computeLinePoints(int x0, int y0, int x1, int y1, int startSpacer, int endSpacer, boolean apply, Point point0, Point point1) {
	int lineWidth = startSpacer - endSpacer;
	// lineLength is the other leg of a right triangle whose hypotenuse is the end-to-end distance.
	// For ends (0,0) and (30,40) with spacers 20 and 6, the width is 14 and the length is
	// sqrt(2500 - 196) = 48. If the width exceeds the distance, sqrt gives NaN and the cast yields
	// 0.
	int lineLength = (int) Math.sqrt((y1 - y0) * (y1 - y0) + (x0 - x1) * (x0 - x1) - lineWidth * lineWidth);
	double baseAngle = computeAngle(x1, y1, x0, y0);
	double lineAngle = computeAngle(lineWidth, lineLength, 0, 0);
	double angle;
	if (apply) {
	    angle = baseAngle - lineAngle;
	} else {
	    angle = baseAngle + lineAngle;
	}
    point0.x = (x0 + (int) polarX(startSpacer, angle));
    point0.y = (y0 + (int) polarY(startSpacer, angle));
    point1.x = (x1 + (int) polarX(endSpacer, angle));
    point1.y = (y1 + (int) polarY(endSpacer, angle));
    }

    public static boolean isHorizontalSegment(double angle) {
	// Only one 360 is removed, so 400 folds to 40 and returns true, while 800 becomes 440 and
	// returns false; 200 is true and 90 is false.
	if (angle > 360.0D) {
	    angle -= 360.0D;
	}
	return (angle > -45.0D) && (angle < 45.0D) || (angle > 135.0D) && (angle < 225.0D) || (angle > 315.0D) && (angle <= 360.0D) || (angle >= -180.0D) && (angle < -135.0D);
    }

    public static boolean isVerticalSegment(double angle) {
	if (angle > 360.0D) {
	    angle -= 360.0D;
	}
	return (angle > 180.0D) && (angle < 360.0D) || (angle < 0.0D) && (angle >= -90.0D) || (angle > 180.0D) && (angle <= 270.0D);
    }

    public static boolean crossesLine(int avoidX, int avoidY, int destX, int destY, int vertX, int vertY, int edgeX, int edgeY) {
	// Reuses the bounded test with the avoid point as both line and start point, the vert point as
	// start radii, and both bending flags off.
	return crossesLineBounded(avoidX, avoidY, destX, destY, vertX, vertY, edgeX, edgeY, avoidX, avoidY, vertX, vertY, false, false);
    }

    public static boolean crossesLineBounded(int lineX, int lineY, int cornerX, int cornerY, int edgeX, int edgeY, int xRadius, int yRadius, double startX, double startY, int startXRadius, int startYRadius, boolean bendingX, boolean bendingY) {
	boolean left = true;
	// When the line point shares x with the edge point, the answer depends only on whether the
	// corner's y lies beyond the line point, away from the edge; sharing y does the same on x.
	// Otherwise the x test runs unless bendingX, and the y test runs only if the x test passed and
	// bendingY is off.
	if (lineX == edgeX) {
	    left = lineY >= edgeY ? cornerY > lineY : cornerY < lineY;
	} else if (lineY == edgeY) {
	    left = lineX >= edgeX ? cornerX > lineX : cornerX < lineX;
	} else {
	    if (!bendingX) {
		int crossX = (int) ((double) (xRadius * xRadius) / (yRadius * yRadius) * (startY * (lineY - cornerY) + edgeY * cornerY - edgeY * lineY) / (startX - edgeX) + lineX);
		left = lineX >= startXRadius ? cornerX > crossX : cornerX < crossX;
	    }
	    if ((left) && (!bendingY)) {
		int crossY = (int) ((double) (yRadius * yRadius) / (xRadius * xRadius) * (startX * (lineX - cornerX) + edgeX * cornerX - edgeX * lineX) / (startY - edgeY) + lineY);
		left = lineY >= startYRadius ? cornerY > crossY : cornerY < crossY;
	    }
	}
	return left;
    }

    public static void offsetLabel(Box label, int x, int y, int chartCenterX, int chartCenterY, double startAngle) {
	// Passes the distance from (x, y) to the center as destAngle.
	offsetLabelAngled(label, x, y, chartCenterX, chartCenterY, computeDistance(x, y, chartCenterX, chartCenterY), startAngle);
    }

    public static void offsetLabelAngled(Box label, int x, int y, int chartCenterX, int chartCenterY, double destAngle, double startAngle) {
	// Both a and b become the truncated destAngle, so computeLabelEdge works on a circle here.
	offsetLabelBounded(label, x, y, chartCenterX, chartCenterY, destAngle, startAngle, (int) destAngle, (int) destAngle);
    }

    public static void offsetLabelBounded(Box label, int x, int y, int chartCenterX, int chartCenterY, double destAngle, double startAngle, int a, int b) {
	alignLabelToPoint(label, x, y, chartCenterX, chartCenterY);
	// startAngle is rounded half away from zero; 44.6 rounds to 45 and keeps the aligned box,
	// while 30 gets adjusted.
	if ((startAngle <= 0.0D ? (int) (startAngle - 0.5D) : (int) (startAngle + 0.5D)) % 45 != 0) {
	    int origLabelX = label.originX;
	    int origLabelY = label.originY;
	    int origLabelW = label.width;
	    int origLabelH = label.height;
	    double destRadian = polarY(destAngle, 45.0D);
	    int newY;
	    int newX;
	    if (isHorizontalSegment(startAngle)) {
		double lineRadian = polarY(destAngle, startAngle);
		newY = computeLabelOffset(origLabelY, label.getHalfHeight(), lineRadian, destRadian);
		newX = computeLabelEdge(origLabelX, origLabelW, origLabelX > x, lineRadian >= 0.0D ? newY : newY + origLabelH, y, x, a, b);
	    } else {
		double lineRadian = polarX(destAngle, startAngle);
		newX = computeLabelOffset(origLabelX, label.getHalfWidth(), lineRadian, destRadian);
		newY = computeLabelEdge(origLabelY, origLabelH, origLabelY > y, lineRadian >= 0.0D ? newX : newX + origLabelW, x, y, a, b);
	    }
	    label.setOrigin(newX, newY);
	}
    }

    public static void alignLabelToPoint(Box label, int l0x, int l0y, int l1x, int l1y) {
	int newX;
	// Places the box against (l1x, l1y) on the side away from l0, and centers it on an axis where
	// the points are equal. For a 20 by 10 label at (50,50): l0 (10,10) gives origin (50,50), and
	// l0 (60,50) gives (30,45).
	if (l0x <= l1x) {
	    if (l0x == l1x) {
		newX = l1x - label.getHalfWidth();
	    } else {
		newX = l1x;
	    }
	} else {
	    newX = l1x - label.width;
	}
	int newY;
	if (l0y <= l1y) {
	    if (l0y == l1y) {
		newY = l1y - label.getHalfHeight();
	    } else {
		newY = l1y;
	    } 
	}
	else {
	    newY = l1y - label.height;
	}

    label.originX = newX; 
    label.originY = newY;
    }

    public static int computeLabelEdge(int fixedPoint, int offset, boolean expand, int offsetPoint, int edgeCenter, int edgeOffset, int a, int b) {
	double maxExtent;
	if (expand) {
	    // maxExtent solves the ellipse with semi-axes a and b at offsetPoint. With a = b = 100 and
	    // offsetPoint 60 past edgeCenter, the root is 80. Expanding with fixedPoint 70 yields 80,
	    // and with fixedPoint 90 it keeps 90. The box only moves outward when expanding, and only
	    // inward (less offset) otherwise.
	    maxExtent = Math.sqrt(a * a - (double) (a * a) / (b * b) * (offsetPoint - edgeCenter) * (offsetPoint - edgeCenter)) + edgeOffset;
	} else {
	    maxExtent = -Math.sqrt(a * a - (double) (a * a) / (b * b) * (offsetPoint - edgeCenter) * (offsetPoint - edgeCenter)) + edgeOffset - offset;
	}
	return expand ? (maxExtent <= fixedPoint ? fixedPoint : (int) (maxExtent + 0.5D)) : (maxExtent >= fixedPoint ? fixedPoint : (int) (maxExtent + 0.5D));
    }

    /**
     * Sets out to the point length away from (x, y) across the direction of angle, the end of a
     * mark that stands across an axis running at that angle.
     */
    public static void extend(int x, int y, int length, double angle, Point start, Point out) {
	out.setXY((int) Math.round(x + polarX(length, angle + 90)), (int) Math.round(y + polarY(length, angle + 90)));
    }

    public static int computeLabelOffset(int fixedPoint, int labelDimension, double labelLength, double fullLength) {
	// With dimension 10 and fullLength 1, a labelLength of -0.5 gives fixedPoint + 5, 0 gives
	// fixedPoint + 10, and 0.5 gives fixedPoint - 5.
	return labelLength <= 0.0D ? (int) (fixedPoint + (labelDimension + labelLength / fullLength * labelDimension) + 0.5D) : (int) (fixedPoint - (1.0D - labelLength / fullLength) * labelDimension + 0.5D);
    }

    public static void drawArcPath(PointList buffer, Box bounds, double start, double end, boolean fillCenter) {
	int radius = bounds.getHalfWidth();
	int centerX = bounds.getCenterX();
	int centerY = bounds.getCenterY();
	buffer.count = 0;
	if (fillCenter) {
	    buffer.addPoint(centerX, centerY);
	}
	// The step shrinks as the radius grows and is never below 3; radius 40 gives 12 - 4 = 8.
	int arcStep = Math.max(3, ByteConverter.min(12, 12 - radius / 10));
	int x = 0;
	double arcExtent = end;
	while (true) {
	    // end is an extent from start: the last point is clamped to start + end, so end 20 with
	    // step 8 adds angles 0, 8, 16 and 20 past start, and at least one point is always added.
	    double pointAngle = start + Math.min(x, arcExtent);
	    buffer.addPoint((int) (centerX + radius * ByteConverter.cos(pointAngle) + 0.5D), (int) (centerY + radius * ByteConverter.sin(pointAngle) + 0.5D));
	    if (!(x < arcExtent)) {
		break;
	    }
	    x += arcStep;
	}
    }
}
