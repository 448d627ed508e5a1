package com.selnotia.graphics;

/**
 * Size of a shape in EMUs (914400 to the inch).
 */
public class Extent {

	private long cx;

	private long cy;

	public Extent() {
	}

	public long getCx() {
		return cx;
	}

	public long getCy() {
		return cy;
	}

	public void set(long cx, long cy) {
		this.cx = cx;
		this.cy = cy;
	}
}
