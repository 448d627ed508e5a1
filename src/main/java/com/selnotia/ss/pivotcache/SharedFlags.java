/*
 * Holds a pair of flags per PoolKey. intern rejects a null key and asks a static InternPool for
 * the entry, and the pool's create hook builds a new SharedFlags for that key. Both flags start
 * false.
 */
package com.selnotia.ss.pivotcache;

import com.selnotia.util.InternPool;
import com.selnotia.util.PoolKey;

public class SharedFlags
{

	private boolean ready;
	private boolean active;
	private static InternPool pool = new InternPool()
	{
		@Override
		protected Object create(PoolKey key)
		{
			return new SharedFlags(key);
		}

	};

	private final PoolKey key;

	private SharedFlags(PoolKey key)
	{
		this.key = key;
		this.ready = false;
		this.active = false;
	}

	public static SharedFlags intern(PoolKey key)
	{
		if (key == null) throw new IllegalArgumentException();
		return (SharedFlags) pool.get(key);
	}

	public boolean isActive()
	{
		return this.active;
	}

}
