package com.selnotia.util;

/**
 * An object that keeps a bit for each of its flags.
 */
public interface Flagged extends FlagHolder
{
	/**
	 * Whether any flag has changed since the flags were last reset.
	 */
	boolean hasChangedFlags();

	/**
	 * A flag key; its index is the bit it stands for, taken once from nextIndex and kept.
	 */
	public abstract static class Key extends FlagHolder.BitMask
	{
		private int index;
		private boolean indexed;

		public abstract int nextIndex();

		@Override
		public int getIndex()
		{
			if (!indexed)
			{
				index = nextIndex();
				indexed = true;
			}
			return index;
		}
	}
}
