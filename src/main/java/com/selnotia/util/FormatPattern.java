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

	/**
	 * Parses the format code in buffer with the engine of the given context; returns whether it
	 * is valid.
	 */
	public boolean parseInto(FormatContext context, CharBuffer buffer, int[] offset, FormatOptions options) {
		return parseInto(context.getEngine(), buffer, offset, options);
	}
}
