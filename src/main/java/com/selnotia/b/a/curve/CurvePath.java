package com.selnotia.b.a.curve;

import static com.selnotia.math.MathUtil.cos;
import static com.selnotia.math.MathUtil.sin;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A curve path used to hold path sides
 */
public class CurvePath extends PathNode {
	private PathSide firstRun = null;
	private PathSide lastRun = null;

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

	@Override
	public void copyFrom(CurvePath other) {
		super.copyFrom(other);

		if (other.firstRun != null) {
			if (firstRun == null)
				firstRun = createSegment();

			firstRun.copyFrom(other.firstRun);
		}

		if (other.lastRun != null) {
			if (lastRun == null)
				lastRun = createSegment();

			lastRun.copyFrom(other.lastRun);
		}
	}

	/**
	 * @return the side at index 0
	 */
	@Override
	public PathSide getSide0() {
		return getSide(0);
	}

	/**
	 * @return the side at index 2
	 */
	@Override
	public PathSide getSide2() {
		return getSide(2);
	}

	/**
	 * Return the side recorded as the start of a run of present sides by
	 * {@link #updateRunBounds}.
	 *
	 * @return the first side of a run
	 */
	public PathSide getFirstRun() {
		return firstRun;
	}

	public CurveSegment getSegment(int index) {
		return (CurveSegment) segments.get(index);
	}

	/**
	 * @return the side at index 3
	 */
	@Override
	public PathSide getSide3() {
		return getSide(3);
	}

	/**
	 * Return the side recorded as the end of a run of present sides by
	 * {@link #updateRunBounds}.
	 *
	 * @return the last side of a run
	 */
	public PathSide getLastRun() {
		return lastRun;
	}

	/**
	 * @return the side at index 1
	 */
	@Override
	public PathSide getSide1() {
		return getSide(1);
	}

	/**
	 * Return the kind of points stored in this path.
	 *
	 * @return the kind of points stored in this path
	 */
	@Override
	public short getKind() {
		return 4;
	}

	public void emit(PathPainter painter) {
		painter.beginPath();

		PathSide primary = getSide1();
		PathSide rear = getSide2();
		PathSide front = getSide3();

		boolean paintPrimary = primary.isPresent();
		boolean paintRear = rear.isPresent();
		boolean paintFront = front.isPresent();

		boolean paintFirstRun = firstRun != null;
		boolean paintLastRun = lastRun != null;
		boolean paintRears = paintRear || paintFront;

		if (paintPrimary)
			painter.paint(primary.getPool());

		if (paintRear) {
			painter.join(rear.getPool());
			painter.close(rear.getPool());
		}

		if (paintFirstRun) {
			boolean mustCap = !paintRear || !firstRun.getPoint(0).matches(
					rear.getPoint(1));

			if (mustCap)
				painter.cap(firstRun.getPool());
		}

		if (paintFront) {
			painter.join(front.getPool());
			painter.cap(front.getPool());
		}

		if (paintLastRun) {
			boolean mustClose = !paintFront || !lastRun.getPoint(1).matches(
					front.getPoint(0));

			if (mustClose)
				painter.close(lastRun.getPool());
		}

		if (paintRears)
			painter.cap(rear.getPool());

		for (int i = getFirstIndex(); i < getSideCount(); i++) {
			PathSide side = getSide(i);

			if (side.isPresent())
				painter.join(side.getPool());
		}

		painter.endPath();
	}

	public void addArc(PathPainter painter, float x, float x2, float y, float y2,
			float z, float z2, double ang1, double angl, float sizy, int angp) {
		float angd = 0;
		int n = 1;

		// one more than the number of steps of angp needed to reach angl
		while (true) {
			n++;

			if (angd >= angl)
				break;

			angd += angp;
		}

		float px = (x + x2) / 2;
		float pz = (z + z2) / 2;
		float rx = Math.abs(x2 - x) / 2;
		float rz = Math.abs(z2 - z) / 2;

		resize(2 + n);

		PathSide outer = getSide1();
		PathSide inner = getSide0();

		outer.allocate(n);
		inner.allocate(n);

		outer.setPoint(0, px, y2, pz);
		inner.setPoint(0, px, y, pz);

		int maxsides = 4;
		int sides = getSideCount();
		boolean haveNew = sides > maxsides;

		for (int i = 1; i < n; i++) {
			double step = Math.min((i - 1) * angp, angl);

			double ang = ang1 + angl - step;
			float ax = rx * (float) cos(ang); // x and z relative to the centre
			float az = rz * (float) sin(ang);
			float sx = px + ax * sizy; // scaled by sizy
			float sz = pz + az * sizy;
			float ix = px + ax; // unscaled
			float iz = pz + az;

			outer.setPoint(i, sx, y2, sz);
			ang = ang1 + step;
			inner.setPoint(i, px + rx * (float) cos(ang), y, pz
					+ rz * (float) sin(ang));

			if (haveNew) {
				if (i == 1) {
					PathSide side = getSide(4);

					side.setPoint(0, ix, y, iz);
					side.setPoint(3, sx, y2, sz);
				} else {
					PathSide side = getSide(4 + (i - 2));

					side.setPoint(1, ix, y, iz);
					side.setPoint(2, sx, y2, sz);

					if (i < n - 1) {
						side = getSide(4 + (i - 1));
						side.setPoint(0, ix, y, iz);
						side.setPoint(3, sx, y2, sz);
					}
				}
			}
		}

		CurvePoint t0 = outer.getStartPoint();
		CurvePoint t1 = outer.getPoint(1);
		CurvePoint t2 = outer.getEndPoint();
		CurvePoint m0 = inner.getStartPoint();
		CurvePoint m1 = inner.getPoint(1);
		CurvePoint m2 = inner.getEndPoint();

		PathSide rear = getSide2();

		rear.setPoint(0, m0);
		rear.setPoint(1, m2);
		rear.setPoint(2, t1);
		rear.setPoint(3, t0);

		PathSide front = getSide3();

		front.setPoint(0, m1);
		front.setPoint(1, m0);
		front.setPoint(2, t0);
		front.setPoint(3, t2);

		prepare(painter);
		updateRunBounds();
	}

	public void translate(int mx, int my) {
		int count = getSideCount();

		for (int i = 0; i < count; i++)
			getSide(i).translate(mx, my);
	}

	@Override
	PathSide createSegment() {
		return new CurveSegment(this);
	}

	private void updateRunBounds() {
		PathSide last = null;

		firstRun = null;
		lastRun = null;

		for (int i = getFirstIndex(); i < getSideCount(); i++) {
			PathSide side = getSide(i);
			boolean present = side.isPresent();

			if (present) {
				if (last == null)
					firstRun = side;

				last = side;
			} else {
				if (last != null)
					lastRun = last;

				last = null;
			}
		}

		if (last != null)
			lastRun = last;
	}

	private int getFirstIndex() {
		return 4;
	}

}
