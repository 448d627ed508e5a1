/*
 * Holds a window's left, top, width and height as public fields; the copy constructor and copy
 * both take the four values from another Rect through setBounds.
 */
package com.selnotia.format;

import com.selnotia.util.CopyInfo;

/**
 * Window rectangle: position and size.
 */
public class Rect {

	public int left;

	public int top;

	public int width;

	public int height;

	public Rect() {
	}

	public Rect(Rect other) {
		copy(other, null);
	}

	public void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public void copy(Rect other, CopyInfo copyInfo) {
		setBounds(other.left, other.top, other.width, other.height);
	}
}
