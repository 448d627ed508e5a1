package com.selnotia.format;

/**
 * A color derived from a palette color, kept with the index it was derived from.
 */
public class DerivedColor extends RGBColor {

	public DerivedColor(int rgb, int index) {
		super(rgb, index);
	}

	public DerivedColor(DerivedColor source) {
		super(source);
	}
}
