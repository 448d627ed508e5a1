package com.selnotia.util;

/**
 * The text of a format code to be parsed in a format context.
 */
public class RangeSpec extends CharBuffer {

	public RangeSpec(FormatContext context, TextBuffer text) {
		super(context.getEngine(), text);
	}
}
