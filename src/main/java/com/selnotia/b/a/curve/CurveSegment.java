/*
 * Stores a per-side extent in value, read back through getValue, and paints itself through a
 * PathPainter. For sides other than the owner's four boundary sides, and only when the owner's
 * border spec is non-empty, emit fills and joins its pool, then caps or closes it when it is the
 * owner path's first or last run.
 */
package com.selnotia.b.a.curve;

import com.selnotia.border.BorderSpec;
import com.selnotia.border.PoolOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A curve segement to hold curve points
 */
public class CurveSegment extends PathSide implements ArrayStrategy {
	private float value;

	CurveSegment(PathNode owner) {
		this(owner, 4);
	}

	CurveSegment(PathNode owner, int pointCount) {
		super(owner, pointCount);
	}

	/**
	 * unsupported operation
	 * @param context Context
	 * @return unsupported operation
	 */
	@Override
	public Mutable newInstance(CopyInfo context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * unsupported operation
	 * @param other Const
	 * @param context Context
	 */
	@Override
	public void copy(Const other, CopyInfo context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Side 1 gets the lowest float; sides 2 and 3 take the extent of point 2 or 3. Other sides
	 * take the minimum extent over their points, skipping point 0 when side is below 2: side 0
	 * with four points uses points 1 to 3.
	 */
	public void computeExtreme(PathPainter painter, int side) {
		int first = side < 2 ? 1 : 0;

		switch (side) {
		case 1:
			value = -3.402823E38F;

			return;

		case 2:
			value = painter.extent(getPoint(2));

			return;

		case 3:
			value = painter.extent(getPoint(3));

			return;

		default:
			int count = pointCount();

			value = 3.402823E38F;

			for (int i = first != 0 ? 1 : 0; i < count; i++)
				value = Math.min(value, painter.extent(getPoint(i)));
		}
	}

	public void emit(PathPainter painter) {
		painter.paint(owner.border);

		BorderSpec borderSpec = owner.border.resolve();

		if (isInterior() && !borderSpec.isEmpty()) {
			painter.beginSegment();
			painter.paint(this);
			owner.border.finish(painter);

			PoolOwner pool = getPool();

			painter.fill(pool);
			painter.join(pool);

			// The owner must be a CurvePath here, whose updateRunBounds sets the run ends compared
			// below.
			CurvePath path = (CurvePath) owner;

			if (this == path.getFirstRun())
				painter.cap(pool);

			if (this == path.getLastRun())
				painter.close(pool);
		} else {
			painter.paint(this);
		}
	}

	public void finish(PathPainter painter) {
	}

	public PathNode getOwner() {
		return owner;
	}

	public float getValue() {
		return value;
	}

	/**
	 * True only for sides other than the owner's sides 0 to 3.
	 */
	private boolean isInterior() {
		return this != owner.getSide1() && this != owner.getSide0()
				&& this != owner.getSide3() && this != owner.getSide2();
	}
}
