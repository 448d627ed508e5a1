package com.selnotia.spreadsheet;

import com.selnotia.util.ShortEnum;

/**
 * How a shape follows the cells under it: moved and sized with them, moved only, or free
 * floating.
 */
public final class Alignment {

	private Alignment() {
	}

	/**
	 * A placement of a shape relative to its cells.
	 */
	public static final class Horizontal extends ShortEnum {
		private Horizontal(short value) {
			super(value);
		}
	}

	public static final Horizontal MOVE_AND_SIZE = new Horizontal((short) 1);

	public static final Horizontal MOVE_ONLY = new Horizontal((short) 2);

	public static final Horizontal FREE_FLOATING = new Horizontal((short) 3);
}
