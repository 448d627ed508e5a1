package com.selnotia.ss.pivot;

import com.selnotia.util.ContextIds;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.PooledTable;
import com.selnotia.util.StringTable;
import com.selnotia.util.TablePool;

public class IndexedStringTable extends StringTable implements StringTable.Indexed
{
	@Override
	public String getString(int indedx)
	{
		indedx = lookupIndex(indedx, 1073741824);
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
	private static int baseSize = computeBaseSize();
	private static TablePool pool = new TablePool(4);

	public static IndexedStringTable obtain(FormatEnv env)
	{
		return obtain(env, env != null ? env.getHandle() : 0);
	}

	public static IndexedStringTable obtain(FormatEnv env, int handle)
	{
		if (handle == 0)
			handle = ContextIds.current();
		PooledTable record = null;
		if (env != null)
			record = env.find(baseSize, 0, handle);
		if (record == null)
		{
			synchronized (pool)
			{
				record = pool.find(0, handle);
				if (record == null)
				{
					IndexedStringTable impl = null;
					try
					{
						impl = (IndexedStringTable) indexedFactory.create(IndexedStringTable.class, handle);
					}
					catch (Throwable t)
					{
						impl = new IndexedStringTable();
					}
					impl.handle = handle;
					pool.add(impl);
					record = impl;
				}
			}
			if (env != null)
				env.register(record);
		}
		return (IndexedStringTable) record;
	}
}
