package com.selnotia.chart.hull;

import com.selnotia.chart.render.shape.Bounds;
import com.selnotia.chart.hull.render.Segment;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.util.ObjectArray;

/**
 * Scratch state for turning an outline of points into a walk around it, splitting edges where they
 * cross. The arrays and helper vertices are kept between calls, so every build reuses the same
 * objects and no method may keep a returned Vertex past the next call.
 */
class ConvexHull {
	private ObjectArray points;      // Into which we gather the points to build the
	private ObjectArray hull;        //   hull.
	private ObjectArray entries;     // Crossing points and the hull indices around them.
	private Vertex pivot;            // Receives the crossing point of the two lines.
	private Segment leftLine;      // The lines tested against each other for
	private Segment rightLine;      //   crossings.
	private Vertex limits;         // Depth range: y for the minimum corner, x for the maximum.
	private Bounds bounds;  // Bounding box of current hull.

	// --------------------------------------------------------------------------
	ConvexHull() {
		points = new ObjectArray(Vertex.class);
		hull = new ObjectArray(Vertex.class);
		entries = new ObjectArray(HullEntry.class);
		pivot = new Vertex();
		leftLine = new Segment();
		rightLine = new Segment();
		limits = new Vertex();
		bounds = new Bounds();
	}

	// --------------------------------------------------------------------------
	public void clear() {
		// Reset the points container.
		points.clear();
		// The hull and crossing lists are emptied as well, so the next buildHull starts with no
		// stale points or crossings.
		hull.clear();
		entries.clear();
	}

	// --------------------------------------------------------------------------
	ObjectArray getPoints() {
		return points;
	}

	// --------------------------------------------------------------------------
	Bounds getBounds() {
		return bounds;
	}

	// --------------------------------------------------------------------------
	Vertex getLimits() {
		return limits;
	}

	// --------------------------------------------------------------------------
	// Copies the outline into the hull array, inserting the points where its
	// edges cross each other, and then rebuilds the points so that they walk
	// around the hull.
	//
	void buildHull(boolean isClosed) {
		int i = 0;
		int numPoints = pointCount();
		Vertex point1 = getPoint(i);

		// If the first point is also the last one, add it and skip it.
		boolean hasExtremeLeft = point1.isLeftOf(getPoint(numPoints - 1));
		if (hasExtremeLeft) {
			appendPoint(hull, point1);
			i++;
			point1 = getPoint(i);
		}

		i++;
		// The last point is left out of the loop and appended after it. The loop bound follows
		// numPoints, which is re-read after each crossing.
		for (; i < numPoints - 1; i++) {
			appendPoint(hull, point1);
			Vertex point2 = getPoint(i);

			if (isClosed) {
				// Test the edge point1-point2 against every later edge. The first one tested joins
				// it at point2 when point3 repeats point2 (a value of 0 at the last category): they
				// meet there without crossing.
				Vertex point3 = getPoint(i + 1);

				for (int j = i + 2; j < numPoints; j++) {
					Vertex point4 = getPoint(j);

					leftLine.setVertices(point1, point2);
					rightLine.setVertices(point3, point4);

					if (leftLine.crosses(rightLine, pivot, true) && (j > i + 2 || !point3.isLeftOf(point2))) {
						// A crossing between overlapping edges is not recorded, but it still ends
						// the search for this edge.
						if (!leftLine.overlaps(rightLine)) {
							// Record the crossing point and insert it into the
							// outline.
							HullEntry entry = appendEntry(pivot);
							// entry.point is a copy of pivot, so the next crosses call can
							// overwrite pivot without changing the recorded crossing.
							Vertex resultVertex = entry.point;

							if (!resultVertex.isLeftOf(point3) && !resultVertex.isLeftOf(point4)) {
								replacePoint(points, j, resultVertex);
							}

							if (resultVertex.isLeftOf(point1)) {
								// Together with the i++ below, i ends up unchanged (for example 5
								// becomes 4 and then 5 again), so point2 is re-read from the same
								// index.
								i--;
							} else {
								if (!resultVertex.isLeftOf(point2)) {
									replacePoint(points, i, resultVertex);
								}
								appendPoint(hull, resultVertex);
							}
							// Refreshed because replacePoint may have changed the points array.
							numPoints = pointCount();
							i++;
							point2 = getPoint(i);
						}
						// Only the first crossing found for an edge is handled.
						break;
					}
					point3 = point4;
				}
			}
			point1 = point2;
		}
		appendPoint(hull, point1);
		appendPoint(hull, getPoint(numPoints - 1));

		// Find for each crossing point the first two hull points that match it.
		int numEntries = entryCount();
		for (int j = 0; j < numEntries; j++) {
			int p3index = 0;
			HullEntry entry = getEntry(j);
			Vertex resultPoint = entry.point;

			// startIndex is the first hull index matching the crossing, and endIndex is the next
			// match after it. When there is no match, the index stops at numPoints.
			while (p3index < numPoints
					&& !resultPoint.isLeftOf(getHullPoint(p3index)))
				++p3index;

			entry.startIndex = p3index;

			++p3index;

			while (p3index < numPoints
					&& !resultPoint.isLeftOf(getHullPoint(p3index)))
				++p3index;
			entry.endIndex = p3index;
		}

		// Clear out the result array.
		ensureSize(points, 0);

		// Insert the hull points such that they walk around the hull.  The
		// walking direction is chosen from a horizontal line ending at the
		// first hull point.
		int p1index = 1;
		int increment = 1;
		// When the first point was added on its own, the backward walk starts one hull point
		// earlier.
		int lastIndex = numPoints - (hasExtremeLeft ? 2 : 1);
		Vertex p1 = getHullPoint(0);
		Vertex p2 = getHullPoint(p1index);
		// The line starts at p1.x mirrored away from p2 and ends at p1. For example, p1.x = 3 and
		// p2.x = 5 give a start x of 1, so the line points from the p1 side toward p2 along x.
		leftLine.setCoords(2.0F * p1.x - p2.x, p1.y, 0.0F, p1.x, p1.y, p1.z);

		int p2index;
		if (!isClockwise(leftLine, p2, getHullPoint(lastIndex))) {
			// Walk backwards, starting at the last hull point.
			p2index = lastIndex;
			increment = -increment;
		} else {
			p2index = p1index;
		}

		appendPoint(points, p1);

		for (int j = 1; j < numPoints; j++) {
			p2 = getHullPoint(p2index);
			appendPoint(points, p2);

			for (int k = 0; k < numEntries; k++) {
				HullEntry entry = getEntry(k);

				if ((entry.startIndex == p2index) || (entry.endIndex == p2index)) {
					int tmp;
					int p3index;

					if (entry.startIndex == p2index) {
						tmp = entry.startIndex + increment;
						p3index = entry.endIndex - increment;
					} else {
						tmp = entry.endIndex + increment;
						p3index = entry.startIndex - increment;
					}

					// At a crossing point, continue on the branch that turns
					// the right way from line p1p2.
					leftLine.setVertices(p1, p2);

					if (isClockwise(leftLine,
							getHullPoint(tmp),
							getHullPoint(p3index))) {
						// Set one step short because p2index += increment runs at the end of the
						// loop. For example, tmp = 7 with increment 1 gives 6, which then becomes
						// 7.
						p2index = tmp - increment;
					} else {
						p2index = p3index + increment;
						// Taking the other branch reverses the walking direction for the rest of
						// the walk.
						increment = -increment;
					}
					break;
				}
			}
			p1 = p2;
			p2index += increment;
		}
	}

	// --------------------------------------------------------------------------
	// Update the bounding box of the current set of points
	//
	void updateBounds(boolean makeCircular) {
		int i = 0;

		// Index of the point which starts a circular plot.
		int numPoints = pointCount();

		Vertex minBounds = bounds.min();
		Vertex maxBounds = bounds.max();
		// Starting at the infinities lets the first point set both bounds. With no points, x and y
		// stay infinite. Depth always comes from limits.
		minBounds.setCoords(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, limits.y);
		maxBounds.setCoords(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, limits.x);

		for (int j = 0; j < numPoints; j++) {
			Vertex point = getPoint(j);
			float wx = point.x;
			float wy = point.y;

			minBounds.x = Math.min(minBounds.x, wx);
			maxBounds.x = Math.max(maxBounds.x, wx);

			minBounds.y = Math.min(minBounds.y, wy);
			maxBounds.y = Math.max(maxBounds.y, wy);

			if (makeCircular) {
				// A point at the current minX whose successor has the same x
				// is the 'first' point in this circular plot.
				float nextX = getPoint(j >= numPoints - 1 ? 0 : j + 1).x;
				// The last point that matches wins. The last point compares against point 0,
				// wrapping around.
				if ((wx == nextX) && (wx == minBounds.x)) {
					i = j;
				}
			}
		}
		// i == 0 covers both "already first" and "no point matched", and in both cases no rotation
		// is done.
		if (i != 0) {
			// Rotate the points such that the first point is in the 0th
			// position.
			copyPoints(points, hull);
			for (int j = 0; j < numPoints; j++) {
				setPoint(j, getHullPoint(i));
				if (++i >= numPoints)
					i = 0;
			}
		}
	}

	// --------------------------------------------------------------------------
	void setVertex(int size, boolean reset) {
		ensureSize(points, size);

		if (reset) {
			ensureSize(hull, size);
			ensureSize(hull, 0);
			ensureEntries(0);
		}
	}

	// --------------------------------------------------------------------------
	void setCoords(int i, float wx, float wy) {
		Vertex point = getPoint(i);
		point.x = wx;
		point.y = wy;
	}

	// --------------------------------------------------------------------------
	void setPoint(int i, Vertex point) {
		getPoint(i).setLocation(point);
	}

	// --------------------------------------------------------------------------
	private HullEntry appendEntry(Vertex vertex) {
		int i = entries.size();
		// Slots filled earlier are reused, so both indices are reset to 0 here.
		ensureEntries(i + 1);
		HullEntry entry = getEntry(i);
		entry.point.copyFrom(vertex);
		entry.endIndex = 0;
		entry.startIndex = 0;
		return entry;
	}

	// --------------------------------------------------------------------------
	private void appendPoint(ObjectArray ownerArray, Vertex point) {
		int i = ownerArray.size();
		ensureSize(ownerArray, i + 1);
		Vertex newVertex = (Vertex) ownerArray.get(i);
		newVertex.copyFrom(point);
	}

	// --------------------------------------------------------------------------
	private void ensureEntries(int size) {
		int numEntries = entryCount();
		if (numEntries != size) {
			entries.reallocate(size, false);
			for (int i = numEntries; i < size; i++) {
				if (entries.get(i) == null)
					entries.setElement(i, new HullEntry());
			}
		}
	}

	// --------------------------------------------------------------------------
	private void ensureSize(ObjectArray arr, int i) {
		int numPoints = arr.size();
		if (numPoints != i) {
			arr.reallocate(i, false);
			for (int j = numPoints; j < i; j++) {
				// Slots that already hold an object are reused, and only null slots get a new
				// Vertex.
				if (arr.get(j) == null)
					arr.setElement(j, new Vertex());
			}
		}
	}

	// --------------------------------------------------------------------------
	private static double normalizeAngle(double angle) {
		// One correction of 2π is enough because the angle is a difference of two atan2 results,
		// each in [-π, π]. For example, 3π/2 becomes -π/2.
		if (angle > Math.PI) {
			angle -= 6.283185307179586;
		} else if (angle < -Math.PI) {
			angle += 6.283185307179586;
		}
		return angle;
	}

	// --------------------------------------------------------------------------
	private static boolean isClockwise(Segment line1, Vertex v, Vertex w) {
		Vertex p1 = line1.start();
		Vertex p2 = line1.end();
		double base = Math.atan2(p2.y - p1.y, p2.x - p1.x);

		double din = Math.atan2(v.y - p2.y, v.x - p2.x) - base;
		double dout = Math.atan2(w.y - p2.y, w.x - p2.x) - base;

		din = normalizeAngle(din);
		dout = normalizeAngle(dout);
		return din >= dout;
	}

	// --------------------------------------------------------------------------
	private void copyPoints(ObjectArray source, ObjectArray target) {
		int numPoints = source.size();

		ensureSize(target, numPoints);

		for (int i = 0; i < numPoints; i++) {
			Vertex src = (Vertex) source.get(i);
			((Vertex) target.get(i)).copyFrom(src);
		}
	}

	// --------------------------------------------------------------------------
	private HullEntry getEntry(int i) {
		return ((HullEntry) entries.get(i));
	}

	// --------------------------------------------------------------------------
	private int entryCount() {
		return entries.size();
	}

	// --------------------------------------------------------------------------
	private Vertex getPoint(int i) {
		return (Vertex) points.get(i);
	}

	// --------------------------------------------------------------------------
	private int pointCount() {
		return points.size();
	}

	// --------------------------------------------------------------------------
	private Vertex getHullPoint(int i) {
		return (Vertex) hull.get(i);
	}

	// --------------------------------------------------------------------------
	private void replacePoint(ObjectArray ownerArray, int i, Vertex point) {
		ownerArray.insertGap(i, 1);
		// A new Vertex is stored, so the array slot is not the same object as the vertex passed
		// in.
		ownerArray.setElement(i, new Vertex(point));
	}
}
