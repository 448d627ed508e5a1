package com.selnotia.geom;

/**
 * A width and a height; a drawing gives shape sizes in EMUs (12700 to the point).
 */
public class Size {

	public double width;

	public double height;

	public Size() {
	}

	public Size(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public void set(double width, double height) {
		this.width = width;
		this.height = height;
	}
}
