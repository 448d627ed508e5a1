package com.selnotia.format;

/**
 * The border lines of a cell or a range: a line style and a color for each edge, the inner
 * horizontal and vertical lines, and the diagonals.
 */
public class Borders {
	public byte topStyle;
	public byte bottomStyle;
	public byte leftStyle;
	public byte rightStyle;
	public byte diagonalStyle;
	public byte horizontalStyle;
	public byte verticalStyle;
	public RGBColor topColor = new RGBColor(0);
	public RGBColor bottomColor = new RGBColor(0);
	public RGBColor leftColor = new RGBColor(0);
	public RGBColor rightColor = new RGBColor(0);
	public RGBColor diagonalColor = new RGBColor(0);
	public RGBColor horizontalColor = new RGBColor(0);
	public RGBColor verticalColor = new RGBColor(0);
	public boolean diagonalUp;
	public boolean diagonalDown;
}
