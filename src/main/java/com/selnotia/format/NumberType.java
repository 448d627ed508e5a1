package com.selnotia.format;

/**
 * A holder of a number display option; the options are identified by their format keys.
 */
public interface NumberType {

	/**
	 * The key of a number display option, by its format id.
	 */
	public static class FormatKey {
		private final short formatId;

		public FormatKey(short formatId) {
			this.formatId = formatId;
		}

		public short getFormatId() {
			return formatId;
		}
	}
}
