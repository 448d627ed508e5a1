package com.selnotia.chart.render.shape;

/**
 * A point in the three-dimensional space of a chart plot.
 */
public class Vertex
{
	public float x;
	public float y;
	public float z;

	public Vertex()
	{
	}

	public Vertex(float x, float y, float z)
	{
		set(x, y, z);
	}

	public Vertex(Vertex other)
	{
		copyFrom(other);
	}

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setCoords(float x, float y, float z)
	{
		set(x, y, z);
	}

	public void setLocation(Vertex other)
	{
		copyFrom(other);
	}

	public void copyFrom(Vertex other)
	{
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}

	/**
	 * True when the other vertex lies at the same place in the plane of the plot (x and y).
	 */
	public boolean isLeftOf(Vertex other)
	{
		return Math.abs(x - other.x) < 1e-6f && Math.abs(y - other.y) < 1e-6f;
	}

	public float length()
	{
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	@Override
	public String toString()
	{
		return "Vertex(" + x + "," + y + "," + z + ")";
	}
}
