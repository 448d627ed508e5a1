/*
 * A Box subtype that refuses copying: newInstance and copy both throw
 * UnsupportedOperationException and are final, so subclasses cannot restore them.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class FrozenSheet extends Box
{
	@Override
	public final Mutable newInstance(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void copy(Const src, CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}
}
