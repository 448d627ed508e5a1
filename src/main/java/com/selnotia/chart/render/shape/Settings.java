package com.selnotia.chart.render.shape;

/**
 * The direction that a shape is looked at from or lit from, built up by adding vectors to it.
 * weigh gives how far another vector points the same way.
 */
public class Settings
{
	private float x;
	private float y;
	private float z;
	private int positive;
	private int negative;

	public void clear()
	{
		x = y = z = 0;
		positive = negative = 0;
	}

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Adds the vector to the direction and counts it as pointing with (weight above 0) or against
	 * the direction built so far.
	 */
	public void add(Vertex v)
	{
		if (weigh(v) >= 0)
			positive++;
		else
			negative++;
		x += v.x;
		y += v.y;
		z += v.z;
	}

	/**
	 * The cosine of the angle between the direction and the vector, from -1 to 1; 0 when either
	 * has no length.
	 */
	public float weigh(Vertex v)
	{
		float length = (float) Math.sqrt(x * x + y * y + z * z) * v.length();
		if (length == 0)
			return 0;
		return (x * v.x + y * v.y + z * v.z) / length;
	}

	/**
	 * -1, 0 or 1: the sign of the horizontal part of the direction.
	 */
	public int getDirection()
	{
		return x < 0 ? -1 : (x > 0 ? 1 : 0);
	}

	/**
	 * The number of vectors added that pointed with (true) or against (false) the direction.
	 */
	public int getCount(boolean with)
	{
		return with ? positive : negative;
	}
}
