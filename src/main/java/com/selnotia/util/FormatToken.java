package com.selnotia.util;

/**
 * One character of a format code with the code its character table gives it; format codes
 * compare characters by code.
 */
public class FormatToken {
	public final char ch;
	public final short code;

	public FormatToken(CharClassifier classifier, char ch) {
		this.ch = ch;
		this.code = classifier.classifyChar(ch);
	}

	/**
	 * The token for the character at index of table.
	 */
	public FormatToken(CharClassifier classifier, String table, int index) {
		this(classifier, table.charAt(index));
	}

	public FormatToken(FormatEnv env, char ch) {
		this(NonSpacingCharRanges.getInstance(env), ch);
	}

	/**
	 * True when other has the same code, so that the two characters are read as the same.
	 */
	public boolean matches(FormatToken other) {
		return other != null && code == other.code;
	}

	@Override
	public String toString() {
		return String.valueOf(ch);
	}
}
