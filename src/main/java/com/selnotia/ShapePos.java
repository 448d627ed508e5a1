package com.selnotia;

/**
 * The position of a shape in cell coordinates (columns and rows with fractions): its left and
 * right edges x1 and x2, its top and bottom edges y1 and y2.
 */
public class ShapePos {

	private final double x1;

	private final double x2;

	private final double y1;

	private final double y2;

	public ShapePos(double x1, double x2, double y1, double y2) {
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}

	public double getX1() {
		return x1;
	}

	public double getX2() {
		return x2;
	}

	public double getY1() {
		return y1;
	}

	public double getY2() {
		return y2;
	}
}
