package com.selnotia.chart.render.shape;

import com.selnotia.style.PointList;

/**
 * One flat side of a 3-D chart shape: its corners in plot space and, once projected, the outline
 * that is drawn. A disabled face is not drawn.
 */
public class Face
{
	private Vertex[] vertices = new Vertex[0];
	private int count;
	private final PointList points = new PointList();
	private final Vertex normal = new Vertex();
	private boolean enabled = true;

	public Face()
	{
	}

	public Face(int pointCount)
	{
		setPointCount(pointCount);
	}

	public int getPointCount()
	{
		return count;
	}

	public void setPointCount(int pointCount)
	{
		if (pointCount > vertices.length)
		{
			Vertex[] grown = new Vertex[pointCount];
			System.arraycopy(vertices, 0, grown, 0, vertices.length);
			for (int i = vertices.length; i < pointCount; i++)
				grown[i] = new Vertex();
			vertices = grown;
		}
		count = pointCount;
	}

	public void setPoint(int index, float x, float y, float z)
	{
		if (index >= count)
			setPointCount(index + 1);
		vertices[index].set(x, y, z);
	}

	public Vertex vertexAt(int index)
	{
		return vertices[index];
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * The outline as last projected.
	 */
	public PointList getPoints()
	{
		return points;
	}

	/**
	 * Projects the corners onto the drawing plane: x and y are rounded to whole units.
	 */
	public void project()
	{
		points.count = 0;
		for (int i = 0; i < count; i++)
			points.addPoint(Math.round(vertices[i].x), Math.round(vertices[i].y));
	}

	/**
	 * The normal of the face from its first three corners, of unit length when normalize is set.
	 * The returned vertex is reused by the next call.
	 */
	public Vertex computeVertex(ShapeBuilder builder, boolean normalize)
	{
		normal.set(0, 0, 0);
		if (count >= 3)
		{
			Vertex a = vertices[0], b = vertices[1], c = vertices[2];
			float ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
			float vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
			normal.set(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
			float length = normal.length();
			if (normalize && length > 0)
				normal.set(normal.x / length, normal.y / length, normal.z / length);
		}
		return normal;
	}
}
