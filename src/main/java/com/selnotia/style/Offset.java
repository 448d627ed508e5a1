package com.selnotia.style;

/**
 * A position, and the distance that something is moved from it.
 */
public class Offset
{
	public int x;
	public int y;
	public int dx;
	public int dy;

	public Offset()
	{
	}

	public Offset(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
