package com.selnotia.util;

/**
 * A read cursor over a run of characters for the value and format parsers. chars holds the text
 * and tokens the codes its character table gives each character, with a 0 code after the last
 * one, so a parser reads tokens[pos++] until it meets 0. The number scans leave the number read
 * in value, and in the flags what it was written with.
 */
public class FormatReader {
	public final FormatEnv env;
	public final CharClassifier classifier;
	public char[] chars = new char[0];
	public short[] tokens = { 0 };
	/**
	 * Where the text starts, the read position and the number of characters.
	 */
	public int start;
	public int pos;
	public int count;
	public double value;
	public boolean exponentFlag;
	public boolean currencyFlag;
	public boolean groupingFlag;
	private final short spaceCode;

	public FormatReader(FormatEnv env) {
		this.env = env;
		this.classifier = NonSpacingCharRanges.getInstance(env);
		this.spaceCode = classifier.classifyChar(' ');
	}

	/**
	 * Sets the text to read and moves to its start.
	 */
	public void setText(char[] text, int offset, int length) {
		chars = new char[length];
		System.arraycopy(text, offset, chars, 0, length);
		short[] codes = classifier.classifyChars(chars);
		tokens = new short[length + 1];
		System.arraycopy(codes, 0, tokens, 0, length);
		start = pos = 0;
		count = length;
	}

	public void setText(String text) {
		setText(text.toCharArray(), 0, text.length());
	}

	public void setText(TextBuffer text) {
		setText(text.chars, 0, text.length);
	}

	public void load(TextBuffer text) {
		setText(text);
	}

	/**
	 * Adds text after what the reader holds.
	 */
	public void append(TextBuffer text) {
		char[] all = new char[count + text.length];
		System.arraycopy(chars, 0, all, 0, count);
		System.arraycopy(text.chars, 0, all, count, text.length);
		int at = pos;
		setText(all, 0, all.length);
		pos = at;
	}

	/**
	 * Takes over the text and position of other.
	 */
	public void copyFrom(FormatReader other) {
		chars = other.chars;
		tokens = other.tokens;
		start = other.start;
		pos = other.pos;
		count = other.count;
	}

	public void rewind() {
		pos = start;
	}

	public boolean atEnd() {
		return tokens[pos] == 0;
	}

	/**
	 * Skips spaces.
	 */
	public void advance() {
		while (tokens[pos] == spaceCode)
			pos++;
	}

	/**
	 * The code of the character read last.
	 */
	public short currentCode() {
		return tokens[pos - 1];
	}

	public static boolean isDigit(short code) {
		return code >= '0' && code <= '9';
	}

	/**
	 * Reads a run of digits; false, without moving, when there is none.
	 */
	public boolean atDigit() {
		int from = pos;
		while (isDigit(tokens[pos]))
			pos++;
		return pos > from;
	}

	/**
	 * Gives back the character read last.
	 */
	public void trimTail() {
		if (pos > start)
			pos--;
	}

	/**
	 * True when the character offset places from the read position has the code of token.
	 */
	public boolean matchChar(FormatToken token, int offset) {
		int at = pos + offset;
		return at >= 0 && at <= count && tokens[at] == token.code;
	}

	/**
	 * True when the rest of the text, spaces aside, is text, compared by code; the reader then
	 * stands at the end. Otherwise it does not move.
	 */
	public boolean matchText(CellFormat text) {
		int from = pos;
		advance();
		short[] codes = text.codes;
		int i = 0;
		while (i < codes.length && tokens[pos + i] == codes[i])
			i++;
		if (i == codes.length) {
			pos += i;
			advance();
			if (tokens[pos] == 0)
				return true;
		}
		pos = from;
		return false;
	}

	public boolean matchFormat(CellFormat text) {
		return matchText(text);
	}

	/**
	 * Reads a run of digits, and a fraction after decimalCode, into value; false when there is no
	 * digit.
	 */
	public boolean scanDigits(short decimalCode) {
		int from = pos;
		double result = 0;
		while (isDigit(tokens[pos]))
			result = result * 10 + (tokens[pos++] - '0');
		boolean any = pos > from;
		if (tokens[pos] == decimalCode && isDigit(tokens[pos + 1])) {
			pos++;
			double scale = 0.1;
			while (isDigit(tokens[pos])) {
				result += (tokens[pos++] - '0') * scale;
				scale /= 10;
			}
			any = true;
		}
		if (any)
			value = result;
		else
			pos = from;
		return any;
	}

	/**
	 * Reads a number: digits that groupCode may separate in threes, a fraction after decimalCode
	 * and, when exponent is set, an exponent after E. Sets value and the flags: groupingFlag for
	 * group separators, currencyFlag for a decimal point, exponentFlag for an exponent; false,
	 * without moving, when there is no number or it lies beyond the range of a double.
	 */
	public boolean scanNumber(short groupCode, short decimalCode, boolean exponent) {
		int from = pos;
		exponentFlag = currencyFlag = groupingFlag = false;
		StringBuilder result = new StringBuilder();
		int digits = 0;
		int sinceGroup = -1;
		for (;;) {
			short code = tokens[pos];
			if (isDigit(code)) {
				result.append((char) code);
				digits++;
				if (sinceGroup >= 0)
					sinceGroup++;
				pos++;
			} else if (code == groupCode && digits > 0 && (sinceGroup < 0 || sinceGroup == 3)
					&& isDigit(tokens[pos + 1])) {
				groupingFlag = true;
				sinceGroup = 0;
				pos++;
			} else
				break;
		}
		if (groupingFlag && sinceGroup != 3) {
			pos = from;
			return false;
		}
		if (tokens[pos] == decimalCode && (digits > 0 || isDigit(tokens[pos + 1]))) {
			pos++;
			currencyFlag = true;
			result.append('.');
			while (isDigit(tokens[pos])) {
				result.append((char) tokens[pos++]);
				digits++;
			}
		}
		if (digits == 0) {
			pos = from;
			return false;
		}
		if (exponent && (tokens[pos] == 'E' || tokens[pos] == 'e')) {
			int mark = pos++;
			int sign = 1;
			if (tokens[pos] == '+' || tokens[pos] == '-')
				sign = tokens[pos++] == '-' ? -1 : 1;
			if (isDigit(tokens[pos])) {
				result.append(sign < 0 ? "E-" : "E");
				while (isDigit(tokens[pos]))
					result.append((char) tokens[pos++]);
				exponentFlag = true;
			} else
				pos = mark;
		}
		value = Double.parseDouble(result.toString());
		if (Double.isInfinite(value)) {
			pos = from;
			return false;
		}
		return true;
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

	public void skip() {
		pos++;
	}

	public void back() {
		pos--;
	}

	public int remaining() {
		return count - pos;
	}

	/**
	 * The number of characters from the read position to the end.
	 */
	public int tokenLength() {
		return count - pos;
	}

	/**
	 * Reads the codes of prefix when the text goes on with them; otherwise does not move.
	 */
	public boolean consumePrefix(short[] prefix) {
		for (int i = 0; i < prefix.length; i++)
			if (tokens[pos + i] != prefix[i] || tokens[pos + i] == 0)
				return false;
		pos += prefix.length;
		return true;
	}

	public char charAt(int index) {
		return chars[index];
	}

	@Override
	public String toString() {
		return new String(chars, 0, count);
	}
}
