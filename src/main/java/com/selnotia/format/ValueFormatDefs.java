package com.selnotia.format;

import com.selnotia.util.FlagHolder;

/**
 * The flags of the settings of a value format, and its format types.
 */
public final class ValueFormatDefs {

	private ValueFormatDefs() {
	}

	/**
	 * A flag of the value format; each gets the next index of this class.
	 */
	public static final class ValueFlag extends FlagHolder.FlagBit {
		private static int next;

		@Override
		public int computeIndex() {
			return next++;
		}
	}

	/**
	 * A type of number format, by its code.
	 */
	public static final class FormatType {
		private final short code;

		public FormatType(short code) {
			this.code = code;
		}

		public short getCode() {
			return code;
		}
	}

	/**
	 * A horizontal or vertical alignment, by its code.
	 */
	public static final class Alignment {
		private final short code;

		public Alignment(short code) {
			this.code = code;
		}

		public short getCode() {
			return code;
		}
	}

	public static final FormatType GENERAL_TYPE = new FormatType((short) 0);
	/**
	 * The type of a format of its own, whose code the value format keeps.
	 */
	public static final FormatType CUSTOM_TYPE = new FormatType((short) -1);

	public static final ValueFlag FLAG_DATA_FORMAT = new ValueFlag();
	public static final ValueFlag FLAG_CURRENCY = new ValueFlag();
	public static final ValueFlag FLAG_NOT_COMMIT = new ValueFlag();
	public static final ValueFlag FLAG_CURRENCY_INDEX = new ValueFlag();
	public static final ValueFlag FLAG_DATA_STYLE = new ValueFlag();
}
