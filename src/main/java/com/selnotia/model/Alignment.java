package com.selnotia.model;

/**
 * The alignment of a drawing text along one axis, by its code: 0 general, 1 left (or top),
 * 2 center, 3 right (or bottom), 4 justify and 7 distributed.
 */
public final class Alignment {

	private final boolean vertical;

	private final int code;

	private Alignment(boolean vertical, int code) {
		this.vertical = vertical;
		this.code = code;
	}

	/**
	 * The horizontal alignment of the code.
	 */
	public static Alignment horizontal(int code) {
		return new Alignment(false, code);
	}

	/**
	 * The vertical alignment of the code.
	 */
	public static Alignment vertical(int code) {
		return new Alignment(true, code);
	}
}
