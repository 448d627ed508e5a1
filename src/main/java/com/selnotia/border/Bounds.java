package com.selnotia.border;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Rectangle of a view or layout. It is kept as origin and size (left, top, width, height), as
 * edges (x1, y1, x2, y2), and as a second origin and size (u, v, x, w) that layout groups use.
 * Methods that set the rectangle set all of them.
 */
public class Bounds extends AbstractValue {

	public int left;

	public int top;

	public int width;

	public int height;

	public int x1;

	public int y1;

	public int x2;

	public int y2;

	public int u;

	public int v;

	public int x;

	public int w;

	public Bounds() {
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new Bounds();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		Bounds other = (Bounds) source;
		left = other.left;
		top = other.top;
		width = other.width;
		height = other.height;
		x1 = other.x1;
		y1 = other.y1;
		x2 = other.x2;
		y2 = other.y2;
		u = other.u;
		v = other.v;
		x = other.x;
		w = other.w;
	}

	/**
	 * Sets the edges; origin and size follow.
	 */
	public void set(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.left = x1;
		this.top = y1;
		this.width = x2 - x1;
		this.height = y2 - y1;
		this.u = left;
		this.v = top;
		this.x = width;
		this.w = height;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public int getRight() {
		return left + width;
	}

	public int getBottom() {
		return top + height;
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	/**
	 * True when the edges given overlap this rectangle.
	 */
	public boolean intersects(int left, int top, int right, int bottom) {
		return left < getRight() && right > this.left && top < getBottom() && bottom > this.top;
	}
}
