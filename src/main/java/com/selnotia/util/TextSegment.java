package com.selnotia.util;

/**
 * A character that a text run puts at a position of the text: a fill or padding character.
 */
public class TextSegment
{
	public char ch;
	/** The character whose width the run adds to the text: the same as ch. */
	public char font;
	public int position;
	/** The width that the run takes when drawn, and the space left after it. */
	public int width;
	public int spacing;
}
