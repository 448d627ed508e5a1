package com.selnotia.border;

import java.awt.Font;

/**
 * A font for drawing on a surface: the context it is made for, its face name, its size in
 * twentieths of a point, bold and italic.
 */
public class FontInfo
{
	private final Object context;
	private final String name;
	private final int size;
	private final boolean bold;
	private final boolean italic;

	public FontInfo(Object context, String name, int size, boolean bold, boolean italic)
	{
		this.context = context;
		this.name = name;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
	}

	public Object getContext()
	{
		return context;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The size in twentieths of a point.
	 */
	public int getSize()
	{
		return size;
	}

	public boolean isBold()
	{
		return bold;
	}

	public boolean isItalic()
	{
		return italic;
	}

	/**
	 * The java.awt font of this face, style and size.
	 */
	public Font toAwtFont()
	{
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		return new Font(name, style, 1).deriveFont(size / 20f);
	}
}
