/*
 * Keeps a position and size in four public int fields, which setBounds assigns together and the
 * two getters read back.
 */
package com.selnotia.common;

/**
 * Position and size of a drawing object.
 */
public class Bounds {

	public int left;

	public int top;

	public int width;

	public int height;

	public Bounds() {
	}

	/**
	 * Stores the values as given, so a negative width or height is kept too.
	 */
	public void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
