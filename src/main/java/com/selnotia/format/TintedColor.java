package com.selnotia.format;

import java.awt.Color;

/**
 * A theme color with a tint, kept with the RGB value and palette index it gives.
 */
public class TintedColor extends RGBColor {
	/**
	 * The colors of the default office theme, by theme index: light 1, dark 1, light 2, dark 2,
	 * accents 1 to 6, hyperlink and followed hyperlink.
	 */
	private static final int[] THEME = { 0xFFFFFF, 0x000000, 0xEEECE1, 0x1F497D, 0x4F81BD, 0xC0504D, 0x9BBB59,
			0x8064A2, 0x4BACC6, 0xF79646, 0x0000FF, 0x800080 };

	private final int theme;
	private final double tint;

	public TintedColor(RGBColor base, int theme, int rgb, double tint) {
		super(rgb, base.getIndex());
		this.theme = theme;
		this.tint = tint;
	}

	public int getTheme() {
		return theme;
	}

	public double getTint() {
		return tint;
	}

	/**
	 * The color of the theme index in the default theme; black for an unknown index.
	 */
	public static Color getThemeColor(int theme) {
		return new Color(theme >= 0 && theme < THEME.length ? THEME[theme] : 0);
	}
}
