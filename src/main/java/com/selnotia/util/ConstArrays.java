package com.selnotia.util;

/**
 * Helpers for arrays of shared objects.
 */
public final class ConstArrays
{
	private ConstArrays()
	{
	}

	/**
	 * Puts into target the copies, within the copy operation, of the elements of source; null
	 * elements stay null. Copies as many elements as both arrays hold.
	 */
	public static void copyInto(SharedConst[] source, SharedConst[] target, CopyInfo copyInfo)
	{
		int count = Math.min(source.length, target.length);
		for (int i = 0; i < count; i++)
			target[i] = source[i] == null ? null : source[i].copyShared(copyInfo);
	}
}
