package com.selnotia.util;

/**
 * Ties the status of a shared object to the marker of the state it was taken from.
 */
public class StatusLock
{
	private final Object marker;

	public StatusLock(Object marker)
	{
		this.marker = marker;
	}
}
