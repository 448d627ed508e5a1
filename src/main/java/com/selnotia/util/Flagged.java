package com.selnotia.util;

/**
 * An object that keeps a bit for each of its flags.
 */
public interface Flagged extends ValueBase
{
	/**
	 * A flag key; its index is the bit it stands for.
	 */
	public abstract static class Key extends ValueKind
	{
	}
}
