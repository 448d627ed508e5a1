package com.selnotia.util;

/**
 * The settings a formula is read or written with, as option flags.
 */
public class FormulaContext
{
	private final int flags;

	public FormulaContext(int flags)
	{
		this.flags = flags;
	}

	public int getFlags()
	{
		return flags;
	}

	public boolean hasFlag(int flag)
	{
		return (flags & flag) != 0;
	}
}
