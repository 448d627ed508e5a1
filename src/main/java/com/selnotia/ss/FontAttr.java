package com.selnotia.ss;

/**
 * The attributes of a font record, as bits of the mask of the attributes that are set.
 */
public final class FontAttr {

	public static final int HEIGHT = 0x01;
	public static final int BOLD = 0x02;
	public static final int ITALIC = 0x04;
	public static final int COLOR = 0x08;

	private FontAttr() {
	}
}
