package com.selnotia.util;

/**
 * The literal value of the token a formula parser has just read: a text, a number, a boolean or
 * an error.
 */
public class TokenValue
{
	/** The names of the error values, by error code. */
	private static final String[] ERROR_NAMES = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A", "#GETTING_DATA" };

	public static final short TEXT = 1;
	public static final short BOOLEAN = 2;
	public static final short ERROR = 3;
	public static final short NUMBER = 4;

	public final TextBuffer text = new TextBuffer();
	public short type;
	public boolean booleanValue;
	/** The error code, counted from 1 (#NULL!) as the values of cells count it. */
	public short errorCode;
	public double number;

	/**
	 * Makes the value an empty text and returns its buffer, made room for capacity characters.
	 */
	public TextBuffer initText(int capacity)
	{
		this.type = TEXT;
		this.text.clear();
		this.text.ensureCapacity(capacity);
		return this.text;
	}

	/**
	 * Takes the text of a token; a number literal, written with '.' before its decimals and
	 * perhaps a minus sign, becomes that number.
	 */
	public void setText(TextBuffer value)
	{
		this.type = TEXT;
		this.text.assign(value);
		String s = value.toString();
		if (s.length() > 0 && (Character.isDigit(s.charAt(0)) || s.charAt(0) == '.' || s.charAt(0) == '-'))
		{
			try
			{
				this.number = Double.parseDouble(s);
				this.type = NUMBER;
			}
			catch (NumberFormatException e)
			{
				// not a number: the token stays text
			}
		}
	}

	public void setBool(boolean value)
	{
		this.type = BOOLEAN;
		this.booleanValue = value;
	}

	/**
	 * Reads the name of an error value at the position of lexer, without regard to case; the
	 * position moves past it and the value becomes that error.
	 */
	public boolean matchError(CharBuffer lexer)
	{
		for (short code = 0; code < ERROR_NAMES.length; code++)
		{
			if (lexer.matchString(ERROR_NAMES[code]))
			{
				this.type = ERROR;
				this.errorCode = (short) (code + 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives value this literal.
	 */
	public void copyTo(CellValue value)
	{
		switch (this.type)
		{
		case NUMBER:
			value.setNumber(this.number);
			break;
		case BOOLEAN:
			value.setBool(this.booleanValue);
			break;
		case ERROR:
			value.setErrorCode(this.errorCode);
			break;
		default:
			value.setString(this.text.toString());
			break;
		}
	}

	public boolean isText()
	{
		return this.type == TEXT;
	}

	public boolean isBoolean()
	{
		return this.type == BOOLEAN;
	}

	public boolean isError()
	{
		return this.type == ERROR;
	}
}
