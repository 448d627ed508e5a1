package com.selnotia.chart.hull.render;

import com.selnotia.chart.render.shape.Face;
import com.selnotia.chart.render.shape.Vertex;

/**
 * A wall of the box of a three-dimensional plot, along which the grid lines of an axis run: its
 * first corner is its origin, the corner after it lies along the height of the wall and the last
 * one along its width.
 */
public class Gradient extends Face
{
	public Gradient()
	{
		super(4);
	}

	public Vertex getOrigin()
	{
		return vertexAt(0);
	}

	/**
	 * Sets the four corners: the origin, the corner along the height, the far corner and the
	 * corner along the width.
	 */
	public void setCorners(Vertex origin, Vertex high, Vertex far, Vertex wide)
	{
		vertexAt(0).copyFrom(origin);
		vertexAt(1).copyFrom(high);
		vertexAt(2).copyFrom(far);
		vertexAt(3).copyFrom(wide);
	}
}
