package com.selnotia.util;

/**
 * A read cursor over a run of characters, used by the parsers. chars[start, length) holds the
 * text and position is the next character to read; codes holds the same characters mapped through
 * the context's character table (letters folded to their simple form). The read methods leave the
 * last whole number in intValue and the last decimal number in parsedNumber; valid tells whether
 * the last number read succeeded.
 */
public class CharBuffer
{
	/** Link in the context's free lists. */
	public CharBuffer next;
	/** Set when the text came from setString, so that the buffer goes back to the string list. */
	public boolean isString;
	public char[] chars;
	public short[] codes;
	public int start;
	public int length;
	public int position;
	public int intValue;
	/** The length of the run that matchRun moved past. */
	public int lastValue;
	public double parsedNumber;
	/** The text of the last token matched by matchToken or hasDigits. */
	public final TextBuffer token = new TextBuffer();
	public final CharTable table;
	private final EngineContext context;
	private boolean valid;

	public CharBuffer(EngineContext context)
	{
		this.context = context;
		this.table = context != null ? context.getResources() : null;
	}

	public CharBuffer(EngineContext context, TextBuffer text)
	{
		this(context);
		setText(text);
	}

	/**
	 * Sets the text to value and marks the buffer as a string buffer.
	 */
	public void setString(String value)
	{
		setChars(value.toCharArray(), 0, value.length());
		this.isString = true;
	}

	public void setText(String value)
	{
		setChars(value.toCharArray(), 0, value.length());
	}

	public void set(String value)
	{
		setText(value);
	}

	public void assign(String value)
	{
		setText(value);
	}

	public void setText(TextBuffer value)
	{
		char[] copy = new char[value.length];
		System.arraycopy(value.chars, 0, copy, 0, value.length);
		setChars(copy, 0, copy.length);
	}

	public void setInput(TextBuffer value)
	{
		setText(value);
	}

	/**
	 * Sets the text to value and gives back this buffer.
	 */
	public CharBuffer load(TextBuffer value)
	{
		setText(value);
		return this;
	}

	/**
	 * Reads data[offset, offset + count) in place; the array is not copied.
	 */
	public void setChars(char[] data, int offset, int count)
	{
		this.chars = data;
		this.start = offset;
		this.position = offset;
		this.length = offset + count;
		this.isString = false;
		this.valid = false;
		this.codes = data == null ? null : mapCodes(data);
	}

	public void reset(char[] data, int offset, int count)
	{
		setChars(data, offset, count);
	}

	public void setFrom(CharBuffer value)
	{
		this.chars = value.chars;
		this.codes = value.codes;
		this.start = value.start;
		this.length = value.length;
		this.position = value.position;
		this.intValue = value.intValue;
		this.parsedNumber = value.parsedNumber;
		this.valid = value.valid;
	}

	public void copyFrom(CharBuffer value)
	{
		setFrom(value);
	}

	public void clear()
	{
		this.start = this.length = this.position = 0;
		this.valid = false;
	}

	private short[] mapCodes(char[] data)
	{
		if (this.table != null)
			return this.table.mapChars(data);
		short[] result = new short[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (short) Character.toUpperCase(data[i]);
		return result;
	}

	/**
	 * Adds the characters of text, with their codes, after the end of the text.
	 */
	public void appendRaw(ConstText text)
	{
		int count = text.chars.length;
		char[] grownChars = new char[this.length + count];
		short[] grownCodes = new short[this.length + count];
		if (this.chars != null)
		{
			System.arraycopy(this.chars, 0, grownChars, 0, this.length);
			System.arraycopy(this.codes, 0, grownCodes, 0, this.length);
		}
		System.arraycopy(text.chars, 0, grownChars, this.length, count);
		System.arraycopy(text.codes, 0, grownCodes, this.length, count);
		this.chars = grownChars;
		this.codes = grownCodes;
		this.length += count;
	}

	/** The number of characters of the text. */
	public int length()
	{
		return this.length - this.start;
	}

	public int remaining()
	{
		return this.length - this.position;
	}

	public boolean atEnd()
	{
		return this.position >= this.length;
	}

	public boolean isAtEnd()
	{
		return atEnd();
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void rewind()
	{
		this.position = this.start;
	}

	/** Moves the position to the end of the text. */
	public void finish()
	{
		this.position = this.length;
	}

	public void advance()
	{
		this.position++;
	}

	public void advance(int count)
	{
		this.position += count;
	}

	public void skip()
	{
		this.position++;
	}

	public void skip(int count)
	{
		this.position += count;
	}

	public void back()
	{
		this.position--;
	}

	// ---- reading characters; 0 stands for the end of the text

	private char charAtIndex(int index)
	{
		return index >= this.start && index < this.length ? this.chars[index] : 0;
	}

	private short codeAtIndex(int index)
	{
		return index >= this.start && index < this.length ? this.codes[index] : 0;
	}

	/** The character at the position. */
	public char peek()
	{
		return charAtIndex(this.position);
	}

	/** The character offset characters after the position. */
	public char peek(int offset)
	{
		return charAtIndex(this.position + offset);
	}

	public char peekAt(int offset)
	{
		return charAtIndex(this.position + offset);
	}

	public char current()
	{
		return charAtIndex(this.position);
	}

	public char relativeChar(int offset)
	{
		return charAtIndex(this.position + offset);
	}

	public char takeChar(int offset)
	{
		return charAtIndex(this.position + offset);
	}

	public char firstChar()
	{
		return charAtIndex(this.start);
	}

	/** The code of the character at the position. */
	public short peekChar()
	{
		return codeAtIndex(this.position);
	}

	/** The code of the character offset characters after the position. */
	public short charAt(int offset)
	{
		return codeAtIndex(this.position + offset);
	}

	public short codeAt(int offset)
	{
		return codeAtIndex(this.position + offset);
	}

	/** Returns the character at the position and moves past it. */
	public char next()
	{
		char c = charAtIndex(this.position);
		if (this.position < this.length)
			this.position++;
		return c;
	}

	public char nextChar()
	{
		return next();
	}

	/** Returns the code at the position and moves past it. */
	public short readChar()
	{
		short c = codeAtIndex(this.position);
		if (this.position < this.length)
			this.position++;
		return c;
	}

	/** The code at the position; nothing moves, so a ':' after a sheet name is still there to read. */
	public short readNext()
	{
		return codeAtIndex(this.position);
	}

	/** Returns the next count characters as a string and moves past them. */
	public String readChars(int count)
	{
		String result = substring(this.position, count);
		this.position += count;
		return result;
	}

	public boolean isWhitespaceAt(int offset)
	{
		int index = this.position + offset;
		return index < this.length && Character.isWhitespace(this.chars[index]);
	}

	public boolean isNameCharAt(int offset)
	{
		short c = codeAtIndex(this.position + offset);
		if (c == 0)
			return false;
		if (this.table != null)
			return this.table.isAlphanumeric(c) || c == '_' || c == '.' || c == '\\' || c == '?' || this.table.isIdeographic(c);
		return Character.isLetterOrDigit((char) c) || c == '_' || c == '.' || c == '\\' || c == '?';
	}

	// ---- matching

	/** Moves past the character at the position when its code is code. */
	public boolean matchCode(short code)
	{
		if (this.position < this.length && this.codes[this.position] == code)
		{
			this.position++;
			return true;
		}
		return false;
	}

	public boolean matchCode(CellWriter symbol)
	{
		return matchCode(symbol.code);
	}

	public boolean matchChar(short code)
	{
		return matchCode(code);
	}

	public boolean accept(short code)
	{
		return matchCode(code);
	}

	public boolean consume(short code)
	{
		return matchCode(code);
	}

	/**
	 * Moves past the run of characters with the code of symbol at the position, and keeps its
	 * length in lastValue; false when the character at the position is another.
	 */
	public boolean matchRun(CellWriter symbol)
	{
		int index = this.position;
		while (index < this.length && this.codes[index] == symbol.code)
			index++;
		if (index == this.position)
			return false;
		this.lastValue = index - this.position;
		this.position = index;
		return true;
	}

	/**
	 * The code of the first character after the run of characters like the one at the position;
	 * 0 at the end of the text.
	 */
	public short lookAheadCode()
	{
		int index = this.position;
		short code = codeAtIndex(index);
		while (index < this.length && this.codes[index] == code)
			index++;
		return codeAtIndex(index);
	}

	/** Tells whether the character after the position has code code; nothing moves. */
	public boolean nextIs(short code)
	{
		return codeAtIndex(this.position + 1) == code;
	}

	/** Moves past the character at the position when its code is code, as a leading '=' or apostrophe is. */
	public boolean startsWith(short code)
	{
		return matchCode(code);
	}

	public boolean startsWith(String text)
	{
		if (this.position + text.length() > this.length)
			return false;
		for (int i = 0; i < text.length(); i++)
			if (this.chars[this.position + i] != text.charAt(i))
				return false;
		return true;
	}

	/**
	 * Moves past text when it stands at the position, without regard to case.
	 */
	public boolean matchString(String text)
	{
		int count = text.length();
		if (this.position + count > this.length)
			return false;
		for (int i = 0; i < count; i++)
			if (Character.toUpperCase(this.chars[this.position + i]) != Character.toUpperCase(text.charAt(i)))
				return false;
		this.position += count;
		return true;
	}

	public boolean skip(String text)
	{
		return matchString(text);
	}

	public boolean matchText(ConstText text)
	{
		return matchString(text.toString());
	}

	public void skipSpaces()
	{
		while (this.position < this.length && this.chars[this.position] == ' ')
			this.position++;
	}

	public void skipWhitespace()
	{
		while (this.position < this.length && Character.isWhitespace(this.chars[this.position]))
			this.position++;
	}

	public void skipBlanks()
	{
		skipWhitespace();
	}

	/** Moves past one '.' or space that separates two parts of a name. */
	public void skipDelimiter()
	{
		if (this.position < this.length && (this.chars[this.position] == '.' || this.chars[this.position] == ' '))
			this.position++;
	}

	/** The index of the first character with code code at or after the position, or -1. */
	public int indexOf(short code)
	{
		for (int i = this.position; i < this.length; i++)
			if (this.codes[i] == code)
				return i;
		return -1;
	}

	public int indexOfChar(short code)
	{
		return indexOf(code);
	}

	public boolean sameAs(CharBuffer other)
	{
		if (length() != other.length())
			return false;
		for (int i = 0; i < length(); i++)
			if (this.codes[this.start + i] != other.codes[other.start + i])
				return false;
		return true;
	}

	/** Replaces each character by its code, so that case no longer differs. */
	public void normalize()
	{
		for (int i = this.start; i < this.length; i++)
			this.chars[i] = (char) this.codes[i];
	}

	// ---- numbers

	private boolean isDigitAt(int index)
	{
		return index < this.length && this.chars[index] >= '0' && this.chars[index] <= '9';
	}

	/**
	 * Reads the digits at the position into intValue and parsedNumber.
	 */
	public boolean readNumber()
	{
		int index = this.position;
		long value = 0;
		while (isDigitAt(index))
		{
			value = value * 10 + (this.chars[index] - '0');
			if (value > Integer.MAX_VALUE)
				return this.valid = false;
			index++;
		}
		if (index == this.position)
			return this.valid = false;
		this.position = index;
		this.intValue = (int) value;
		this.parsedNumber = value;
		return this.valid = true;
	}

	public boolean readInt()
	{
		int saved = this.position;
		boolean negative = false;
		if (this.position < this.length && (this.chars[this.position] == '-' || this.chars[this.position] == '+'))
			negative = this.chars[this.position++] == '-';
		if (!readNumber())
		{
			this.position = saved;
			return false;
		}
		if (negative)
		{
			this.intValue = -this.intValue;
			this.parsedNumber = -this.parsedNumber;
		}
		return true;
	}

	public boolean parseInt()
	{
		return readInt();
	}

	public boolean readHex()
	{
		int index = this.position;
		long value = 0;
		while (index < this.length && Character.digit(this.chars[index], 16) >= 0)
		{
			value = value * 16 + Character.digit(this.chars[index], 16);
			if (value > 0xffffffffL)
				return this.valid = false;
			index++;
		}
		if (index == this.position)
			return this.valid = false;
		this.position = index;
		this.intValue = (int) value;
		this.parsedNumber = this.intValue;
		return this.valid = true;
	}

	/** Reads a signed whole number in [min, max]; the position is left as it was on failure. */
	public boolean readInteger(int min, int max)
	{
		int saved = this.position;
		if (readInt() && this.intValue >= min && this.intValue <= max)
			return true;
		this.position = saved;
		return this.valid = false;
	}

	public boolean parseSignedNumber(int min, int max)
	{
		return readInteger(min, max);
	}

	/** Reads an unsigned whole number in [min, max]; the position is left as it was on failure. */
	public boolean parseNumber(int min, int max)
	{
		int saved = this.position;
		if (readNumber() && this.intValue >= min && this.intValue <= max)
			return true;
		this.position = saved;
		return this.valid = false;
	}

	/** Tells whether a whole number stands at the position, and reads it. */
	public boolean isNumeric()
	{
		return readNumber();
	}

	/**
	 * Reads a whole signed number from the rest of the text, which must hold nothing else.
	 */
	public boolean tryParseInt()
	{
		int saved = this.position;
		if (readInt() && atEnd())
			return true;
		this.position = saved;
		return this.valid = false;
	}

	/**
	 * Reads text as a whole signed number; isValid tells whether it was one.
	 */
	public void parse(TextBuffer text)
	{
		setText(text);
		tryParseInt();
	}

	/** Tells whether the last number read succeeded. */
	public boolean isValid()
	{
		return this.valid;
	}

	/**
	 * Reads a decimal number whose decimal separator is separator into parsedNumber.
	 */
	public boolean matchSeparator(CellWriter separator)
	{
		int saved = this.position;
		if (!readNumber())
			return false;
		double value = this.parsedNumber;
		if (this.position < this.length && this.codes[this.position] == separator.code && isDigitAt(this.position + 1))
		{
			this.position++;
			double scale = 1;
			while (isDigitAt(this.position))
			{
				scale /= 10;
				value += (this.chars[this.position++] - '0') * scale;
			}
		}
		else
		{
			this.position = saved;
			return this.valid = false;
		}
		this.parsedNumber = value;
		return true;
	}

	/**
	 * Reads a number written with the group and decimal separators into parsedNumber: blanks
	 * around it, an optional sign, digits that group separators may split, decimals after the
	 * decimal separator, and percent signs after it that each divide it by 100. False, with the
	 * position left where the reading stopped, when no digit stands there.
	 */
	public boolean parse(CellWriter group, CellWriter decimal)
	{
		skipBlanks();
		boolean negative = false;
		if (this.position < this.length && (this.chars[this.position] == '-' || this.chars[this.position] == '+'))
			negative = this.chars[this.position++] == '-';
		double value = 0;
		double scale = 1;
		boolean digits = false;
		boolean decimals = false;
		for (; this.position < this.length; this.position++)
		{
			if (isDigitAt(this.position))
			{
				int digit = this.chars[this.position] - '0';
				if (decimals)
					value += digit * (scale /= 10);
				else
					value = value * 10 + digit;
				digits = true;
			}
			else if (!decimals && this.codes[this.position] == decimal.code)
				decimals = true;
			else if (decimals || this.codes[this.position] != group.code)
				break;
		}
		skipBlanks();
		while (this.position < this.length && this.chars[this.position] == '%')
		{
			value /= 100;
			this.position++;
			skipBlanks();
		}
		this.parsedNumber = negative ? -value : value;
		return this.valid = digits;
	}

	/**
	 * Reads a decimal number with an optional sign and decimals after separator into
	 * parsedNumber; the position is left as it was when no number stands there.
	 */
	public boolean parseDecimal(CellWriter separator)
	{
		int saved = this.position;
		boolean negative = false;
		if (this.position < this.length && (this.chars[this.position] == '-' || this.chars[this.position] == '+'))
			negative = this.chars[this.position++] == '-';
		double value = 0;
		boolean digits = false;
		while (isDigitAt(this.position))
		{
			value = value * 10 + (this.chars[this.position++] - '0');
			digits = true;
		}
		if (this.position < this.length && this.codes[this.position] == separator.code && isDigitAt(this.position + 1))
		{
			this.position++;
			double scale = 1;
			while (isDigitAt(this.position))
			{
				scale /= 10;
				value += (this.chars[this.position++] - '0') * scale;
			}
			digits = true;
		}
		if (!digits)
		{
			this.position = saved;
			return this.valid = false;
		}
		this.parsedNumber = negative ? -value : value;
		return this.valid = true;
	}

	/**
	 * Reads a number literal at the position: a minus sign, digits with an optional decimal part
	 * after the decimal separator (decimal, or '.' when it is null) and an optional exponent. The
	 * text of the number, with '.' before its decimals, is kept in token and the position moves
	 * past it. Digits followed by ':' begin a row range (1:3), not a number.
	 */
	public boolean matchToken(ConstText decimal)
	{
		String separator = decimal != null ? decimal.toString() : ".";
		if (separator.length() == 0)
			separator = ".";
		int index = this.position;
		StringBuilder text = new StringBuilder();
		if (index < this.length && this.chars[index] == '-')
			text.append(this.chars[index++]);
		int sign = text.length();
		while (isDigitAt(index))
			text.append(this.chars[index++]);
		if (index < this.length && this.chars[index] == ':')
			return false;
		if (separator.regionMatches(0, new String(this.chars, index, Math.min(separator.length(), this.length - index)), 0, separator.length())
				&& isDigitAt(index + separator.length()))
		{
			index += separator.length();
			text.append('.');
			while (isDigitAt(index))
				text.append(this.chars[index++]);
		}
		if (text.length() == sign)
			return false;
		if (index < this.length && (this.chars[index] == 'E' || this.chars[index] == 'e'))
		{
			int exponent = index + 1;
			if (exponent < this.length && (this.chars[exponent] == '+' || this.chars[exponent] == '-'))
				exponent++;
			if (isDigitAt(exponent))
			{
				text.append(this.chars, index, exponent - index);
				index = exponent;
				while (isDigitAt(index))
					text.append(this.chars[index++]);
			}
		}
		this.token.clear();
		this.token.append(text.toString());
		this.position = index;
		return true;
	}

	/**
	 * Moves past '#' and the digits that follow, keeping them in token.
	 */
	public boolean hasDigits()
	{
		if (!isDigitAt(this.position))
			return false;
		this.token.clear();
		while (isDigitAt(this.position))
			this.token.append(this.chars[this.position++]);
		return true;
	}

	// ---- text

	/** The count characters from index start. */
	public String substring(int start, int count)
	{
		return new String(this.chars, start, count);
	}

	/** The text from the position to the end. */
	public String getString()
	{
		return new String(this.chars, this.position, this.length - this.position);
	}

	@Override
	public String toString()
	{
		return this.chars == null ? "" : new String(this.chars, this.start, this.length - this.start);
	}
}
