package com.selnotia.util;

/**
 * Base of the classes of static helpers.
 */
public class BaseUtil
{
	/**
	 * Told of what a helper did; a helper that reports nothing uses a listener without methods.
	 */
	public interface Listener
	{
	}

	protected BaseUtil()
	{
	}
}
