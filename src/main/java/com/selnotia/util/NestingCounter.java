/*
 * Counts nesting depth; each exit must follow a matching enter.
 */
package com.selnotia.util;

public class NestingCounter
{
	private int depth = 0;
	
	public void enter()
	{
		++depth;
	}
	
	public void exit()
	{
		assert depth > 0;
		--depth;
	}
}
