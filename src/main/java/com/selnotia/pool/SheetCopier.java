package com.selnotia.pool;

import com.selnotia.ss.SheetCopyInfo;

/**
 * Readies a copy pass between two sheets of a view.
 */
public final class SheetCopier
{
	private SheetCopier()
	{
	}

	/**
	 * Maps the content of the source sheet to that of the target sheet in the pass, so that the
	 * items copied in it refer to the target content.
	 */
	public static void prepare(SheetCopyInfo state, SheetContent source, SheetContent target)
	{
		source.mapTo(target, state);
	}
}
