package com.selnotia.util;

/**
 * The flags of the settings that a styled element keeps for the whole style.
 */
public final class StyleDefs {

	private StyleDefs() {
	}

	/**
	 * A flag of a style; each gets the next index of this class.
	 */
	public static final class StyleFlag extends FlagHolder.FlagBit {
		private static int next;

		@Override
		public int computeIndex() {
			return next++;
		}
	}

	public static final StyleFlag FLAG_BORDER = new StyleFlag();
	public static final StyleFlag FLAG_INSIDE_BORDER = new StyleFlag();
}
