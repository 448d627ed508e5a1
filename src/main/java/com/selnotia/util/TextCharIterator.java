package com.selnotia.util;

import java.text.CharacterIterator;

/**
 * Iterates over the characters of a TextBuffer, from 0 to its length.
 */
public class TextCharIterator implements CharacterIterator
{
	private final char[] chars;
	private final int end;
	private int pos;

	public TextCharIterator(TextBuffer text)
	{
		this.chars = text.chars;
		this.end = text.length;
	}

	public char first()
	{
		pos = 0;
		return current();
	}

	public char last()
	{
		pos = end > 0 ? end - 1 : 0;
		return current();
	}

	public char current()
	{
		return pos >= 0 && pos < end ? chars[pos] : DONE;
	}

	public char next()
	{
		if (pos < end)
			pos++;
		return current();
	}

	public char previous()
	{
		if (pos <= 0)
			return DONE;
		pos--;
		return current();
	}

	public char setIndex(int position)
	{
		if (position < 0 || position > end)
			throw new IllegalArgumentException("Invalid index");
		pos = position;
		return current();
	}

	public int getBeginIndex()
	{
		return 0;
	}

	public int getEndIndex()
	{
		return end;
	}

	public int getIndex()
	{
		return pos;
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}
}
