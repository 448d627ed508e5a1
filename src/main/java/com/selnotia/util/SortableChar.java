/*
 * Pairs a char with its sort key from a CharRangeSet. Equality and hashing use only the key, so
 * different chars with one key count as equal.
 */
package com.selnotia.util;

public final class SortableChar
{
	public final short sortKey;
	public final char symbol;
	
	public SortableChar( FormatContext cfg, char ch )
	{
		this( CharRangeSet.getInstance( cfg ), ch );
	}
	
	public SortableChar( FormatContext cfg, int options, char ch )
	{
		this( CharRangeSet.getInstance( cfg, options ), ch );
	}
	public SortableChar( CharRangeSet tab, char ch )
	{
		symbol = ch;
		sortKey = tab.sortKey(symbol);
	}
	
	public SortableChar( CharRangeSet tab, String str, int idx )
	{
		this( tab, str.charAt( idx ));
	}
	
	public boolean equals( Object o )
	{
		// Only the sort key is compared, so two SortableChars with different symbols can be equal.
		return o instanceof SortableChar && sortKey == ((SortableChar)o).sortKey;
	}
	
	public int hashCode()
	{
		return sortKey;
	}
	
	public boolean sameSortKey( SortableChar s )
	{
		return sortKey == s.sortKey;
	}
}
