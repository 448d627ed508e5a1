package com.selnotia.graphics.color;

import com.selnotia.format.TintedColor;

/**
 * The colour slots of a theme, in theme index order: light 1, dark 1, light 2, dark 2, accents 1
 * to 6, hyperlink and followed hyperlink.
 */
public enum ThemeColor {
	LIGHT1, DARK1, LIGHT2, DARK2, ACCENT1, ACCENT2, ACCENT3, ACCENT4, ACCENT5, ACCENT6, HYPERLINK,
	FOLLOWED_HYPERLINK;

	/**
	 * The RGB value of the slot in the default theme.
	 */
	public int getColorIndex() {
		return TintedColor.getThemeColor(ordinal()).getRGB() & 0xFFFFFF;
	}
}
