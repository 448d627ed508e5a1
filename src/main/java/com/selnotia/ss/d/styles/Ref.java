package com.selnotia.ss.d.styles;

/**
 * The font a predefined style refers to: the default font, its bold or alternate form, or none.
 */
public enum Ref {
	DEFAULT(0), BOLD(1), ALT(2), EMPTY(-1);

	/**
	 * Font style bits; -1 for a style without a font.
	 */
	public final int fontStyle;

	Ref(int fontStyle) {
		this.fontStyle = fontStyle;
	}
}
