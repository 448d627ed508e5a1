/*
 * Static geometry helpers for chart drawing, built on Geometry's angle, distance and polar
 * functions, with angles in degrees. They find tangent points on two circles, sort angles by axis
 * and half, and test which side of a reference point a segment's end lies on. Label placement runs
 * positionLabel, then positionLabelAngle, then snapLabelTo45, which calls alignToEdge,
 * computeOffset and computeArcCoord; appendArcPoints samples an arc into a polygon.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Polygon;
import com.selnotia.format.Size;
import com.selnotia.geom.Geometry;
import com.selnotia.math.MathUtil;

public class ChartGeometry extends Geometry
{

	// Computes the tangent endpoints between two circles.
	public static void computeConnector(int l1, int w1, int l2, int w2, int sw1, int sw2, boolean crossing, Size res1, Size res2)
	{
		int dsw = sw1 - sw2;
		// By Pythagoras, centres (0,0) and (30,40) with radii 15 and 5 give dsw 10 and sqrt(2500 -
		// 100) = 48.99, truncated to 48; l is x and w is y.
		int dist = (int) Math.sqrt((w2 - w1) * (w2 - w1) + (l1 - l2) * (l1 - l2) - dsw * dsw);
		double tanAngle = angle(l2, w2, l1, w1);
		double angle2 = angle(dsw, dist, 0, 0);
		// Both endpoints share one angle, each at its own radius from its own centre; crossing
		// subtracts the offset instead, choosing the other tangent.
		double tanAngle2 = crossing ? (tanAngle - angle2) : (tanAngle + angle2);
		res1.width = l1 + (int) polarX(sw1, tanAngle2);
		res1.height = w1 + (int) polarY(sw1, tanAngle2);
		res2.width = l2 + (int) polarX(sw2, tanAngle2);
		res2.height = w2 + (int) polarY(sw2, tanAngle2);
	}

	// True if the given angle is closer to the x-axis.
	public static boolean isHorizontalAngle(double angle)
	{
		// Only one turn is removed, so 400 becomes 40 and counts as horizontal; 90 and 270 give
		// false, as does any angle below -180.
		if (angle > 360)
			angle -= 360;

		return (angle > -45 && angle < 45)
				|| (angle > 135 && angle < 225)
				|| (angle > 315 && angle <= 360)
				|| (angle >= -180 && angle < -135);
	}

	// True if the given angle is in the upper circle.
	public static boolean isUpperHalf(double angle)
	{
		// 200 and -45 give true, while 90, 180 and -135 give false.
		if (angle > 360)
			angle -= 360;

		return (angle > 180 && angle < 360)
				|| (angle < 0 && angle >= -90)
				|| (angle > 180 && angle <= 270);
	}

	public static boolean crossesSegment(int srcXStart, int srcYStart, int targetXStart, int targetYStart,
										 int anchorX, int anchorY, int xStandardBack, int yStandardBack)
	{
		// The source start serves as both tangent point and start, and the anchor as reference
		// point and side origin, so both side tests run.
		return checkSegmentSide(srcXStart, srcYStart, targetXStart, targetYStart, anchorX, anchorY, xStandardBack, yStandardBack, srcXStart, srcYStart, anchorX, anchorY, false, false);
	}


	/**
	 * Returns true when the end lies away from the reference point (lastXStart, minX); when the
	 * start shares a coordinate with it, only movement along the other axis is checked.
	 */
	public static boolean checkSegmentSide(int srcXStart, int srcYStart, int srcXEnd, int srcYEnd, int lastXStart, int minX, int radiusX, int radiusY, double startX, double startY, int endLabelX, int endLabelY, boolean ignoreSourceSide, boolean ignoreTargetSide)
	{
		boolean result = true;
		if (srcXStart == lastXStart)
		{
			//横坐标相等
			result = srcYStart >= minX ? srcYEnd > srcYStart : srcYEnd < srcYStart;

		}
		else if (srcYStart == minX)
		{
			//纵坐标相等
			result = srcXStart >= lastXStart ? srcXEnd > srcXStart : srcXEnd < srcXStart;
		}
		else
		{
			if (!ignoreSourceSide)
			{
				// From crossesSegment, startX equals srcXStart, which this branch already made
				// differ from lastXStart, so the divisor is nonzero; likewise for startY and minX
				// below.
				int x = (int) ((radiusX * radiusX / (double) (radiusY * radiusY)) * (startY * (srcYStart - srcYEnd) + minX * srcYEnd - minX * srcYStart) / (startX - lastXStart) + srcXStart);
				result = srcXStart >= endLabelX ? srcXEnd > x : srcXEnd < x;
			}

			if (result && !ignoreTargetSide)
			{
				int y = (int) ((radiusY * radiusY / (double) (radiusX * radiusX)) * (startX * (srcXStart - srcXEnd) + lastXStart * srcXEnd - lastXStart * srcXStart) / (startY - minX) + srcYStart);
				result = srcYStart >= endLabelY ? srcYEnd > y : srcYEnd < y;
			}
		}
		return result;
	}

	public static void positionLabelAngle(Bounds bounds, int x, int y, int l, int w, double xStandardBack, double radius)
	{
		snapLabelTo45(bounds, x, y, l, w, xStandardBack, radius, (int) xStandardBack, (int) xStandardBack);
	}

	public static void positionLabel(Bounds bounds, int x, int y, int l, int w, double radius)
	{
		positionLabelAngle(bounds, x, y, l, w, distance(x, y, l, w), radius);
	}

	// Aligns the label to the anchor and, unless the angle is a multiple of 45, moves it along the ellipse.
	public static void snapLabelTo45(Bounds bounds, int x, int y, int l, int w, double radius, double angle, int xStandardBacks, int radiusX)
	{
		alignToEdge(bounds, x, y, l, w);
		// Rounds half away from zero: 44.6 becomes 45 and keeps the edge alignment, while 30.2
		// becomes 30 and moves the label.
		int intAngle = angle > 0 ? (int) (angle + 0.5) : (int) (angle - 0.5);
		if (intAngle % 45 != 0)
		{
			int relativeX = bounds.left;
			int relativeY = bounds.top;
			int relativeRight = bounds.right;
			int relativeBottom = bounds.bottom;
			int offsetX;
			int offsetY;
			double x3 = polarY(radius, 45);
			if (isHorizontalAngle(angle))
			{
				double innerRadius = polarY(radius, angle);
				offsetY = computeOffset(relativeY, bounds.getHeight(), innerRadius, x3);
				offsetX = computeArcCoord(relativeX, relativeRight, relativeX > x, innerRadius >= 0 ? offsetY : offsetY + relativeBottom, y, x, xStandardBacks, radiusX);
			}
			else
			{
				double offsetRadius = polarX(radius, angle);
				offsetX = computeOffset(relativeX, bounds.getWidth(), offsetRadius, x3);
				offsetY = computeArcCoord(relativeY, relativeBottom, relativeY > y, offsetRadius >= 0 ? offsetX : offsetX + relativeRight, x, y, xStandardBacks, radiusX);
			}

			bounds.setOrigin(offsetX, offsetY);
		}

	}

	// Positions the label rectangle relative to an anchor point.
	public static void alignToEdge(Bounds bounds, int x, int y, int anchorX, int anchorY)
	{
		// Width 20 and anchor 100: x 50 puts the left edge on the anchor (left 100), while x 100
		// or more puts the right edge there (left 80).
		bounds.left = (x <= anchorX ? (x != anchorX ? anchorX : anchorX - bounds.getWidth()) : anchorX - bounds.getWidth());
		bounds.top = (y <= anchorY ? (y != anchorY ? anchorY : anchorY - bounds.getHeight()) : anchorY - bounds.getHeight());
	}

	// Computes a coordinate on the ellipse, clamped to the limit.
	public static int computeArcCoord(int limit, int start, boolean positive, int xStandardBack, int centralx, int centraly, int xRadius, int yRadius)
	{
		// The positive branch never returns below limit and the other never above it; otherwise
		// the arc value is rounded.
		double arc = positive ? Math.sqrt(xRadius * xRadius - (double) (xRadius * xRadius) / (yRadius * yRadius) * (xStandardBack - centralx) * (xStandardBack - centralx)) + centraly
				: -Math.sqrt(xRadius * xRadius - (double) (xRadius * xRadius) / (yRadius * yRadius) * (xStandardBack - centralx) * (xStandardBack - centralx)) + centraly - start;
		return positive ? (arc <= limit ? limit : (int) (arc + 0.5)) : (arc >= limit ? limit : (int) (arc + 0.5));
	}

	// Computes one dimension of the label bounds given anchor coordinates.
	public static int computeOffset(int start, int size, double radius, double innerCircleRadius)
	{
		// With start 10, size 20 and innerCircleRadius 50, radius -25 gives 20, radius 25 gives 0,
		// and radius 0 gives start + size.
		if (radius <= 0)
		{
			return (int) (start + (size + radius / innerCircleRadius * size) + 0.5);
		}
		else
		{
			return (int) (start - (1 - radius / innerCircleRadius) * size + 0.5);
		}
	}

	// Appends arc sample points to the polygon.
	public static void appendArcPoints(Polygon polygon, Bounds bounds, double start, double angle, boolean startNewPath)
	{
		int size = bounds.getWidth();
		int x = bounds.getCenterX();
		int y = bounds.getCenterY();
		// A new path clears the polygon and starts at the centre; otherwise the points follow the
		// ones it holds.
		if (startNewPath)
		{
			polygon.count = 0;
			polygon.addPoint(x, y);
		}

		// add more segments for bigger circles
		int step = Math.max(3, MathUtil.min(12, 12 - size / 10));
		for (int i = 0; ; i += step)
		{
			// Clamping lands the last point on start + angle: angle 20 with step 6 samples 0, 6,
			// 12, 18 and 20; an angle of 0 or less adds only the start point.
			double pointAngle = start + Math.min(i, angle);
			polygon.addPoint((int) (x + size / 2.0 * MathUtil.cos(pointAngle) + 0.5), (int) (y + size / 2.0 * MathUtil.sin(pointAngle) + 0.5));

			if (!(i < angle))
			{
				break;
			}
		}
	}
}
