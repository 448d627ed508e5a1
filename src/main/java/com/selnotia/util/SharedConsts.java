package com.selnotia.util;

/**
 * Helpers for shared objects.
 */
public final class SharedConsts
{
	private SharedConsts()
	{
	}

	/**
	 * The copy of a shared object within the copy operation; null for null.
	 */
	public static SharedConst copy(SharedConst value, CopyInfo copyInfo)
	{
		return value == null ? null : value.copyShared(copyInfo);
	}
}
