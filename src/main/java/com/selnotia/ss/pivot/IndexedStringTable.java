/*
 * Provides indexed string lookup over a fixed static table, the same as its sibling table class,
 * with instances shared per size handle. obtain resolves a zero handle to the builder default. It
 * then asks the given environment, then a class-wide pool guarded by its own lock. It falls back
 * to the secondary factory, or to the plain constructor if the factory throws. Each created
 * instance is stamped with its handle and pooled, and whatever instance is returned is registered
 * with the environment. Callers are expected to go through obtain rather than the public
 * constructor, so that instances are shared.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.AbstractPoolBase;
import com.selnotia.util.CellRef;
import com.selnotia.util.DefaultBuilder;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.ObjectPool;

public class IndexedStringTable extends AbstractPoolBase implements AbstractPoolBase.PoolIndexedStrings
{
	@Override
	public String stringAt(int indedx)
	{
		indedx = indexOf(indedx, 1073741824);
		// A negative result from indexOf gives null rather than an out-of-range read of labels.
		return indedx >= 0 ? labels[indedx] : null;
	}

	public IndexedStringTable()
	{
		super(baseSize);
	}
	private static final String[] labels = new String[]
					     {"", "",
            "",
            "",
            "",
            "", "",
            "",
            "",
            "",
            "", "",
            "", "",
            "",
            "", "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "", "",
            "", "",
            "",
            "",
            "", "",
            "",
            "",
            "",
            "", "",
            "",
            "",
            "",
            "",
            "", "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "", "",
            "", "", "",
            "", "",
            "", ""};
	private static int baseSize = nextSizeHint();
	private static ObjectPool pool = new ObjectPool(4);

	public static IndexedStringTable obtain(FormatEnv env)
	{
		// With no env the hint is 0, which obtain(env, handle) turns into the default size.
		return obtain(env, env != null ? env.getSizeHint() : 0);
	}

	public static IndexedStringTable obtain(FormatEnv env, int handle)
	{
		if (handle == 0)
			handle = DefaultBuilder.defaultSize();
		CellRef record = null;
		if (env != null)
			record = env.find(baseSize, 0, handle);
		if (record == null)
		{
			synchronized (pool)
			{
				// The pool is checked inside the lock so that a miss and the following put cannot
				// interleave with another thread.
				record = pool.take(0, handle);
				if (record == null)
				{
					IndexedStringTable impl = null;
					try
					{
						impl = (IndexedStringTable) secondaryFactory.create(IndexedStringTable.class, handle);
					}
					catch (Throwable t)
					{
						// Catching Throwable means even an error from the factory yields a usable
						// instance built by the no-argument constructor.
						impl = new IndexedStringTable();
					}
					// The handle is set before pooling, so the pooled instance carries the size it
					// was requested with.
					impl.col = handle;
					pool.put(impl);
					record = impl;
				}
			}
			if (env != null)
				env.register(record);
		}
		return (IndexedStringTable) record;
	}
}
