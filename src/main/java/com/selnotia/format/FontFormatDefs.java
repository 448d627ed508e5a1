package com.selnotia.format;

import com.selnotia.util.FlagHolder;

/**
 * The flags of the settings of a font format and its fill patterns.
 */
public final class FontFormatDefs {

	private FontFormatDefs() {
	}

	/**
	 * A flag of the font format; each gets the next index of this class.
	 */
	public static final class FontFlag extends FlagHolder.FlagBit {
		private static int next;

		@Override
		public int computeIndex() {
			return next++;
		}
	}

	public static final int PATTERN_NONE = 0;
	public static final int PATTERN_SOLID = 1;

	public static final FontFlag FLAG_FONT = new FontFlag();
	public static final FontFlag FLAG_FILLING = new FontFlag();
	public static final FontFlag FLAG_PATTERN = new FontFlag();
	public static final FontFlag FLAG_FONT_NAME = new FontFlag();
	public static final FontFlag FLAG_FONT_SIZE = new FontFlag();
	public static final FontFlag FLAG_FONT_SCALE = new FontFlag();
	public static final FontFlag FLAG_FORE_COLOR = new FontFlag();
	public static final FontFlag FLAG_BACK_COLOR = new FontFlag();
	public static final FontFlag FLAG_BACK_COLOR2 = new FontFlag();
	public static final FontFlag FLAG_CONTROL = new FontFlag();
}
