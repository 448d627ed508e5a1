/*
 * Style item carrying a short flags field. Copying takes flags from the spec before the base copy
 * runs. Default setup runs the base defaults, marks the item initialized and sets flags to 3.
 */
package com.selnotia.chart;

import com.selnotia.style.StyleItem;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Options;
import com.selnotia.util.Pooled;

public class ChartStyleConst extends StyleItem
{
	public short flags;

	public ChartStyleConst()
	{
	}

	protected ChartStyleConst(ChartStyleConst spec, Pooled supplier)
	{
		super(spec, supplier);
	}

	@Override
	public Mutable newInstance(Pooled supplier)
	{
		return new ChartStyleConst(this, supplier);
	}

	@Override
	public void copy(Const spec, Pooled supplier)
	{
		// The cast needs spec to be a ChartStyleConst; any other Const type throws
		// ClassCastException.
		flags = ((ChartStyleConst) spec).flags;
		super.copy(spec, supplier);
	}

	@Override
	public void reset()
	{
	}

	// Initializes default values.
	@Override
	public void initDefaults(Options options)
	{
		super.initDefaults(options);
		initialized = true;
		this.flags = 3;
	}
}
