package com.selnotia.b.a.curve;

import com.selnotia.border.BorderSpec;
import com.selnotia.util.AbstractValue;

import java.util.ArrayList;

/**
 * A path made of sides. Sides 0 to 3 are the inner and outer ends and the rear and front faces;
 * the sides after them run along the path. The border is the outline the sides are drawn with.
 */
public abstract class PathNode extends AbstractValue {
	protected final ArrayList segments = new ArrayList();
	public BorderSpec border = new BorderSpec();

	/**
	 * The kind of points stored in this path.
	 */
	public abstract short getKind();

	/**
	 * A new side of this path.
	 */
	abstract PathSide createSegment();

	public PathSide getSide(int index) {
		return (PathSide) segments.get(index);
	}

	public int getSideCount() {
		return segments.size();
	}

	/**
	 * Sets the number of sides; new sides come from createSegment.
	 */
	public void resize(int sideCount) {
		while (segments.size() > sideCount)
			segments.remove(segments.size() - 1);
		while (segments.size() < sideCount)
			segments.add(createSegment());
	}

	public PathSide getSide0() {
		return getSide(0);
	}

	public PathSide getSide1() {
		return getSide(1);
	}

	public PathSide getSide2() {
		return getSide(2);
	}

	public PathSide getSide3() {
		return getSide(3);
	}

	/**
	 * Takes the sides and border of other.
	 */
	public void copyFrom(CurvePath other) {
		resize(other.getSideCount());
		for (int i = 0; i < segments.size(); i++)
			getSide(i).copyFrom(other.getSide(i));
		border.copyFrom(other.border);
	}

	/**
	 * Lets each side work out the value it is ordered by in painter.
	 */
	public void prepare(PathPainter painter) {
		for (int i = 0; i < segments.size(); i++)
			getSide(i).computeExtreme(painter, i);
	}
}
