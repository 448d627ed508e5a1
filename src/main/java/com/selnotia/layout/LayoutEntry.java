package com.selnotia.layout;

/**
 * An entry of a table definition; a bound entry belongs to the data table whose record it lays
 * out.
 */
public class LayoutEntry
{
	public final DataTable owner;

	public LayoutEntry(DataTable owner)
	{
		this.owner = owner;
	}

	public boolean isBound()
	{
		return owner != null;
	}
}
