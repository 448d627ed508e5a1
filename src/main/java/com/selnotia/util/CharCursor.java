package com.selnotia.util;

/**
 * A read position in a char array; readers take chars from position on and advance it.
 */
public class CharCursor
{
	public char[] chars;
	public int position;

	public CharCursor(char[] chars)
	{
		this(chars, 0);
	}

	public CharCursor(char[] chars, int position)
	{
		this.chars = chars;
		this.position = position;
	}

	public int remaining()
	{
		return chars.length - position;
	}
}
