package com.selnotia.util;

/**
 * The characters of a string together with the character tables of the culture it is read in.
 */
public class CharString {
	private final CharBlockTable table;
	private final char[] chars;

	public CharString(CharBlockTable table, char[] chars) {
		this.table = table;
		this.chars = chars;
	}

	public CharBlockTable getTable() {
		return table;
	}

	public int length() {
		return chars.length;
	}

	public char charAt(int index) {
		return chars[index];
	}

	@Override
	public String toString() {
		return new String(chars);
	}
}
