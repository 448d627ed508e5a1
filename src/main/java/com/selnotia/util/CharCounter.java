package com.selnotia.util;

/**
 * A read cursor over a run of characters: chars[pos, end) is what is left to read, and tokens
 * holds the same characters as the codes its classifier gives them.
 */
public class CharCounter {
	public final FormatEnv env;
	public final CharClassifier classifier;
	public char[] chars = new char[0];
	public short[] tokens = new short[0];
	public int start;
	public int pos;
	public int end;

	public CharCounter(FormatEnv env) {
		this.env = env;
		this.classifier = NonSpacingCharRanges.getInstance(env);
	}

	/**
	 * Sets the text to read and moves to its start.
	 */
	public void setText(char[] text, int offset, int length) {
		chars = text;
		tokens = classifier.classifyChars(text);
		start = pos = offset;
		end = offset + length;
	}

	public void setText(CharSink text) {
		setText(java.util.Arrays.copyOf(text.chars, text.count), 0, text.count);
	}

	public boolean atEnd() {
		return pos >= end;
	}

	public int remaining() {
		return end - pos;
	}

	/**
	 * Reads the next character.
	 */
	public char read() {
		return chars[pos++];
	}

	/**
	 * The code of the next character, without moving.
	 */
	public short peek() {
		return tokens[pos];
	}

	/**
	 * The code of the character k places ahead.
	 */
	public short tokenAt(int k) {
		return tokens[pos + k];
	}

	/**
	 * Reads the code of the next character.
	 */
	public short nextChar() {
		return tokens[pos++];
	}

	public char charAt(int index) {
		return chars[index];
	}

	public void skip() {
		pos++;
	}

	public void back() {
		pos--;
	}

	/**
	 * The number of characters read since the start.
	 */
	public int tokenLength() {
		return pos - start;
	}
}
