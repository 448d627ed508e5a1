package com.selnotia.format;

/**
 * The settings that a drawing surface paints with: the palette of its colors.
 */
public class CacheSettings {
	private final ColorPalette palette = new ColorPalette();

	public ColorPalette getPalette() {
		return palette;
	}
}
