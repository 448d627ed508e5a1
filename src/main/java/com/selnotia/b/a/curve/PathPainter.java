package com.selnotia.b.a.curve;

import com.selnotia.border.BorderSpec;
import com.selnotia.border.PoolOwner;

/**
 * Paints the sides of a path. A path is painted between beginPath and endPath; a side with an
 * outline between beginSegment and the fill and join of its points.
 */
public abstract class PathPainter {

	/**
	 * The depth of the point as this painter projects it, by which the sides are ordered.
	 */
	public abstract float extent(CurvePoint point);

	public abstract void beginPath();

	public abstract void endPath();

	public abstract void beginSegment();

	/**
	 * Makes border the outline that the following sides are drawn with.
	 */
	public abstract void paint(BorderSpec border);

	public abstract void paint(PathSide side);

	public abstract void paint(PoolOwner points);

	public abstract void fill(PoolOwner points);

	public abstract void join(PoolOwner points);

	public abstract void cap(PoolOwner points);

	public abstract void close(PoolOwner points);
}
