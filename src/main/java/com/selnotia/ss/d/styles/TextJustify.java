package com.selnotia.ss.d.styles;

/**
 * Horizontal alignment of a predefined style, by its alignment code.
 */
public enum TextJustify {
	GENERAL(0), LEFT(1), CENTER(2), FILL(4);

	public final int code;

	TextJustify(int code) {
		this.code = code;
	}
}
