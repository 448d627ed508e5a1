package com.selnotia.util;

/**
 * A number format of a workbook, made from its format code.
 */
public class AbstractStyle extends NumberFormatCode {

	public AbstractStyle() {
	}

	/**
	 * Parses the format code of spec, with the options given; returns whether it is valid.
	 */
	public boolean setFormat(FormatContext context, RangeSpec spec, int[] offset, FormatOptions options) {
		return parseInto(context.getEngine(), spec, offset, options);
	}
}
