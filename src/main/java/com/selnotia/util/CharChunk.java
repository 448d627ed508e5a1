package com.selnotia.util;

/**
 * A fixed run of chars, such as a number symbol or the text of a boolean, appended whole to a
 * buffer. The array holds exactly the chars of the chunk.
 */
public final class CharChunk
{
	public final char[] chars;

	public CharChunk(String text)
	{
		this.chars = text.toCharArray();
	}

	public CharChunk(char[] chars)
	{
		this.chars = chars;
	}

	public int length()
	{
		return chars.length;
	}

	@Override
	public String toString()
	{
		return new String(chars);
	}
}
