package com.selnotia.ss.d.styles;

/**
 * Font style of a predefined style: the bits are 1 for bold and 2 for italic.
 */
public enum FontStyle {
	REGULAR(0), BOLD(1), ITALIC(2), BOLD_ITALIC(3);

	public final int bits;

	FontStyle(int bits) {
		this.bits = bits;
	}
}
