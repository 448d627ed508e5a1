package com.selnotia.util;

/**
 * Named colors of predefined styles, by palette index.
 */
public enum Colors {
	ACCENT(62), HIGHLIGHT(13);

	public final int colorIndex;

	Colors(int colorIndex) {
		this.colorIndex = colorIndex;
	}
}
