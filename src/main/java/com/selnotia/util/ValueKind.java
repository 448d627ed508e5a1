package com.selnotia.util;

/**
 * A kind of value that a format gives its cells, such as numbers, text or dates. Each kind made
 * takes the next free index.
 */
public class ValueKind extends ValueBase.ValueKind
{
	private static int lastIndex = -1;

	public ValueKind(short value)
	{
		super(value);
	}

	@Override
	public int nextIndex()
	{
		synchronized (ValueKind.class) {
			return ++lastIndex;
		}
	}
}
