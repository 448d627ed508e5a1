package com.selnotia.chart.render.shape;

/**
 * A box shape: the base that the column and ring shapes fall back on for their ends and caps.
 */
public class SurfaceBase extends ShapeBase
{
	@Override
	public short getKind()
	{
		return 1;
	}

	/**
	 * Sets the box from (x1, y1, z1) to (x2, y2, z2) and projects it.
	 */
	public void setBox(ShapeBuilder dv, float x1, float x2, float y1, float y2, float z1, float z2)
	{
		buildBox(dv, x1, x2, y1, y2, z1, z2);
	}

	/**
	 * Sets the box to the bounds and projects it.
	 */
	public void applyBounds(ShapeBuilder dv, Bounds bounds)
	{
		Vertex start = bounds.getStart();
		Vertex end = bounds.getEnd();
		buildBox(dv, start.x, end.x, start.y, end.y, start.z, end.z);
	}

	@Override
	public Face getTopFace()
	{
		return getFace(3);
	}

	/**
	 * Draws the side faces of the box.
	 */
	public void drawUpper(ShapeBuilder dv)
	{
		dv.setObserver(listener);
		for (int i = 2; i < getFaceCount(); i++)
			dv.applyShading(getFace(i));
	}

	/**
	 * Draws the back and front faces of the box.
	 */
	public void drawEnds(ShapeBuilder dv)
	{
		dv.setObserver(listener);
		dv.applyShading(getFace(0));
		dv.applyShading(getFace(1));
	}

	@Override
	public void draw(ShapeBuilder dv)
	{
		drawEnds(dv);
		drawUpper(dv);
	}
}
