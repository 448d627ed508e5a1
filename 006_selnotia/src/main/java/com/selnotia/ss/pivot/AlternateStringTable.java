package com.selnotia.ss.pivot;

import com.selnotia.util.ContextIds;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.PooledTable;
import com.selnotia.util.StringTable;
import com.selnotia.util.TablePool;

public class AlternateStringTable extends StringTable implements StringTable.Alternate
{
	@Override
	public String getString(int indedx)
	{
		indedx = lookupIndex(indedx, 1073741824);
		return indedx >= 0 ? labels[indedx] : null;
	}

	public AlternateStringTable()
	{
		super(baseSize);
	}

	private static final String[] labels = new String[]
					     {"", "", "",
            "", "", "", "",
            "", "", "",
            "", "", "", "",
            "", "", "",
            "",
            "",
            "", "",
            "", "", "", "",
            "", "",
            "", "", "", "",
            "", "", "", "",
            "", "", "", "",
            "", "", "", "",
            ""};
	private static int baseSize = computeBaseSize();
	private static TablePool pool = new TablePool(4);

	public static AlternateStringTable obtain(FormatEnv env)
	{
		return obtain(env, env != null ? env.getHandle() : 0);
	}

	public static AlternateStringTable obtain(FormatEnv env, int handle)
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
					AlternateStringTable impl = null;
					try
					{
						impl = (AlternateStringTable) alternateFactory.create(AlternateStringTable.class, handle);
					}
					catch (Throwable t)
					{
						impl = new AlternateStringTable();
					}
					impl.handle = handle;
					pool.add(impl);
					record = impl;
				}
			}
			if (env != null)
				env.register(record);
		}
		return (AlternateStringTable) record;
	}
}
