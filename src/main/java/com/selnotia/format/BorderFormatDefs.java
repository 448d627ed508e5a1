package com.selnotia.format;

import com.selnotia.util.FlagHolder;

/**
 * The flags of the settings of a border format, and its text orientations.
 */
public final class BorderFormatDefs {

	private BorderFormatDefs() {
	}

	/**
	 * A flag of the border format; each gets the next index of this class.
	 */
	public static final class BorderFlag extends FlagHolder.FlagBit {
		private static int next;

		@Override
		public int computeIndex() {
			return next++;
		}
	}

	/**
	 * A text orientation, by its code: an angle of 0 to 90, or 91 to 180 for -1 to -90 degrees.
	 */
	public static final class Orientation {
		private final short code;

		public Orientation(short code) {
			this.code = code;
		}

		public short getCode() {
			return code;
		}
	}

	/** Rotation modes: none, stacked letters, or an angle. */
	public static final int NONE = 0;
	public static final int STACKED = 1;
	public static final int ANGLE = 2;

	public static final BorderFlag FLAG_BORDER_INDEX = new BorderFlag();
	public static final BorderFlag FLAG_ORIENTATION = new BorderFlag();
	public static final BorderFlag FLAG_INDENTATION = new BorderFlag();
}
