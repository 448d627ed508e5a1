package com.selnotia.types;

/**
 * A kind of picture that a drawing stores: its name, and whether its data starts with a
 * metafile header (which has no tag byte before the data).
 */
public final class SimpleFactory
{
	public final String name;
	public final boolean metafile;

	public SimpleFactory(String name, boolean metafile)
	{
		this.name = name;
		this.metafile = metafile;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
