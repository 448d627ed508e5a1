package com.selnotia.util;

/**
 * The literal value of the token a formula parser has just read: a text, a boolean or an error.
 */
public class TokenValue
{
	/** The names of the error values, by error code. */
	private static final String[] ERROR_NAMES = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A", "#GETTING_DATA" };

	public static final short TEXT = 1;
	public static final short BOOLEAN = 2;
	public static final short ERROR = 3;

	public final TextBuffer text = new TextBuffer();
	public short type;
	public boolean booleanValue;
	public short errorCode;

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

	public void setText(TextBuffer value)
	{
		this.type = TEXT;
		this.text.assign(value);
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
				this.errorCode = code;
				return true;
			}
		}
		return false;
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
