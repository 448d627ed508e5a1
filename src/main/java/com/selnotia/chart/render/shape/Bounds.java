package com.selnotia.chart.render.shape;

/**
 * A box in the three-dimensional space of a chart plot, given by its minimum and maximum corners.
 */
public class Bounds
{
	private final Vertex start = new Vertex();
	private final Vertex end = new Vertex();

	public Bounds()
	{
	}

	public Bounds(Vertex start, Vertex end)
	{
		this.start.copyFrom(start);
		this.end.copyFrom(end);
	}

	/**
	 * The minimum corner.
	 */
	public Vertex getStart()
	{
		return start;
	}

	/**
	 * The maximum corner.
	 */
	public Vertex getEnd()
	{
		return end;
	}

	public Vertex min()
	{
		return start;
	}

	public Vertex max()
	{
		return end;
	}

	public boolean isEmpty()
	{
		return end.x < start.x || end.y < start.y;
	}
}
