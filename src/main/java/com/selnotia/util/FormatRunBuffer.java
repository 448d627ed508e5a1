package com.selnotia.util;

/**
 * A text with the format runs of its characters, as a value is written into it for display.
 */
public class FormatRunBuffer extends TextRunBuilder {

	/**
	 * The number of characters.
	 */
	public int getCount() {
		return length;
	}

	/**
	 * Replaces the control characters of the text, such as line breaks and tabs, with spaces.
	 */
	public void normalize() {
		for (int i = 0; i < length; i++)
			if (chars[i] < ' ')
				chars[i] = ' ';
	}
}
