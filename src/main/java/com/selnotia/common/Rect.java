package com.selnotia.common;

/**
 * Rectangle of a view area to repaint: position and size.
 */
public class Rect {

	public int left;

	public int top;

	public int width;

	public int height;

	public Rect() {
	}

	public void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
