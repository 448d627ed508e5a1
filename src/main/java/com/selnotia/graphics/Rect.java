/*
 * Holds a screen rectangle as its top-left corner and size, works out its right and bottom edges
 * from them, and copies or compares all four values at once.
 */
package com.selnotia.graphics;

/**
 * Rectangle on screen: position and size.
 */
public class Rect {

	public int left;

	public int top;

	public int width;

	public int height;

	public Rect() {
	}

	public int getRight() {
		// For example, left 10 and width 5 give 15.
		return left + width;
	}

	public int getBottom() {
		return top + height;
	}

	public void setRect(Rect other) {
		left = other.left;
		top = other.top;
		width = other.width;
		height = other.height;
	}

	public boolean equalsRect(Rect other) {
		// A null rectangle is never equal.
		return other != null && left == other.left && top == other.top && width == other.width && height == other.height;
	}
}
