package com.selnotia.border;

/**
 * Rectangle of a view part, kept by its edges. Width and height are kept with the edges by the
 * setting methods; right and bottom are exclusive.
 */
public class Rect {

	public int left;

	public int top;

	public int right;

	public int bottom;

	public int width;

	public int height;

	public Rect() {
	}

	public void setEdges(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.width = right - left;
		this.height = bottom - top;
	}

	/**
	 * Sets origin and size.
	 */
	public void set(int left, int top, int width, int height) {
		setEdges(left, top, left + width, top + height);
	}

	public void setTo(Rect other) {
		setEdges(other.left, other.top, other.right, other.bottom);
	}

	public void clear() {
		setEdges(0, 0, 0, 0);
	}

	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	public int right() {
		return right;
	}

	public int bottom() {
		return bottom;
	}

	public int centerX() {
		return (left + right) / 2;
	}

	public int centerY() {
		return (top + bottom) / 2;
	}

	/**
	 * Moves each side out by dx and dy; negative values shrink the rectangle.
	 */
	public void grow(int dx, int dy) {
		setEdges(left - dx, top - dy, right + dx, bottom + dy);
	}

	public boolean contains(int x, int y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public boolean intersects(int left, int top, int right, int bottom) {
		return left < this.right && right > this.left && top < this.bottom && bottom > this.top;
	}
}
