package com.selnotia.chart.hull.render;

import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.style.CornerRect;

/**
 * A line segment in the three-dimensional space of a chart plot. Its corner fields hold the end
 * points as last projected onto the drawing plane.
 */
public class Segment extends CornerRect
{
	private final Vertex start = new Vertex();
	private final Vertex end = new Vertex();

	public Vertex start()
	{
		return start;
	}

	public Vertex end()
	{
		return end;
	}

	public void setVertices(Vertex a, Vertex b)
	{
		start.copyFrom(a);
		end.copyFrom(b);
	}

	public void setCoords(float x1, float y1, float z1, float x2, float y2, float z2)
	{
		start.set(x1, y1, z1);
		end.set(x2, y2, z2);
	}

	/**
	 * Projects the end points onto the drawing plane.
	 */
	public void project(ShapeBuilder builder)
	{
		x1 = Math.round(start.x);
		y1 = Math.round(start.y);
		x2 = Math.round(end.x);
		y2 = Math.round(end.y);
	}

	/**
	 * Tells whether the lines through the two segments cross in the plane (x and y), and stores
	 * the crossing point in result, its depth taken along this segment. With bounded, the point
	 * must lie on both segments. Parallel lines do not cross.
	 */
	public boolean crosses(Segment other, Vertex result, boolean bounded)
	{
		double dx1 = end.x - start.x, dy1 = end.y - start.y;
		double dx2 = other.end.x - other.start.x, dy2 = other.end.y - other.start.y;
		double denominator = dx1 * dy2 - dy1 * dx2;
		if (Math.abs(denominator) < 1e-12)
			return false;
		double ox = other.start.x - start.x, oy = other.start.y - start.y;
		double t = (ox * dy2 - oy * dx2) / denominator;
		double u = (ox * dy1 - oy * dx1) / denominator;
		if (bounded && (t < 0 || t > 1 || u < 0 || u > 1))
			return false;
		result.set((float) (start.x + t * dx1), (float) (start.y + t * dy1), (float) (start.z + t * (end.z - start.z)));
		return true;
	}

	/**
	 * Tells whether the two segments lie on one line and share more than a point.
	 */
	public boolean overlaps(Segment other)
	{
		double dx = end.x - start.x, dy = end.y - start.y;
		double length = dx * dx + dy * dy;
		if (length == 0)
			return false;
		double c1 = (other.start.x - start.x) * dy - (other.start.y - start.y) * dx;
		double c2 = (other.end.x - start.x) * dy - (other.end.y - start.y) * dx;
		if (Math.abs(c1) > 1e-6 * length || Math.abs(c2) > 1e-6 * length)
			return false;
		double t1 = ((other.start.x - start.x) * dx + (other.start.y - start.y) * dy) / length;
		double t2 = ((other.end.x - start.x) * dx + (other.end.y - start.y) * dy) / length;
		return Math.max(t1, t2) > 0 && Math.min(t1, t2) < 1 && Math.abs(t1 - t2) > 1e-9;
	}
}
