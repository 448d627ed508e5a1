/*
 * Both Counter keys read one static value, so each nextIndex call on either returns the next
 * number of one shared sequence.
 */
package com.selnotia.ss;

import com.selnotia.util.Flagged;

public interface IdSequence extends Flagged
{
	Counter shapeIds = new Counter();

	Counter textIds = new Counter();

	final class Counter extends Flagged.Key
	{
		private static int value = 0;

		@Override
		public int nextIndex()
		{
			return value++;
		}
	}
}
