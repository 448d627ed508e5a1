package com.selnotia.util;

/**
 * A name interned by a CacheOwner: the text of a sheet or defined name, compared without case,
 * and the number of holders that have not released it yet.
 */
public class NameRef
{
	private final String name;
	private int holders;

	public NameRef(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Whether the name equals the given text, ignoring case as names do.
	 */
	public boolean matches(String text)
	{
		return text != null && name.equalsIgnoreCase(text);
	}

	int acquire()
	{
		return ++holders;
	}

	int release()
	{
		return --holders;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
