package com.selnotia.util;

/**
 * An element kept in a typed list.
 */
public class ListItem extends MutableBase
{
	public ListItem()
	{
	}
}
