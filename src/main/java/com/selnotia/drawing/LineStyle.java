package com.selnotia.drawing;

import java.awt.Color;

/**
 * How a line is drawn: its color, width in twips, dash style and the arrow heads at its ends.
 * An arrow type is 0 for none, 1 triangle, 2 stealth (notched triangle), 3 diamond, 4 oval and
 * 5 open arrow; an arrow length or width is 0 small, 1 medium, 2 large.
 */
public class LineStyle {

	public Color color = Color.BLACK;

	public int lineWidth = 20;

	/** 1 for a solid line. */
	public int dashStyle = 1;

	public int startArrowType;

	public int endArrowType;

	public int startArrowLength = 1;

	public int startArrowWidth = 1;

	public int endArrowLength = 1;

	public int endArrowWidth = 1;

	public void copyFrom(LineStyle other) {
		color = other.color;
		lineWidth = other.lineWidth;
		dashStyle = other.dashStyle;
		startArrowType = other.startArrowType;
		endArrowType = other.endArrowType;
		startArrowLength = other.startArrowLength;
		startArrowWidth = other.startArrowWidth;
		endArrowLength = other.endArrowLength;
		endArrowWidth = other.endArrowWidth;
	}

	public Color getColor() {
		return color;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public int getDashStyle() {
		return dashStyle;
	}

	public int getStartArrowType() {
		return startArrowType;
	}

	public int getEndArrowType() {
		return endArrowType;
	}

	public int getStartArrowLength() {
		return startArrowLength;
	}

	public int getStartArrowWidth() {
		return startArrowWidth;
	}

	public int getEndArrowLength() {
		return endArrowLength;
	}

	public int getEndArrowWidth() {
		return endArrowWidth;
	}
}
