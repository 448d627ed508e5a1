package com.selnotia.style;

/**
 * One run of formatted text: the character position where it starts and its font.
 */
public class FormatRun
{
	public int position;
	public FontFormat font;

	public FormatRun()
	{
	}

	public FormatRun(int position, FontFormat font)
	{
		this.position = position;
		this.font = font;
	}
}
