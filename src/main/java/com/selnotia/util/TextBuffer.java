/*
 * A growable character buffer that serves as a mutable text value. chars holds the storage and
 * length counts the live characters, so the array is usually longer than the text and anything
 * past length is stale. Appends and inserts first grow the array through ensureRoom,
 * ensureCapacity or ensureCapacity2, then write straight into it and raise length. Comparisons
 * either compare code units directly or pass the live ranges to a collator taken from an
 * EngineContext, and several of them treat '*', '?' and '~' as wildcards. The same array can
 * instead serve as a bit set through resetBits, setBit and getBit.
 */
package com.selnotia.util;

public class TextBuffer extends AbstractValue implements CharSequence {
	/**
	 * Storage; only indices below length hold text. Growth methods assign a new array here, so a
	 * reference to it taken before an append or insert may no longer be this buffer's array
	 * afterwards.
	 */
	public char[]	chars;
	/**
	 * Count of live characters; writers grow chars before storing at this index, which keeps it no
	 * larger than chars.length.
	 */
	public int		length;

	/**
	 * Sixteen-entry table read by hashCode, always indexed with a four-bit value.
	 */
	protected static int[]	hashTable	= { 0, 52225, 55297, 5120, 61441, 15360, 10240, 58369, 40961, 27648, 30720, 46081, 20480, 39937, 34817, 17408 };

	/**
	 * Grows by eight characters, and only when the array is full, which is all a single-character
	 * write needs.
	 */
	private void ensureRoom() {
		if (this.length >= this.chars.length) {
			ensureCapacity2(8);
		}
	}

	/**
	 * One-character writes go through ensureRoom, so on a buffer built with capacity 0 the first
	 * call allocates eight slots.
	 */
	public final void append(char c) {
		ensureRoom();
		this.chars[this.length++] = c;
	}

	public final void appendChar(char c) {
		append(c);
	}

	/**
	 * The parameter length shadows the field: it is how many characters are copied from chars
	 * beginning at start, while this.length is where they land.
	 */
	public final void append(char[] chars, int start, int length) {
		ensureCapacity2(length);
		arraycopy(chars, start, this.chars, this.length, length);
		this.length += length;
	}

	public final void appendChars(char[] chars, int start, int length) {
		append(chars, start, length);
	}

	public final void append(TextBuffer mutable) {
		append(mutable.chars, 0, mutable.length);
	}

	public final void appendBuffer(TextBuffer mutable) {
		append(mutable);
	}

	/**
	 * Appends the text as its format runs show it: the positions that a run builder fills or
	 * skips show as spaces.
	 */
	public final void appendRuns(TextBuffer runs) {
		append(runs instanceof TextRunBuilder ? ((TextRunBuilder) runs).copyVisible() : runs);
	}

	/**
	 * Same single-slot write as append(char), with the character taken from token.ch.
	 */
	public final void append(CellWriter token) {
		ensureRoom();
		this.chars[this.length++] = token.ch;
	}

	public final void append(FormatToken token) {
		ensureRoom();
		this.chars[this.length++] = token.ch;
	}

	/**
	 * Consumes count characters from the buffer by advancing its position after the copy, so
	 * repeated calls read the source in sequence.
	 */
	public final void append(CharBuffer buffer, int count) {
		ensureCapacity2(count);
		arraycopy(buffer.chars, buffer.position, this.chars, this.length, count);
		buffer.position += count;
		this.length += count;
	}

	public final void append(byte[] chars, int start, int length) {
		ensureCapacity2(length);
		for (int i = 0; i < length; i++) {
			this.chars[this.length++] = (char) (chars[start++] & 0xff);
		}
	}

	public final void appendBytes(byte[] chars, int start, int length) {
		append(chars, start, length);
	}

	public final void append(char[] chars) {
		int len = chars.length;
		ensureCapacity2(len);
		arraycopy(chars, 0, this.chars, this.length, len);
		this.length += len;
	}

	/**
	 * Reserves 11 slots, enough for a sign and ten digits. Example: 120 puts '0', '2', '1' after
	 * start, and reverse turns them into "120".
	 */
	public final void append(int nint) {
		ensureCapacity2(11);
		// Integer.MIN_VALUE is written as a literal because negating it overflows back to itself.
		if (nint == Integer.MIN_VALUE) {
			append("-2147483648");
			return;
		}
		if (nint < 0) {
			nint = -nint;
			append('-');
		}
		if (nint == 0) {
			append('0');
		}
		else {
			final int start = this.length;
			// digits are written lowest first, then reversed in place
			for (; nint != 0; nint /= 10) {
				this.chars[this.length++] = (char) ('0' + nint % 10);
			}
			reverse(start, this.length - start);
		}
	}

	public final void appendNumber(int value) {
		append(value);
	}

	public final void appendInt(int value) {
		append(value);
	}

	/**
	 * Appends the number in the raw form Java gives a double, with no number format.
	 */
	public final void append(double value) {
		append(Double.toString(value));
	}

	/**
	 * Values that fit an int take the int path. The rest are split into a leading digit (only when
	 * the value reaches 10^18), a middle part of up to nine digits and a zero-padded lower nine
	 * digits. Example: 5000000000 gives j 0 and e 5; divisor falls from 100000000 to 1, so only
	 * "5" is written, then the low part writes "000000000".
	 */
	public final void append(long L) {
		final int i = (int) L;
		if (i == L) {
			append(i);
		}
		else {
			ensureCapacity2(20);
			int e;
			// Long.MIN_VALUE is written as a literal because negating it overflows.
			if (L == Long.MIN_VALUE) {
				append("-9223372036854775808");
				return;
			}
			if (L < 0L) {
				L = -L;
				append('-');
			}
			int divisor = 100000000;
			// A positive long is below 10^19, so j is a single digit; after the modulo, L divided
			// by 10^9 fits an int.
			int j = (int) (L / 1000000000000000000L);
			if (j > 0) {
				this.chars[this.length++] = (char) (j + 48);
				L %= 1000000000000000000L;
				// With a leading digit already written, divisor stays at 100000000, so the middle
				// nine digits keep their zeros.
				e = (int) (L / 1000000000L);
			}
			else {
				e = (int) (L / 1000000000L);
				// This branch means the value is at least 2^31, so e is at least 2 and the search
				// for the leading power of ten ends before divisor reaches zero.
				for (; e / divisor == 0; divisor /= 10) {
					;
				}
			}
			for (; divisor > 0; divisor /= 10) {
				this.chars[this.length++] = (char) (e / divisor + '0');
				e %= divisor;
			}
			// the lowest nine digits, zero padded
			e = (int) (L % 1000000000);
			for (j = 100000000; j > 0; j /= 10) {
				this.chars[this.length++] = (char) (e / j + '0');
				e %= j;
			}
		}
	}

	/**
	 * Appends a sheet name; inside quotes each apostrophe of the name is doubled.
	 */
	public final void appendName(UnicodeBlocks blocks, String name, boolean quoted) {
		if (!quoted) {
			append(name);
			return;
		}
		// No quotes are written around the name here; quoted only decides whether apostrophes are
		// doubled, so it's becomes it''s.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			append(c);
			if (c == '\'') {
				append(c);
			}
		}
	}

	public final void append(String string) {
		int len = string.length();
		ensureCapacity2(len);
		string.getChars(0, len, this.chars, this.length);
		this.length += len;
	}

	public final void appendText(String string) {
		append(string);
	}

	public final void appendString(String string) {
		append(string);
	}

	/**
	 * Copies length characters of value beginning at start; String.getChars throws if start +
	 * length runs past the string.
	 */
	public final void append(String value, int start, int length) {
		ensureCapacity2(length);
		value.getChars(start, start + length, this.chars, this.length);
		this.length += length;
	}

	public final void appendRange(String value, int start, int length) {
		append(value, start, length);
	}

	public final void appendRange(char[] chars, int start, int length) {
		append(chars, start, length);
	}

	public final void append(ConstText value, int start, int length) {
		ensureCapacity2(length);
		System.arraycopy(value.chars, start, this.chars, this.length, length);
		this.length += length;
	}

	/**
	 * The whole chars array of value is taken as its text, since no separate length is read.
	 */
	public final void append(ConstText value) {
		int len = value.chars.length;
		ensureCapacity2(len);
		System.arraycopy(value.chars, 0, this.chars, this.length, len);
		this.length += len;
	}

	public final void append(CellFormat value) {
		int len = value.chars.length;
		ensureCapacity2(len);
		System.arraycopy(value.chars, 0, this.chars, this.length, len);
		this.length += len;
	}

	public final void appendBoolean(boolean v, EngineContext ctx) {
		append(v ? ctx.trueValue : ctx.falseValue);
	}

	/**
	 * Writes the sign itself, so the shared formatter only sees a non-negative value. It then
	 * reads integerDigits and fractionDigits straight from ctx.numberFormatter, so nothing may
	 * format through that formatter between the format call and the last append. The separators
	 * come from the context's FormatOptions.
	 */
	public final void appendDouble(double value, boolean group, int decimal, EngineContext ctx) {
		if (value < 0.0) {
			append('-');
			value = -value;
		}
		DoubleFormatter writer = ctx.numberFormatter;
		writer.format(value, decimal, -1, 14, false, 0);
		FormatOptions fo = ctx.getConfig();
		// An empty integer part shows as a single '0'.
		if (writer.integerDigits.length == 0) {
			append('0');
		}
		else if (group) {
			int i;
			// size of the leading group (1 to 3 digits)
			for (i = writer.integerDigits.length; i > 3; i -= 3) {
				;
			}
			append(writer.integerDigits.chars, 0, i);
			for (; i < writer.integerDigits.length; i += 3) {
				append(fo.groupSeparator);
				append(writer.integerDigits.chars, i, 3);
			}
		}
		else {
			append(writer.integerDigits);
		}
		// A decimal of 0 writes no separator. Otherwise fractionDigits is padded with '0' up to
		// decimal characters, e.g. fraction "5" with decimal 3 gives "500".
		if (decimal != 0) {
			append(fo.decimalSeparator);
			append(writer.fractionDigits);
			for (int j = writer.fractionDigits.length; j < decimal; j++) {
				append('0');
			}
		}
	}

	// writes the raw bits of the double as 13 base-32 characters followed by '='
	public final void appendHexDouble(double v) {
		ensureCapacity2(14);
		long b = Double.doubleToLongBits(v);
		// Fills the 13 slots from the right, so the lowest five bits land last; 13 groups of five
		// cover all 64 bits. Values 0 to 25 become 'A' to 'Z', and 26 to 31 become '2' to '7'.
		for (int i = this.length + 12; i >= this.length; i--) {
			int t = (int) b & 0x1f;
			b >>>= 5;
			this.chars[i] = t >= 26 ? (char) (t - 26 + 50) : (char) (t + 65);
		}
		this.length += 13;
		this.chars[this.length++] = '=';
	}

	/**
	 * Opens a gap of nLen characters at nInsertAt by shifting the tail right. The gap still holds
	 * the old characters, so the caller must overwrite it.
	 */
	public final void insertSpace(int nInsertAt, int nLen) {
		ensureCapacity2(nLen);
		arraycopy(this.chars, nInsertAt, this.chars, nInsertAt + nLen, this.length - nInsertAt);
		this.length += nLen;
	}

	/**
	 * Writes the lowest hex digit, then inserts each higher digit at start, so the most
	 * significant digit ends up first. The unsigned shift keeps a negative value to at most eight
	 * digits. Example: 0x2F writes "F", then inserts '2' to give "2F"; 0 writes "0".
	 */
	public final void appendHex(int b) {
		ensureRoom();
		int start = this.length;
		this.chars[this.length++] = hexDigit(b & 0xf);
		while ((b >>>= 4) != 0) {
			insertChar(hexDigit(b), start);
		}
	}

	/**
	 * Writes exactly len digits from the right, zero-padding short values and dropping digits
	 * above len. Example: 0x1A with len 4 gives "001A".
	 */
	public final void appendHexFixed(int b, int len) {
		ensureCapacity2(len);
		int p = this.length;
		this.length += len;
		int n = this.length;
		while (n-- > p) {
			// hexDigit of a negative number gives the absolute remainder and not the low nibble,
			// so a negative b is masked first; after the first b >>>= 4 it is no longer negative.
			int t = b;
			if (b < 0)
				t = b & 0xff;
			this.chars[n] = hexDigit(t);
			b >>>= 4;
		}
	}

	/**
	 * Writes k with at least decimals digits, inserting zeros after any sign. Example: k = -5 with
	 * decimals 3 writes "-5", counts decimals down to 2, then inserts "00" at start to give
	 * "-005".
	 */
	public final void appendDecimalFixed(int k, int decimals) {
		// Room for a sign and the first digit; insertChar and insertRepeat2 grow the array
		// themselves.
		ensureCapacity2(2);
		if (k < 0) {
			k = -k;
			this.chars[this.length++] = '-';
		}
		final int start = this.length;
		this.chars[this.length++] = (char) (48 + k % 10);
		--decimals;
		while ((k /= 10) != 0) {
			insertChar((char) (48 + k % 10), start);
			--decimals;
		}
		if (decimals > 0) {
			insertRepeat2('0', start, decimals);
		}
	}

	@Override
	public final char charAt(final int index) {
		// Positions at or beyond length read as '\0' without throwing.
		return (index >= this.length) ? '\0' : this.chars[index];
	}

	public final char getChar(int index) {
		return charAt(index);
	}

	/**
	 * A null string gives an empty buffer with capacity 0.
	 */
	public TextBuffer(String string) {
		this(string == null ? 0 : string.length());
		setString(string);
	}

	public TextBuffer(TextBuffer mutable) {
		this(mutable.length);
		assign(mutable);
	}

	public TextBuffer(char[] chars, int start, int length) {
		this(length);
		setChars(chars, start, length);
	}

	public TextBuffer() {
		this(0);
	}

	/**
	 * n sets capacity only; length starts at 0.
	 */
	public TextBuffer(int n) {
		this.chars = new char[n];
	}

	public TextBuffer(char c) {
		this(1);
		this.chars[0] = c;
		this.length = 1;
	}

	@Override
	public Mutable newInstance(CopyInfo info) {
		return new TextBuffer(this, info);
	}

	protected TextBuffer(TextBuffer rhs, CopyInfo info) {
		super(rhs, info);
	}

	@Override
	public void clear() {
		this.length = 0;
	}

	/**
	 * Clears the text and starts it with c.
	 */
	public final void begin(char c) {
		clear();
		append(c);
	}

	@Override
	public int compare(Const rhs, CollateInfo info) {
		// Without collation info this is a case-insensitive collator comparison; with it,
		// compareTo also tries rhs as a wildcard pattern. rhs must be a TextBuffer or the cast
		// throws ClassCastException.
		if (info == null) {
			return compareTo((TextBuffer) rhs);
		}
		return compareTo(info.context, (TextBuffer) rhs, true);
	}

	public int compareTo(TextBuffer mutable) {
		// Always case-insensitive through the default collator, since true is passed.
		return LocaleIdUtil.createDefaultCellFormat().compareStrings(this.chars, this.length, mutable.chars, mutable.length, true);
	}

	/**
	 * Falls back to a default collator when no context is given.
	 */
	private static RuleBasedCollator collatorOf(EngineContext ctx) {
		return ctx != null ? ctx.getSettings() : LocaleIdUtil.createDefaultCellFormat();
	}

	/**
	 * Text made only of characters below U+0100 on both sides is compared with
	 * String.compareToIgnoreCase; anything wider goes to the collator.
	 */
	public int compareIgnoreCase(EngineContext ctx, TextBuffer mutable) {
		if (hasWideChar() || mutable.hasWideChar()) {
			RuleBasedCollator collator = collatorOf(ctx);
			return collator.compareStrings(this.chars, this.length, mutable.chars, mutable.length, true);
		}
		String lhs = this.toString();
		String rhs = mutable.toString();
		return lhs.compareToIgnoreCase(rhs);
	}

	/**
	 * Both sides are lowercased and either may be the pattern. A match in either direction returns
	 * 0; otherwise the collator orders the original characters.
	 */
	public int compareWildcard(EngineContext ctx, TextBuffer mutable) {
		String lhs = this.toString().toLowerCase();
		String rhs = mutable.toString().toLowerCase();
		if ((rhs.indexOf('*') != -1 || rhs.indexOf('?') != -1) && AbstractValue.strMatch(rhs, lhs)) {
			return 0;
		}
		if ((lhs.indexOf('*') != -1 || lhs.indexOf('?') != -1) && AbstractValue.strMatch(lhs, rhs)) {
			return 0;
		}
		final RuleBasedCollator collator = collatorOf(ctx);
		return collator.compareStrings(this.chars, this.length, mutable.chars, mutable.length, true);
	}

	/**
	 * Returns the first code-unit difference; when one range is a prefix of the other, the length
	 * difference decides. Example: "ab" against "abc" returns -1.
	 */
	public int compareRange(int start1, int length1, TextBuffer that, int start2, final int length2) {
		for (int n = Math.min(length1, length2); n > 0; --n) {
			final int rc = this.chars[start1++] - that.chars[start2++];
			if (rc != 0) {
				return rc;
			}
		}
		return length1 - length2;
	}

	public int compareTo(TextBuffer mutable, boolean insensitive) {
		return LocaleIdUtil.createDefaultCellFormat().compareStrings(this.chars, this.length, mutable.chars, mutable.length, insensitive);
	}

	public int compare(EngineContext ctx, TextBuffer rhs, boolean insensitive) {
		return compareTo(ctx, rhs, insensitive);
	}

	/**
	 * Only rhs is tried as a pattern, and only after lowercasing when insensitive is set.
	 */
	public int compareTo(EngineContext ctx, TextBuffer rhs, boolean insensitive) {
		final String lhs = insensitive ? this.toString().toLowerCase() : this.toString();
		final String rhs2 = insensitive ? rhs.toString().toLowerCase() : rhs.toString();
		if ((rhs2.indexOf('*') != -1 || rhs2.indexOf('?') != -1) && AbstractValue.strMatch(rhs2, lhs)) {
			return 0;
		}
		final RuleBasedCollator collator = collatorOf(ctx);
		if (insensitive) {
			// case lives in the tertiary weights, so the primary and secondary levels alone ignore it
			final int primary = collator.compareWithStrength(0, this.chars, this.length, rhs.chars, rhs.length, false);
			return primary != 0 ? primary : collator.compareWithStrength(1, this.chars, this.length, rhs.chars, rhs.length, false);
		}
		return collator.compareStrings(this.chars, this.length, rhs.chars, rhs.length, insensitive);
	}

	public int compareTo(EngineContext ctx, ConstText text, boolean insensitive) {
		final RuleBasedCollator collator = collatorOf(ctx);
		return collator.compareStrings(this.chars, this.length, text.chars, text.chars.length, insensitive);
	}

	public int compareFrom(int start, EngineContext ctx, TextBuffer mutable, boolean insensitive) {
		final RuleBasedCollator collator = collatorOf(ctx);
		return collator.compareWithStrength(start, this.chars, this.length, mutable.chars, mutable.length, insensitive);
	}

	public void replaceDigits(int start, char base) {
		int diff = base - '0';
		for (; start < this.length; ++start) {
			char c = this.chars[start];
			if (c <= '9' && c >= '0') {
				this.chars[start] = (char) (c + diff);
			}
		}
	}

	@Override
	public void copy(Const rhs, CopyInfo info) {
		final TextBuffer mutable = (TextBuffer) rhs;
		this.chars = DeepCopy.copy(mutable.chars);
		this.length = mutable.length;
		super.copy(rhs, info);
	}

	/**
	 * setLength may replace the array without keeping its content. That is harmless here because
	 * all len characters are copied in right after.
	 */
	public void assign(TextBuffer mutable) {
		int len = mutable.length;
		setLength(len);
		if (len != 0) {
			arraycopy(mutable.chars, 0, this.chars, 0, len);
		}
	}

	public void assignText(String value) {
		assign(value);
	}

	public void assign(String value) {
		setString(value);
	}

	public void set(TextBuffer mutable) {
		assign(mutable);
	}

	public void copyFrom(TextBuffer mutable) {
		assign(mutable);
	}

	/**
	 * Inserts first and deletes from the source afterwards, because delete shifts the source's
	 * later characters over the range being moved.
	 */
	public void moveTo(TextBuffer mutable, int start, int nInsertAt, int length) {
		insertChars(mutable.chars, start, nInsertAt, length);
		mutable.delete(start, length);
	}

	/**
	 * When the range reaches the end, nothing moves and only length drops; bounds are not checked.
	 */
	public void delete(int start, int length) {
		if (this.length > start + length) {
			arraycopy(this.chars, start + length, this.chars, start, this.length - start - length);
		}
		this.length -= length;
	}

	/**
	 * Expects a non-empty buffer.
	 */
	public void deleteLast() {
		this.length--;
	}

	public boolean equalsContent(TextBuffer mutable) {
		if (mutable == null || this.length != mutable.length) {
			return false;
		}
		for (int i = 0; i < this.length; i++) {
			if (this.chars[i] != mutable.chars[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final Object other) {
		if (other == null) {
			return false;
		}
		// When this is a plain TextBuffer and other is a subclass, the subclass's equals decides,
		// so its rule applies whichever side the call starts from. Otherwise any TextBuffer with
		// the same characters is equal.
		if (other.getClass() != TextBuffer.class && getClass() == TextBuffer.class) {
			return other.equals(this);
		}
		return other instanceof TextBuffer && equalsContent((TextBuffer) other);
	}

	/**
	 * Compares character for character without collation; a null string throws.
	 */
	public boolean equalsString(String string) {
		if (this.length != string.length()) {
			return false;
		}
		for (int i = 0; i < this.length; i++) {
			if (this.chars[i] != string.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public boolean contentEquals(String string) {
		return equalsString(string);
	}

	/**
	 * Whether the characters equal those of the other buffer, as equalsContent tells.
	 */
	public boolean contentEquals(TextBuffer other) {
		return equalsContent(other);
	}

	/**
	 * Compares the characters with those of the other buffer, as compareTo does.
	 */
	public int compareChars(TextBuffer other) {
		return compareTo(other);
	}

	public boolean equalsText(String string) {
		return equalsString(string);
	}

	/**
	 * Folds each character with Character.toUpperCase, one code unit at a time and without a
	 * locale.
	 */
	public boolean equalsIgnoreCase(TextBuffer mutable) {
		if (this.length != mutable.length) {
			return false;
		}
		for (int i = 0; i < this.length; i++) {
			if (Character.toUpperCase(this.chars[i]) != Character.toUpperCase(mutable.chars[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether mutable holds the same code, without regard to case.
	 */
	public boolean equalsCode(TextBuffer mutable) {
		return equalsIgnoreCase(mutable);
	}

	/**
	 * Whether the text equals that of mutable without regard to case.
	 */
	public boolean matches(TextBuffer mutable) {
		return equalsIgnoreCase(mutable);
	}

	/**
	 * Restarts one position later after each mismatch. An empty needle matches at start while
	 * start is within length. Example: searching "banana" for "na" from 0 returns 2.
	 */
	public int indexOf(int start, TextBuffer mutable) {
		int lengthOrSubstring = mutable.getLength();
		while (start + lengthOrSubstring <= getLength()) {
			int n = 0;
			while (n != lengthOrSubstring) {
				if (this.chars[start + n] != mutable.chars[n]) {
					++start;
					break;
				}
				++n;
			}
			if (n == lengthOrSubstring) {
				return start;
			}
		}
		return -1;
	}

	/**
	 * The position of the first character c, or -1.
	 */
	public int indexOf(int c) {
		return indexOfChar(0, (char) c);
	}

	public int indexOfChar(int start, char c) {
		for (; start < this.length; ++start) {
			if (this.chars[start] == c) {
				return start;
			}
		}
		return -1;
	}

	/**
	 * Whether the text holds the character.
	 */
	public boolean contains(char c) {
		return indexOfChar(0, c) >= 0;
	}

	/**
	 * The c <= '\r' test quickly rules out most characters before the two exact tests.
	 */
	public int indexOfLineEnd(int start) {
		for (; start < this.length; ++start) {
			char c = this.chars[start];
			if (c <= '\r' && (c == '\r' || c == '\n')) {
				return start;
			}
		}
		return -1;
	}

	/**
	 * Searching again from i is needed because delete pulls the next character into position i.
	 */
	public void removeLineEnds() {
		int i = 0;
		while ((i = indexOfLineEnd(i)) != -1) {
			delete(i, 1);
		}
	}

	// '?' and '*' are wildcards, '~' escapes the following wildcard
	public int matchWildcard(TextBuffer pattern, TextBuffer string, int pattern_start, int string_offset, EngineContext context, boolean applies2013) {
		// Returns 0 when string matches pattern from the given positions; otherwise -1 or 1 from
		// the first differing characters, compared through charWithFlags. An empty pattern matches
		// only an empty string, and a non-empty pattern against an empty string gives 1. Example:
		// "a*c" with "abc": 'a' matches, '*' looks for 'c', skips 'b' and recurses at 'c', which
		// ends both and returns 0.
		boolean matchesAnything = true;
		final UnicodeBlocks res = context.getResources();
		final int pattern_length = pattern.length;
		final int string_length = string.length;
		if (pattern_length == 0) {
			return (string_length != 0) ? -1 : 0;
		}
		if (string_length == 0) {
			return 1;
		}
		final int clearBitMask = UnicodeBlocks.computeFlags(true, false);
		do {
			final int pc = res.charWithFlags(pattern.chars[pattern_start]) & clearBitMask;
			final int tc = res.charWithFlags(string.chars[string_offset]) & clearBitMask;
			final char pcc = (char) pc;
			// A '~' before '?' or '*' clears matchesAnything, so the next wildcard is compared as
			// a literal; a literal match sets it again.
			if (pcc == '~' && pattern_start < pattern_length - 1 && (pattern.chars[pattern_start + 1] == '?' || pattern.chars[pattern_start + 1] == '*')) {
				++pattern_start;
				matchesAnything = false;
			}
			else if (pcc == '~' && pattern_start < pattern_length - 1 && pattern.chars[pattern_start + 1] != '?' && pattern.chars[pattern_start + 1] != '*' && pattern.chars[pattern_start + 1] != '~') {
				++pattern_start;
			}
			else if (pcc == '?' && matchesAnything) {
				++pattern_start;
				++string_offset;
			}
			else if (pcc == '*' && matchesAnything) {
				while (pattern_start < pattern_length - 1 && pattern.chars[pattern_start + 1] == '?') {
					++pattern_start;
					++string_offset;
				}
				if (pattern_start == pattern_length - 1) {
					return 0;
				}
				final int wcNext = res.charWithFlags(pattern.chars[pattern_start + 1]) & clearBitMask;
				while (string_offset < string_length) {
					if ((wcNext == (res.charWithFlags(string.chars[string_offset]) & clearBitMask)) || pattern.chars[pattern_start + 1] == '~') {
						if (matchWildcard(pattern, string, pattern_start + 1, string_offset, context, applies2013) == 0) {
							return 0;
						}
					}
					++string_offset;
				}
				return 1;
			}
			else if (pc != tc) {
				return (pc <= tc) ? -1 : 1;
			}
			else {
				// "~~" matches one literal '~': the first '~' was compared against the text and
				// the second is skipped here.
				if (pcc == '~' && pattern_start < pattern_length - 1 && pattern.chars[pattern_start + 1] == '~') {
					++pattern_start;
				}
				++pattern_start;
				++string_offset;
				matchesAnything = true;
			}
			// Once the pattern is used up, a full match needs the text used up too, unless
			// applies2013 accepts leftover text.
			if (pattern_start == pattern_length) {
				return (string_offset == string_length || applies2013) ? 0 : -1;
			}
		} while (string_offset != string_length);
		// Here the text ran out first; it still matches only if the single pattern character left
		// is a '*' not escaped by '~'.
		return (pattern_start != pattern_length - 1 || (char) (res.charWithFlags(pattern.chars[pattern_start]) & clearBitMask) != '*' || !matchesAnything) ? 1 : 0;
	}

	// returns the start of the first match or -1; str_param[0] receives the matched length
	public int matchPattern(UnicodeBlocks r, int str_offset2, TextBuffer pattern, int pattern_inner, boolean invarint, boolean uppercase, int[] str_param) {
		// Scans this text from str_offset2, restarting the pattern at pattern_inner one position
		// later after each mismatch, so it finds the leftmost match. Example: text "xab" with
		// pattern "ab" fails at 0, matches at 1 and returns 1 with str_param[0] = 2. str_param[0]
		// has meaning only when the result is 0 or more.
		final int clearBitMask = CharTable.computeFlags(invarint, uppercase);
		int right = str_offset2;
		final int len_input = getLength();
		int str_offset = pattern_inner;
		final int len_str = pattern.getLength();
		int ret_ok = -1;
		do {
			if (str_offset >= len_str) {
				ret_ok = str_offset2;
				break;
			}
			if (r.normalizeChar(pattern.chars[str_offset]) == '?') {
				if (right < len_input) {
					++right;
					++str_offset;
					continue;
				}
			}
			else if (r.normalizeChar(pattern.chars[str_offset]) == '*') {
				if (str_offset >= len_str - 1) {
					ret_ok = str_offset2;
					break;
				}
				// The part of the pattern after '*' is searched from right. On success the match
				// extends to the end of that inner match; otherwise the whole pattern restarts one
				// position on.
				final int inner = matchPattern(r, right, pattern, str_offset + 1, invarint, uppercase, str_param);
				if (inner >= 0) {
					ret_ok = str_offset2;
					if (str_param != null) {
						right = inner + str_param[0];
					}
					break;
				}
				if (right < len_input) {
					right = ++str_offset2;
					str_offset = pattern_inner;
					continue;
				}
			}
			else {
				// '~' makes the next pattern character literal; a '~' at the very end stops the
				// search without a match.
				if (r.normalizeChar(pattern.chars[str_offset]) == '~') {
					if (str_offset >= len_str - 1) {
						break;
					}
					++str_offset;
				}
				if (right < len_input) {
					if ((r.charWithFlags(pattern.chars[str_offset]) & clearBitMask) != (r.charWithFlags(this.chars[right]) & clearBitMask)) {
						right = ++str_offset2;
						str_offset = pattern_inner;
						continue;
					}
					++right;
					++str_offset;
					continue;
				}
			}
			break;
		} while (true);
		if (str_param != null) {
			str_param[0] = right - ret_ok;
		}
		return ret_ok;
	}

	/**
	 * Unlike charAt, indexes the array without checking against length.
	 */
	public final char charAt2(final int index) {
		return this.chars[index];
	}

	public char[] toCharArray() {
		char[] res = new char[this.length];
		arraycopy(this.chars, 0, res, 0, this.length);
		return res;
	}

	public char lastChar() {
		return (this.length <= 0) ? '\0' : this.chars[this.length - 1];
	}

	public final int getLength() {
		return this.length;
	}

	/**
	 * Makes room for as many more characters as chars holds, ahead of appending them.
	 */
	public final void setCharArray(final char[] chars) {
		ensureCapacity(chars.length);
	}

	/**
	 * Grows with slack: when required exceeds capacity it takes the larger of required and length
	 * + length/2 + 256. ensureCapacity2 treats that as room beyond length. Example: length 100
	 * needing 200 more picks 406 over 300.
	 */
	public final void ensureCapacity(final int size) {
		final int required = this.length + size;
		if (required > this.chars.length) {
			final int optimum = this.length + this.length / 2 + 256;
			ensureCapacity2((required <= optimum) ? optimum : required);
		}
	}

	/**
	 * Allocates exactly length + size when short, with no slack, so a series of small appends
	 * through this method copies the array each time.
	 */
	public final void ensureCapacity2(final int size) {
		if (size + this.length > this.chars.length) {
			final char[] newchars = new char[size + this.length];
			if (this.length > 0) {
				arraycopy(this.chars, 0, newchars, 0, this.length);
			}
			this.chars = newchars;
		}
	}

	// table driven CRC over the high and low byte of each char, length in the upper bits
	@Override
	public int hashCode() {
		int hash = 0;
		for (int i = 0; i < this.length; ++i) {
			int c = this.chars[i];
			for (int cc = c >> 8 & 0xff, j = 0; j < 2; ++j) {
				final int tmp = hash >> 4 & 0xfff ^ TextBuffer.hashTable[hash & 0xf] ^ TextBuffer.hashTable[cc & 0xf];
				hash = (tmp >> 4 & 0xfff ^ TextBuffer.hashTable[tmp & 0xf] ^ TextBuffer.hashTable[cc >> 4 & 0xf]);
				cc = (c & 0xff);
			}
		}
		// Equal content, as equalsContent defines it, gives equal hashes. The table mixing keeps
		// the low part below 65536, under the length bits.
		return hash | this.length << 16;
	}

	/**
	 * Resets length before appending, so the bytes replace the text, each widened to 0 to 255.
	 */
	public final void setBytes(byte[] pBytes, int nIndex, int nCount) {
		this.length = 0;
		append(pBytes, nIndex, nCount);
	}

	public final void setChar(char c) {
		setLength(1);
		this.chars[0] = c;
	}

	public final void setChars(char[] pChars, int nIndex, int nCount) {
		setLength(nCount);
		if (nCount != 0) {
			arraycopy(pChars, nIndex, this.chars, 0, nCount);
		}
	}

	public final void setMutable(TextBuffer pString) {
		setChars(pString.chars, 0, pString.length);
	}

	public final void setBytes(ConstText cs) {
		setChars(cs.chars, 0, cs.chars.length);
	}

	public final TextBuffer setString(String s) {
		int n = (s == null) ? 0 : s.length();
		setLength(n);
		if (n != 0) {
			s.getChars(0, n, this.chars, 0);
		}
		return this;
	}

	public final void setText(String s) {
		setString(s);
	}

	/**
	 * Shifts the tail right by nCount and fills the gap with c; an nPos equal to length appends.
	 */
	public final void insertRepeat(char c, int nPos, int nCount) {
		ensureCapacity2(nCount);
		if (nPos < this.length) {
			arraycopy(this.chars, nPos, this.chars, nPos + nCount, this.length - nPos);
		}
		while (nCount-- > 0) {
			this.chars[nPos++] = c;
			++this.length;
		}
	}

	/**
	 * Appends the character of symbol count times.
	 */
	public final void appendRepeated(CellWriter symbol, int count) {
		// Inserting at length shifts nothing, so this is an append.
		insertRepeated(symbol.ch, this.length, count);
	}

	public final void insertRepeated(char c, int nPos, int nCount) {
		insertRepeat(c, nPos, nCount);
	}

	/**
	 * An index equal to length appends; one ensureRoom step is enough because only one slot is
	 * needed.
	 */
	public final void insertChar(char c, int index) {
		ensureRoom();
		if (index < this.length) {
			arraycopy(this.chars, index, this.chars, index + 1, this.length - index);
		}
		this.chars[index] = c;
		++this.length;
	}

	public final void insert(int index, char c) {
		insertChar(c, index);
	}

	public final void insertString(String str, int index) {
		final int n = str.length();
		ensureCapacity2(n);
		if (index < this.length) {
			arraycopy(this.chars, index, this.chars, index + n, this.length - index);
		}
		str.getChars(0, n, this.chars, index);
		this.length += n;
	}

	public final void insert(String str, int index) {
		insertString(str, index);
	}

	/**
	 * Copies nCount characters of chars, beginning at start, into this buffer at nPos.
	 */
	public final void insertChars(char[] chars, int start, int nPos, int nCount) {
		ensureCapacity2(nCount);
		if (nPos < this.length) {
			arraycopy(this.chars, nPos, this.chars, nPos + nCount, this.length - nPos);
		}
		arraycopy(chars, start, this.chars, nPos, nCount);
		this.length += nCount;
	}

	@Override
	public boolean isEmpty() {
		return length() == 0;
	}

	public final void truncate(int nLength) {
		if (nLength < this.length) {
			this.length = nLength;
		}
	}

	@Override
	public final int length() {
		return getLength();
	}

	/**
	 * Growing replaces the array without copying, so the old text is lost; shrinking only lowers
	 * length. The callers here that grow overwrite every character right after.
	 */
	public final void setLength(final int nLength) {
		this.length = nLength;
		if (nLength > this.chars.length) {
			this.chars = new char[nLength];
		}
	}

	/**
	 * Clamps the range to the text, then moves it to the front. Example: with length 5,
	 * keepRange(3, 10) keeps the two characters at 3 and 4.
	 */
	public final void keepRange(int nPos, int nCount) {
		if (nPos > this.length) {
			nPos = this.length;
		}
		if (nPos + nCount > this.length) {
			nCount = this.length - nPos;
		}
		if (nCount > 0) {
			arraycopy(this.chars, nPos, this.chars, 0, nCount);
		}
		this.length = nCount;
	}

	/**
	 * A character is uppercased when the one before it, after conversion, is not a letter, and
	 * lowercased otherwise, so "hello world-x" becomes "Hello World-X" and "3rd" becomes "3Rd".
	 */
	public final void toTitleCase() {
		boolean b = false;
		for (int i = 0; i < this.length; ++i) {
			if (b) {
				this.chars[i] = Character.toLowerCase(this.chars[i]);
			}
			else {
				this.chars[i] = Character.toUpperCase(this.chars[i]);
			}
			b = Character.isLetter(this.chars[i]);
		}
	}

	public final void appendRepeat(char ch, int nCount) {
		ensureCapacity2(nCount);
		while (nCount-- > 0) {
			this.chars[this.length++] = ch;
		}
	}

	public final void insertRepeat2(char ch, int nInsertAt, int nCount) {
		ensureCapacity2(nCount);
		if (nInsertAt < this.length) {
			arraycopy(this.chars, nInsertAt, this.chars, nInsertAt + nCount, this.length - nInsertAt);
		}
		this.length += nCount;
		while (nCount-- > 0) {
			this.chars[nInsertAt++] = ch;
		}
	}

	public final void appendRepeat(CellWriter token, int nCount) {
		ensureCapacity2(nCount);
		while (nCount-- > 0) {
			this.chars[this.length++] = token.ch;
		}
	}

	/**
	 * Replaces dstCharCount characters at nStart with srcCharCount characters from buffer,
	 * shifting the tail by the difference. When the text shrinks, ensureCapacity2 sees a negative
	 * size and allocates nothing. Example: "abcdef" with "XYZ" over the two characters at 2
	 * becomes "abXYZef".
	 */
	public final void replaceRange(char[] buffer, int offset, int srcCharCount, int nStart, final int dstCharCount) {
		final int countdiff = srcCharCount - dstCharCount;
		if (countdiff != 0) {
			ensureCapacity2(countdiff);
			arraycopy(this.chars, nStart + dstCharCount, this.chars, nStart + srcCharCount, this.length - (nStart + dstCharCount));
			this.length += countdiff;
		}
		arraycopy(buffer, offset, this.chars, nStart, srcCharCount);
	}

	public final void replace(char[] buffer, int offset, int srcCharCount, int nStart, final int dstCharCount) {
		replaceRange(buffer, offset, srcCharCount, nStart, dstCharCount);
	}

	/**
	 * Replaces the range nStart, nCount of this text, clamped to length, with all of mutable's
	 * characters.
	 */
	public final void copyRangeTo(int nStart, int nCount, final TextBuffer mutable) {
		if (nStart > this.length) {
			nStart = this.length;
		}
		if (nStart + nCount > this.length) {
			nCount = this.length - nStart;
		}
		replaceRange(mutable.chars, 0, mutable.getLength(), nStart, nCount);
	}

	/**
	 * Swaps from both ends toward the middle; a length of 0 or 1 changes nothing.
	 */
	public final void reverse(int index, int length) {
		for (int end = index + length; --end > index; ++index) {
			char c = this.chars[index];
			this.chars[index] = this.chars[end];
			this.chars[end] = c;
		}
	}

	/**
	 * Moves the last k characters to the front; when k is at least length, nothing changes.
	 */
	public final void keepLast(int k) {
		if (k < this.length) {
			arraycopy(this.chars, this.length - k, this.chars, 0, k);
			this.length = k;
		}
	}

	@Override
	public void shrink() {
		// Cuts capacity to length, so the next append allocates again.
		if (this.length != this.chars.length) {
			char[] r = new char[this.length];
			System.arraycopy(this.chars, 0, r, 0, this.length);
			this.chars = r;
		}
	}

	// occurrence 0 replaces every match, n > 0 only the n-th one
	public final int replaceAll(TextBuffer key, TextBuffer replacement, int occurrence) {
		int count = 0;
		int pos = 0;
		// After a replacement, pos skips past the inserted text, so a replacement containing key
		// is not searched again. Example: "banana" with key "a" and occurrence 2: the match at 1
		// only counts down, the one at 3 is replaced, and the loop stops, returning 1.
		while ((pos = indexOf(pos, key)) >= 0) {
			if (occurrence > 1) {
				--occurrence;
				pos += key.getLength();
			}
			else {
				copyRangeTo(pos, key.getLength(), replacement);
				++count;
				if (occurrence != 0) {
					break;
				}
				pos += replacement.getLength();
			}
		}
		return count;
	}

	public final TextBuffer substringFrom(int start) {
		return substring(start, length());
	}

	/**
	 * An invalid or empty range yields an empty buffer, not an exception, unlike subSequence.
	 */
	public final TextBuffer substring(int start, int end) {
		final TextBuffer sb = new TextBuffer();
		if (start >= 0 && end <= length() && start < end) {
			sb.setChars(this.chars, start, end - start);
		}
		return sb;
	}

	public final TextBuffer slice(int start, int end) {
		return substring(start, end);
	}

	public char[] toCharArray2() {
		char[] res = new char[this.length];
		System.arraycopy(this.chars, 0, res, 0, this.length);
		return res;
	}

	public final void toLowerCase2() {
		for (int i = 0; i < this.length; ++i) {
			this.chars[i] = Character.toLowerCase(this.chars[i]);
		}
	}

	@Override
	public String toString() {
		return new String(this.chars, 0, this.length);
	}

	public final void toUpperCase() {
		for (int i = 0; i < this.length; ++i) {
			this.chars[i] = Character.toUpperCase(this.chars[i]);
		}
	}

	/**
	 * Compacts in place: each run of ' ' or U+3000 keeps its first character, and leading and
	 * trailing runs are dropped. Example: "  a   b  " becomes "a b".
	 */
	public final void collapseSpaces() {
		int headcount = 0;
		boolean bprevspace = true;
		for (int tail = 0; tail < this.length; ++tail) {
			this.chars[headcount] = this.chars[tail];
			if (this.chars[headcount] == ' ' || this.chars[headcount] == '\u3000') {
				if (!bprevspace) {
					++headcount;
					bprevspace = true;
				}
			}
			else {
				++headcount;
				bprevspace = false;
			}
		}
		if (bprevspace && headcount > 0) {
			--headcount;
		}
		this.length = headcount;
	}

	public TextBuffer truncateTo(int k) {
		if (this.length > k) {
			this.length = k;
		}
		return this;
	}

	/**
	 * lastChar gives '\0' on empty text, and '\0' is not whitespace, so the loop stops there.
	 */
	public final TextBuffer trimWhitespace() {
		while (Character.isWhitespace(lastChar())) {
			deleteLast();
		}
		return this;
	}

	/**
	 * Drops the whitespace at both ends.
	 */
	public final TextBuffer trim() {
		// The trailing side goes first; then one delete removes all the leading whitespace
		// counted.
		trimWhitespace();
		int n = 0;
		while (n < this.length && Character.isWhitespace(this.chars[n])) {
			n++;
		}
		if (n > 0) {
			delete(0, n);
		}
		return this;
	}

	/**
	 * True when any live character is U+0100 or above.
	 */
	public final boolean hasWideChar() {
		for (int i = 0; i < this.length; ++i) {
			if ((this.chars[i] & 0xFF00) != 0x0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the absolute value of the remainder and uppercase letters 'A' to 'F'.
	 */
	private static char hexDigit(final int b) {
		int hd = b % 16;
		if (hd < 0) {
			hd = -hd;
		}
		return (hd < 10) ? ((char) ('0' + hd)) : ((char) ('A' + (hd - 10)));
	}

	/**
	 * Each character that r.normalizeChar maps to an apostrophe is written twice, as the character
	 * from text and not as a plain apostrophe.
	 */
	public final void appendQuoted(CharTable r, String text, boolean escape) {
		int len_a = text.length();
		for (int i = 0; i < len_a; ++i) {
			final char ch = text.charAt(i);
			append(ch);
			if (r.normalizeChar(ch) == '\'') {
				append(ch);
			}
		}
	}

	public final void appendQuoted(CharTable r, TextBuffer text, boolean escape) {
		int len_a = text.length;
		for (int i = 0; i < len_a; ++i) {
			final char ch = text.charAt(i);
			append(ch);
			if (r.normalizeChar(ch) == '\'') {
				append(ch);
			}
		}
	}

	public final void appendEscaped(CharTable r, TextBuffer text, boolean escape) {
		appendQuoted(r, text, escape);
	}

	public final void appendEscaped(CharTable r, String text, boolean escape) {
		appendQuoted(r, text, escape);
	}

	// uses the char array as a bit set of 16 bits per char
	public void resetBits(final int nLen) {
		// Clears (nLen + 15) / 16 chars and sets length to 0, so the bits never count as text and
		// any later append writes over them. Example: nLen 17 clears two chars.
		int nCount = (nLen + 15) / 16;
		length = 0;
		ensureCapacity2(nCount);
		for (int i = 0; i < nCount; ++i) {
			chars[i] = 0;
		}
	}

	/**
	 * Bit nPos lives in char nPos / 16 at bit nPos % 16, e.g. 18 is bit 2 of chars[1]. nPos is not
	 * checked against the size given to resetBits.
	 */
	public void setBit(int nPos, boolean bSet) {
		if (bSet) {
			chars[nPos / 16] |= 1 << (nPos % 16);
		} else {
			chars[nPos / 16] &= ~(1 << (nPos % 16));
		}
	}

	public void setFlag(int nPos, boolean bSet) {
		setBit(nPos, bSet);
	}

	public boolean getBit(int nPos) {
		return (chars[nPos / 16] & (1 << (nPos % 16))) != 0;
	}

	public boolean hasFlag(int nPos) {
		return getBit(nPos);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// Unlike substring, throws on a bad range, and returns a new buffer holding a copy of the
		// characters.
		if (start < 0 || end > length() || start > end)
			throw new IndexOutOfBoundsException();
		return new TextBuffer(chars, start, end - start);
	}
}
