package com.selnotia.drawing;

/**
 * Bounds of a shape in EMUs: position and size.
 */
public class Bounds {

	public long left;

	public long top;

	public long width;

	public long height;

	public Bounds() {
	}

	public void setBounds(long left, long top, long width, long height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
