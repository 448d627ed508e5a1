package com.selnotia.util;

/**
 * Iterates over the characters of a TextBuffer, from 0 to its length.
 */
public class TextCharIterator extends CharBufferIterator
{
	public TextCharIterator(TextBuffer text)
	{
		super(text.chars, 0, text.length, 0);
	}
}
