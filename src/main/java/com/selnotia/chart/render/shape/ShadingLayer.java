package com.selnotia.chart.render.shape;

/**
 * One light of a Shading: its direction and how much it adds to the shade.
 */
public class ShadingLayer
{
	private final Settings direction = new Settings();
	private float weight;

	public ShadingLayer(float x, float y, float z, float weight)
	{
		direction.set(x, y, z);
		this.weight = weight;
	}

	public Settings getVertexWeight()
	{
		return direction;
	}

	public float getWeight()
	{
		return weight;
	}

	public void setWeight(float weight)
	{
		this.weight = weight;
	}
}
