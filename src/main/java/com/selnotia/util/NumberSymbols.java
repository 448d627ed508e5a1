package com.selnotia.util;

/**
 * The symbols that numbers are written with: the decimal and group separators of a locale.
 */
public class NumberSymbols
{
	public final CharChunk decimalSeparator;
	public final CharChunk groupSeparator;

	public NumberSymbols(CharChunk decimalSeparator, CharChunk groupSeparator)
	{
		this.decimalSeparator = decimalSeparator;
		this.groupSeparator = groupSeparator;
	}

	public NumberSymbols(String decimalSeparator, String groupSeparator)
	{
		this(new CharChunk(decimalSeparator), new CharChunk(groupSeparator));
	}
}
