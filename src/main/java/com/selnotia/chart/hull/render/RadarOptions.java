package com.selnotia.chart.hull.render;

import com.selnotia.chart.render.shape.ShapeBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * One layer of a series of a three-dimensional plot: a shape that its renderer builds and the plot
 * draws, in the fill and line its listener holds. Layers are made by their renderer and are not
 * copied.
 */
public abstract class RadarOptions extends ShapeBase
{
	@Override
	public Mutable newInstance(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(Const src, CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}
}
