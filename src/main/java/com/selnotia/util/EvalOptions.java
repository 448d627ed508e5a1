package com.selnotia.util;

/**
 * How a formula is evaluated, as option flags: 1 returns arrays whole, 2 keeps references
 * unresolved, 4 evaluates as the user interface does.
 */
public class EvalOptions
{
	private final int flags;

	public EvalOptions(int flags)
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
