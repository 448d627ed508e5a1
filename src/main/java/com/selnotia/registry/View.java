package com.selnotia.registry;

/**
 * A view that a creator made for a key.
 */
public class View
{
	private final Creator creator;

	private final ViewKey key;

	public View(Creator creator, ViewKey key)
	{
		this.creator = creator;
		this.key = key;
	}
}
