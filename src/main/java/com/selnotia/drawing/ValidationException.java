package com.selnotia.drawing;

import com.selnotia.graphics.Rect;
import com.selnotia.style.Box;

/**
 * The transform of a shape as a drawing part writes it: its rectangle in EMUs (offset and
 * extent), its rotation in degrees, and whether it is flipped horizontally or vertically.
 */
public class ValidationException {

	private final Rect rect = new Rect();

	private double rotation;

	private boolean flipH;

	private boolean flipV;

	public Rect getRect() {
		return rect;
	}

	/**
	 * Sets the rectangle from its edges.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		rect.left = left;
		rect.top = top;
		rect.width = right - left;
		rect.height = bottom - top;
	}

	/**
	 * The rectangle as a box: origin and size.
	 */
	public Box getBounds() {
		return new Box(rect.left, rect.top, rect.width, rect.height);
	}

	public double getRotation() {
		return rotation;
	}

	public boolean isFlipH() {
		return flipH;
	}

	public boolean isFlipV() {
		return flipV;
	}
}
