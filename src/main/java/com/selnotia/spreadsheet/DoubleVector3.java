package com.selnotia.spreadsheet;

/**
 * Three double values, such as the hue, luminance and saturation of a colour.
 */
public class DoubleVector3 {
	public double offsetX;
	public double offsetY;
	public double offsetZ;
}
