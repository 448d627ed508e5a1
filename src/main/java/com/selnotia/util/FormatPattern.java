package com.selnotia.util;

/**
 * A number format pattern, written out as format code text.
 */
public class FormatPattern extends NumberFormatCode {

	public FormatPattern() {
	}

	/**
	 * Writes the code with the symbols of the given options; the text is replaced.
	 */
	public void format(FormatContext context, FormatOptions options, TextBuffer text) {
		formatTo(context.getEngine(), options, text);
	}
}
