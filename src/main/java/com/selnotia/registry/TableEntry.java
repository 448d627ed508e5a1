package com.selnotia.registry;

import com.selnotia.util.Uuid;

/**
 * An entry of the function registry: the name of a function, its data, the key it is found by,
 * and its index.
 */
public class TableEntry
{
	public final String name;
	public final byte[] data;
	public final Uuid key;
	public final int index;

	public TableEntry(String name, byte[] data, Uuid key, int index)
	{
		this.name = name;
		this.data = data;
		this.key = key;
		this.index = index;
	}
}
