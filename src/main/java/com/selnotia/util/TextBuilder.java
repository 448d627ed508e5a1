package com.selnotia.util;

/**
 * A text built up character by character, such as a field read from a text file.
 */
public class TextBuilder extends TextBuffer {

	/**
	 * Makes the text the characters of the array from start on.
	 */
	public void set(char[] chars, int start, int length) {
		setChars(chars, start, length);
	}
}
