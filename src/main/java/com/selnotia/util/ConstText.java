package com.selnotia.util;

/**
 * A fixed text with the code of each of its characters in a character table, so that it can be
 * compared without regard to case.
 */
public class ConstText
{
	public final char[] chars;
	public final short[] codes;

	public ConstText(CharTable table, String text)
	{
		this.chars = text.toCharArray();
		this.codes = table.mapChars(this.chars);
	}

	public ConstText(CharTable table, char[] text)
	{
		this.chars = text.clone();
		this.codes = table.mapChars(this.chars);
	}

	/**
	 * The text of a name of the locale data, with the codes its character table gave it.
	 */
	public ConstText(CellFormat text)
	{
		this.chars = text.chars;
		this.codes = text.codes;
	}

	public ConstText(EngineContext context, String text)
	{
		this(context != null ? context.getResources() : UnicodeBlocks.getInstance(null), text);
	}

	public int length()
	{
		return this.chars.length;
	}

	@Override
	public String toString()
	{
		return new String(this.chars);
	}
}
