package com.selnotia.ss;

/**
 * A code of the alignment part of a cell format. The key codes name the values an alignment
 * record keeps; DEFAULT is the code of no rotation.
 */
public final class BaseFormat {

	public static final BaseFormat ROTATION = new BaseFormat((short) 0);
	public static final BaseFormat INDENT = new BaseFormat((short) 1);
	public static final BaseFormat VERTICAL_ALIGN = new BaseFormat((short) 2);
	public static final BaseFormat FONT_HEIGHT = new BaseFormat((short) 3);

	public static final BaseFormat DEFAULT = new BaseFormat((short) 0);

	/** The number of values an alignment record keeps by key. */
	static final int KEY_COUNT = 4;

	private final short code;

	private BaseFormat(short code) {
		this.code = code;
	}

	public short getCode() {
		return code;
	}
}
