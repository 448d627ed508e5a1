package com.selnotia.util;

/**
 * Holds the kinds of value that an object keeps a bit for.
 */
public interface ValueBase
{
	/**
	 * A kind of value. Each kind takes its index from nextIndex (or nextId, which a kind may
	 * override instead) when it is made; getMask is the bit of that index.
	 */
	public abstract static class ValueKind
	{
		private final int index;

		private short value;

		protected ValueKind()
		{
			this.index = nextIndex();
		}

		/**
		 * Makes a kind that carries a value of its own besides its index, such as a border side.
		 */
		protected ValueKind(short value)
		{
			this();
			this.value = value;
		}

		public final short getValue()
		{
			return this.value;
		}

		/**
		 * Returns the index for a new kind. Kinds that count with nextId need not override this.
		 */
		public int nextIndex()
		{
			return nextId();
		}

		public int nextId()
		{
			throw new UnsupportedOperationException();
		}

		public final int getIndex()
		{
			return this.index;
		}

		public final long getMask()
		{
			return 1L << this.index;
		}
	}
}
