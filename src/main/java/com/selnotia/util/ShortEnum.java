package com.selnotia.util;

/**
 * A constant of an enumeration that is identified by a short value. Constants made without a value
 * are numbered in the order they are made, for each class apart.
 */
public abstract class ShortEnum
{
	private static final java.util.Map<Class<?>, Integer> counters = new java.util.HashMap<Class<?>, Integer>();

	private final short value;

	protected ShortEnum()
	{
		synchronized (counters)
		{
			Integer next = counters.get(getClass());
			this.value = (short) (next == null ? 0 : next.intValue());
			counters.put(getClass(), Integer.valueOf(this.value + 1));
		}
	}

	protected ShortEnum(short value)
	{
		this.value = value;
	}

	public final short getValue()
	{
		return this.value;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + this.value + ")";
	}
}
