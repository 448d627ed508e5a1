package com.selnotia.format;

/**
 * A color outside the palette, given by its RGB value with an index of its own.
 */
public class ExtendedColor extends RGBColor {

	public ExtendedColor(int rgb, int index) {
		super(rgb, index, false);
	}

	public ExtendedColor(ExtendedColor source) {
		super(source);
	}
}
