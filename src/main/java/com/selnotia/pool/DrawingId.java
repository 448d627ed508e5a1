package com.selnotia.pool;

/**
 * The id a drawing of a book is found by.
 */
public final class DrawingId
{
	private final int id;

	public DrawingId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof DrawingId && ((DrawingId) other).id == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}
}
