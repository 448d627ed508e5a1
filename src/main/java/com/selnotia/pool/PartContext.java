package com.selnotia.pool;

/**
 * The context a part of a sheet view works in; it hands out the helpers of the part by key.
 */
public interface PartContext
{
	/**
	 * The helper of the part for key, or null where the part has none.
	 */
	Object getAdapter(Object key);
}
