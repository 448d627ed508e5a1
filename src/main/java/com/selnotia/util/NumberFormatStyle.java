package com.selnotia.util;

/**
 * A number format of a workbook with its format id, built in or added by the workbook.
 */
public class NumberFormatStyle extends AbstractStyle {
	private final int formatId;
	private final boolean builtIn;

	public NumberFormatStyle(int formatId, boolean builtIn) {
		this.formatId = formatId;
		this.builtIn = builtIn;
	}

	public int getFormatId() {
		return formatId;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	/**
	 * Parses the format code of spec, as setFormat does.
	 */
	public boolean setFormatCode(FormatContext context, RangeSpec spec, int[] offset, FormatOptions options) {
		return setFormat(context, spec, offset, options);
	}
}
