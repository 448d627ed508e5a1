package com.selnotia.util;

/**
 * One character of a format or formula syntax (a digit placeholder, a separator, a date part),
 * with its code in the character table of the context.
 */
public class CellWriter
{
	/** The character. U+FFFD stands for a character the locale does not have. */
	public final char ch;
	/** The character mapped through the character table. */
	public final short code;

	public CellWriter(EngineContext context, char ch)
	{
		this(context != null ? context.getResources() : UnicodeBlocks.getInstance(null), ch);
	}

	public CellWriter(EngineContext context, int localeId, char ch)
	{
		this(UnicodeBlocks.getInstance(context, localeId), ch);
	}

	public CellWriter(CharTable table, char ch)
	{
		this.ch = ch;
		this.code = table.getSimpleChar(ch);
	}

	@Override
	public String toString()
	{
		return String.valueOf(this.ch);
	}
}
