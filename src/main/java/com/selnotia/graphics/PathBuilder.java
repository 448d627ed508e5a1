package com.selnotia.graphics;

/**
 * The points of a polygon or polyline being built, in parallel integer arrays that grow as
 * points are added. Setting count to 0 starts a new path in the same arrays.
 */
public class PathBuilder {

	public int[] xPoints = new int[8];

	public int[] yPoints = new int[8];

	public int count;

	public void addPoint(int x, int y) {
		if (count == xPoints.length) {
			xPoints = java.util.Arrays.copyOf(xPoints, count * 2);
			yPoints = java.util.Arrays.copyOf(yPoints, count * 2);
		}
		xPoints[count] = x;
		yPoints[count] = y;
		count++;
	}
}
