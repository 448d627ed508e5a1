package com.selnotia.style;

import com.selnotia.util.TextBuffer;

/**
 * A piece of text with its writing direction and the character format that applies to it.
 */
public class FormatWriter
{
	private TextBuffer text = new TextBuffer();
	private short direction;
	private FontFormat attributes = new FontFormat((com.selnotia.util.EngineContext) null);

	public TextBuffer getText()
	{
		return text;
	}

	public void setText(TextBuffer text)
	{
		this.text = text;
	}

	public short getDirection()
	{
		return direction;
	}

	public void setDirection(short direction)
	{
		this.direction = direction;
	}

	public FontFormat getAttributes()
	{
		return attributes;
	}
}
