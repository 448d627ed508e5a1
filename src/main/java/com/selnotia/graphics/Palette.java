package com.selnotia.graphics;

/**
 * The color families that predefined styles take their colors from, each by its palette index:
 * neutral grays, the base (black and white) colors, cool and warm accents, the inverse (dark
 * background) colors and the light text color.
 */
public enum Palette {
	NEUTRAL(22), BASE(8), COOL(62), WARM(52), INVERSE(55), LIGHT_TEXT(9);

	public final int colorIndex;

	Palette(int colorIndex) {
		this.colorIndex = colorIndex;
	}
}
