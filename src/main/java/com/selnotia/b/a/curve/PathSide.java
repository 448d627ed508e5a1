package com.selnotia.b.a.curve;

import com.selnotia.border.PoolOwner;
import com.selnotia.util.AbstractValue;

/**
 * A side of a path: the points of its outline. A side is present once a point has been set on
 * it.
 */
public abstract class PathSide extends AbstractValue {
	protected final PathNode owner;
	private CurvePoint[] points;
	private boolean present;

	protected PathSide(PathNode owner, int pointCount) {
		this.owner = owner;
		allocate(pointCount);
	}

	/**
	 * Gives the side pointCount new points; it is not present until one is set.
	 */
	public void allocate(int pointCount) {
		points = new CurvePoint[pointCount];
		for (int i = 0; i < pointCount; i++)
			points[i] = new CurvePoint();
		present = false;
	}

	public int pointCount() {
		return points.length;
	}

	public CurvePoint getPoint(int index) {
		return points[index];
	}

	public CurvePoint getStartPoint() {
		return points[0];
	}

	public CurvePoint getEndPoint() {
		return points[points.length - 1];
	}

	public void setPoint(int index, float x, float y, float z) {
		points[index].set(x, y, z);
		present = true;
	}

	/**
	 * Sets the point at index to where point stands.
	 */
	public void setPoint(int index, CurvePoint point) {
		setPoint(index, point.x, point.y, point.z);
	}

	public boolean isPresent() {
		return present;
	}

	/**
	 * The points of the side, as the painter takes them.
	 */
	public PoolOwner getPool() {
		return new PoolOwner(points);
	}

	public void translate(int dx, int dy) {
		for (int i = 0; i < points.length; i++) {
			points[i].x += dx;
			points[i].y += dy;
		}
	}

	public void copyFrom(PathSide other) {
		allocate(other.pointCount());
		for (int i = 0; i < points.length; i++)
			points[i].set(other.points[i]);
		present = other.present;
	}

	/**
	 * Works out the value the side is ordered by, for the side at the given index of its path.
	 */
	public abstract void computeExtreme(PathPainter painter, int side);
}
