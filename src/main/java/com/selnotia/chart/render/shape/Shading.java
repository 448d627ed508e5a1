package com.selnotia.chart.render.shape;

import java.util.ArrayList;

/**
 * The lighting of a 3-D chart: a base shade and the lights that add to it.
 */
public class Shading
{
	private boolean enabled = true;
	private float base;
	private final ArrayList<ShadingLayer> layers = new ArrayList<ShadingLayer>();

	public Shading(float base)
	{
		this.base = base;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public float getBase()
	{
		return base;
	}

	public void setBase(float base)
	{
		this.base = base;
	}

	public void addLayer(ShadingLayer layer)
	{
		layers.add(layer);
	}

	public int getLayerCount()
	{
		return layers.size();
	}

	public ShadingLayer getLayer(int index)
	{
		return layers.get(index);
	}
}
