package com.selnotia.format;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Rectangle of a chart layout. It is kept as origin and size (left, top, width, height), with
 * right and bottom as edges, and as a second origin and size (u, v, x, w) that polygons and
 * label positions read. Methods that set the rectangle set all of them.
 */
public class Bounds extends AbstractValue {

	public int left;

	public int top;

	public int width;

	public int height;

	public int right;

	public int bottom;

	public int u;

	public int v;

	public int x;

	public int w;

	public Bounds() {
	}

	public Bounds(Bounds other) {
		assign(other);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new Bounds();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		assign((Bounds) source);
	}

	private void assign(Bounds other) {
		left = other.left;
		top = other.top;
		width = other.width;
		height = other.height;
		right = other.right;
		bottom = other.bottom;
		u = other.u;
		v = other.v;
		x = other.x;
		w = other.w;
	}

	/**
	 * Sets origin and size; the edges and the second origin and size follow.
	 */
	public void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.right = left + width;
		this.bottom = top + height;
		this.u = left;
		this.v = top;
		this.x = width;
		this.w = height;
	}

	public void setOrigin(int left, int top) {
		setBounds(left, top, width, height);
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRight() {
		return left + width;
	}

	public int getBottom() {
		return top + height;
	}

	/**
	 * Right edge of the second origin and size.
	 */
	public int right() {
		return u + x;
	}

	/**
	 * Bottom edge of the second origin and size.
	 */
	public int bottom() {
		return v + w;
	}

	public int centerX() {
		return left + width / 2;
	}

	public int centerY() {
		return top + height / 2;
	}

	public int getCenterX() {
		return centerX();
	}

	public int getCenterY() {
		return centerY();
	}

	public int halfWidth() {
		return width / 2;
	}

	/**
	 * The smaller of width and height.
	 */
	public int getSize() {
		return Math.min(width, height);
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public void translate(int dx, int dy) {
		setBounds(left + dx, top + dy, width, height);
	}

	public void translateX(int dx) {
		translate(dx, 0);
	}

	/**
	 * Offsets a box measured relative to an item origin by that origin.
	 */
	public void resize(int dx, int dy) {
		translate(dx, dy);
	}

	/**
	 * Grows this rectangle to cover the other; an empty rectangle takes the other's place.
	 */
	public void union(Bounds other) {
		if (other.isEmpty())
			return;
		if (isEmpty()) {
			setBounds(other.left, other.top, other.width, other.height);
			return;
		}
		int l = Math.min(left, other.left);
		int t = Math.min(top, other.top);
		int r = Math.max(getRight(), other.getRight());
		int b = Math.max(getBottom(), other.getBottom());
		setBounds(l, t, r - l, b - t);
	}

	/**
	 * Space between this rectangle and the other across x; -1 when they overlap or touch.
	 */
	public int gapHorizontal(Bounds other) {
		if (other.left > getRight())
			return other.left - getRight();
		return left > other.getRight() ? left - other.getRight() : -1;
	}

	/**
	 * Space between this rectangle and the other across y; -1 when they overlap or touch.
	 */
	public int gapVertical(Bounds other) {
		if (other.top > getBottom())
			return other.top - getBottom();
		return top > other.getBottom() ? top - other.getBottom() : -1;
	}

	public void include(Bounds other) {
		union(other);
	}

	public void mergeWith(Bounds other) {
		union(other);
	}
}
