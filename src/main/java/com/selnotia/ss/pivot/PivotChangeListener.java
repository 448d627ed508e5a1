/*
 * Listener told which kind of pivot change happened: structure or data, the two ChangeType
 * constants.
 */
package com.selnotia.ss.pivot;

import java.util.EventListener;

import com.selnotia.util.ShortEnum;

public interface PivotChangeListener extends EventListener
{
	public final class ChangeType extends ShortEnum
	{
		public static final ChangeType structure = new ChangeType();
		public static final ChangeType data = new ChangeType();
	}

	public void onChanged(ChangeType changeType);
}
