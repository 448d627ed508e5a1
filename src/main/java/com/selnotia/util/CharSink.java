package com.selnotia.util;

/**
 * A growable run of characters: chars[0, count) holds the text. Besides the text operations the
 * same array serves as a bit set (reset, set, isSet), one bit per position.
 */
public class CharSink extends BaseObject implements CharSequence {

	public char[] chars;
	public int count;

	public CharSink() {
		this(16);
	}

	public CharSink(int capacity) {
		chars = new char[Math.max(capacity, 1)];
	}

	public CharSink(String text) {
		this(text != null ? text.length() : 0);
		if (text != null)
			append(text);
	}

	public CharSink(CharSink other) {
		this(other != null ? other.count : 0);
		if (other != null)
			append(other);
	}

	public CharSink(char[] source, int start, int length) {
		this(length);
		appendRange(source, start, length);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new CharSink();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		copyFrom((CharSink) source);
	}

	/**
	 * Takes over the text of rhs; the part that subclasses share with this class.
	 */
	protected void copyBase(CharSink rhs) {
		copyFrom(rhs);
	}

	protected boolean sameBase(CharSink rhs) {
		return sameText(rhs);
	}

	@Override
	public void clear() {
		count = 0;
	}

	public void ensureCapacity(int size) {
		if (size > chars.length) {
			char[] grown = new char[Math.max(size, chars.length * 2)];
			System.arraycopy(chars, 0, grown, 0, count);
			chars = grown;
		}
	}

	@Override
	public int length() {
		return count;
	}

	public int size() {
		return count;
	}

	public int charCount() {
		return count;
	}

	@Override
	public boolean isEmpty() {
		return count == 0;
	}

	@Override
	public char charAt(int index) {
		return chars[index];
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return new CharSink(chars, start, end - start);
	}

	public String substring(int start) {
		return new String(chars, start, count - start);
	}

	public String substring(int start, int end) {
		return new String(chars, start, end - start);
	}

	public char[] getData() {
		return chars;
	}

	// ---- appending

	public void append(char c) {
		ensureCapacity(count + 1);
		chars[count++] = c;
	}

	public void writeChar(char c) {
		append(c);
	}

	public void append(String text) {
		int n = text.length();
		ensureCapacity(count + n);
		text.getChars(0, n, chars, count);
		count += n;
	}

	public void appendText(String text) {
		append(text);
	}

	public void write(String text) {
		append(text);
	}

	public void append(CharSequence text) {
		int n = text.length();
		ensureCapacity(count + n);
		for (int i = 0; i < n; i++)
			chars[count++] = text.charAt(i);
	}

	public void append(CharSink other) {
		appendRange(other.chars, 0, other.count);
	}

	public void append(CellFormat text) {
		appendRange(text.chars, 0, text.chars.length);
	}

	public void append(FormatToken token) {
		append(token.ch);
	}

	public void writeToken(FormatToken token) {
		append(token.ch);
	}

	public void writeToken(CellFormat text) {
		append(text);
	}

	public void writeRepeated(FormatToken token, int n) {
		appendRepeated(token.ch, n);
	}

	public void appendRange(char[] source, int start, int length) {
		ensureCapacity(count + length);
		System.arraycopy(source, start, chars, count, length);
		count += length;
	}

	public void appendRepeated(char c, int n) {
		ensureCapacity(count + Math.max(n, 0));
		for (int i = 0; i < n; i++)
			chars[count++] = c;
	}

	public void writeInt(int value) {
		append(Integer.toString(value));
	}

	public void append(int value) {
		writeInt(value);
	}

	/**
	 * Appends value in decimal, with leading zeros up to width digits.
	 */
	public void appendPadded(int value, int width) {
		String digits = Integer.toString(value);
		appendRepeated('0', width - digits.length());
		append(digits);
	}

	/**
	 * Appends value in upper-case hexadecimal, with leading zeros up to width digits.
	 */
	public void appendHex(int value, int width) {
		String digits = Integer.toHexString(value).toUpperCase();
		appendRepeated('0', width - digits.length());
		append(digits);
	}

	public void writeHex(int value) {
		append(Integer.toHexString(value).toUpperCase());
	}

	public void appendBool(boolean value, FormatEnv env) {
		if (env != null)
			append(value ? env.trueText : env.falseText);
		else
			append(value ? "TRUE" : "FALSE");
	}

	/**
	 * Appends a sheet or field name, doubling each character that the table reads as an
	 * apostrophe, so that the name can stand between quotes.
	 */
	public void appendName(CharTable table, CharSequence name, boolean quoted) {
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			append(ch);
			if (table.normalizeChar(ch) == '\'')
				append(ch);
		}
	}

	/**
	 * Appends the n characters that reader reads next.
	 */
	public void writeFrom(FormatReader reader, int n) {
		for (int i = 0; i < n; i++)
			append(reader.read());
	}

	// ---- editing

	public void setText(String text) {
		count = 0;
		if (text != null)
			append(text);
	}

	public void assign(String text) {
		setText(text);
	}

	public void assign(CharSink other) {
		copyFrom(other);
	}

	public CharSink set(String text) {
		setText(text);
		return this;
	}

	public void copyFrom(CharSink other) {
		count = 0;
		if (other != null)
			append(other);
	}

	public void replaceWith(CharSink other) {
		copyFrom(other);
	}

	public void replaceWith(String text) {
		setText(text);
	}

	public void insert(char c, int index) {
		ensureCapacity(count + 1);
		System.arraycopy(chars, index, chars, index + 1, count - index);
		chars[index] = c;
		count++;
	}

	public void delete(int index, int length) {
		System.arraycopy(chars, index + length, chars, index, count - index - length);
		count -= length;
	}

	/**
	 * Sets the length of the text; characters past the old end keep what the array holds.
	 */
	public void setLength(int length) {
		ensureCapacity(length);
		count = length;
	}

	/**
	 * Keeps the last n characters.
	 */
	public void keepRight(int n) {
		if (n < count)
			delete(0, count - n);
	}

	/**
	 * Replaces the length characters at index with the text of repl.
	 */
	public void replace(int index, int length, CharSink repl) {
		int tail = count - index - length;
		ensureCapacity(index + repl.count + tail);
		System.arraycopy(chars, index + length, chars, index + repl.count, tail);
		System.arraycopy(repl.chars, 0, chars, index, repl.count);
		count = index + repl.count + tail;
	}

	/**
	 * Removes leading and trailing white space.
	 */
	public void trim() {
		int start = 0;
		int end = count;
		while (start < end && Character.isWhitespace(chars[start]))
			start++;
		while (end > start && Character.isWhitespace(chars[end - 1]))
			end--;
		System.arraycopy(chars, start, chars, 0, end - start);
		count = end - start;
	}

	// ---- bits

	/**
	 * Clears n bits, all reading false.
	 */
	public void reset(int n) {
		int len = (n + 15) >> 4;
		ensureCapacity(len);
		java.util.Arrays.fill(chars, 0, len, '\0');
		count = len;
	}

	public void set(int bit, boolean on) {
		int i = bit >> 4;
		ensureCapacity(i + 1);
		if (i >= count)
			count = i + 1;
		if (on)
			chars[i] |= (char) (1 << (bit & 15));
		else
			chars[i] &= (char) ~(1 << (bit & 15));
	}

	public boolean isSet(int bit) {
		int i = bit >> 4;
		return i < count && (chars[i] & (1 << (bit & 15))) != 0;
	}

	// ---- comparing

	public boolean sameText(CharSink other) {
		return other != null && compareRange(0, count, other.chars, 0, other.count) == 0;
	}

	public boolean textEquals(CharSink other) {
		return sameText(other);
	}

	public boolean contentEquals(CharSink other) {
		return sameText(other);
	}

	public boolean contentEquals(String text) {
		return compareRange(0, count, text, 0, text.length()) == 0;
	}

	public int compareRange(int start, int length, char[] other, int otherStart, int otherLength) {
		int n = Math.min(length, otherLength);
		for (int i = 0; i < n; i++) {
			int d = chars[start + i] - other[otherStart + i];
			if (d != 0)
				return d;
		}
		return length - otherLength;
	}

	public int compareRange(int start, int length, String other, int otherStart, int otherLength) {
		int n = Math.min(length, otherLength);
		for (int i = 0; i < n; i++) {
			int d = chars[start + i] - other.charAt(otherStart + i);
			if (d != 0)
				return d;
		}
		return length - otherLength;
	}

	/**
	 * Compares the text with other, folding case when ignoreCase is set.
	 */
	public int compareText(FormatEnv env, CharSink other, boolean ignoreCase) {
		return compareAt(0, env, other, ignoreCase);
	}

	public int compareText(FormatEnv env, CellFormat other, boolean ignoreCase) {
		return compareChars(0, other.chars, other.chars.length, ignoreCase);
	}

	public int compareText(CharSink other) {
		return compareAt(0, null, other, false);
	}

	/**
	 * Compares the text from position start on with the whole of other.
	 */
	public int compareAt(int start, FormatEnv env, CharSink other, boolean ignoreCase) {
		return compareChars(start, other.chars, other.count, ignoreCase);
	}

	public int compare(char[] other, int otherLength, boolean ignoreCase) {
		return compareChars(0, other, otherLength, ignoreCase);
	}

	private int compareChars(int start, char[] other, int otherLength, boolean ignoreCase) {
		int length = count - start;
		int n = Math.min(length, otherLength);
		for (int i = 0; i < n; i++) {
			char a = chars[start + i];
			char b = other[i];
			if (ignoreCase) {
				a = Character.toUpperCase(a);
				b = Character.toUpperCase(b);
			}
			if (a != b)
				return a - b;
		}
		return length - otherLength;
	}

	/**
	 * Compares the text with other in the order of the default collation, folding case when
	 * insensitive is set, as TextBuffer.compareTo does.
	 */
	public int compare(CharSink other, boolean insensitive) {
		return LocaleIdUtil.createDefaultCellFormat().compareStrings(chars, count, other.chars, other.count, insensitive);
	}

	/**
	 * Whether the text equals that of other without regard to case.
	 */
	public boolean matches(CharSink other) {
		return compareChars(0, other.chars, other.count, true) == 0;
	}

	/**
	 * Matches string against pattern with the wildcards of TextBuffer.matchWildcard, from the
	 * given positions on; 0 on a match.
	 */
	public int matchWildcard(CharSink pattern, CharSink string, int patternStart, int stringStart, EngineContext context, boolean prefix) {
		TextBuffer text = new TextBuffer(string.chars, 0, string.count);
		return text.matchWildcard(new TextBuffer(pattern.chars, 0, pattern.count), text, patternStart, stringStart, context, prefix);
	}

	@Override
	public int compare(Const other) {
		return compareText((CharSink) other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CharSink && sameText((CharSink) other);
	}

	@Override
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < count; i++)
			h = 31 * h + chars[i];
		return h;
	}

	@Override
	public String toString() {
		return new String(chars, 0, count);
	}
}
