package com.selnotia.chart.render.shape;

import com.selnotia.style.PointList;
import com.selnotia.util.AbstractValue;

import java.util.ArrayList;

/**
 * A 3-D chart shape made of faces. Faces 0 and 1 are the two ends (back and top, or first and
 * second), the faces after them the sides. A new shape of kind 2 (cylinder) starts with two
 * 48-corner ends and 48 side faces, one of kind 1 (box) with six four-corner faces; a shape of
 * kind 0 is sized by its builder.
 */
public abstract class ShapeBase extends AbstractValue
{
	/** Corners of each end of a cylinder. */
	public static final int CYLINDER_POINTS = 48;

	protected ShapeListener listener = new ShapeListener();
	protected ShapeListener observer;
	private final ArrayList<Face> faces = new ArrayList<Face>();
	private boolean initialized;

	/**
	 * 0 for a prism, 1 for a box, 2 for a cylinder.
	 */
	public abstract short getKind();

	public ShapeListener getListener()
	{
		return listener;
	}

	private void ensureFaces()
	{
		if (initialized)
			return;
		initialized = true;
		switch (getKind())
		{
		case 2:
			faces.add(new Face(CYLINDER_POINTS));
			faces.add(new Face(CYLINDER_POINTS));
			for (int i = 0; i < CYLINDER_POINTS; i++)
				faces.add(new Face(4));
			break;
		case 1:
			for (int i = 0; i < 6; i++)
				faces.add(new Face(4));
			break;
		default:
			break;
		}
	}

	public Face getFace(int index)
	{
		ensureFaces();
		return faces.get(index);
	}

	public int getFaceCount()
	{
		ensureFaces();
		return faces.size();
	}

	/**
	 * Sets the number of faces; new faces have four corners.
	 */
	public void resize(int faceCount)
	{
		ensureFaces();
		while (faces.size() > faceCount)
			faces.remove(faces.size() - 1);
		while (faces.size() < faceCount)
			faces.add(new Face(4));
	}

	public Face getFirstFace()
	{
		return getFace(0);
	}

	public Face getSecondFace()
	{
		return getFace(1);
	}

	public Face getBackFace()
	{
		return getFace(0);
	}

	public Face getTopFace()
	{
		return getFace(1);
	}

	public Face getFaceAtSideStart()
	{
		return getFace(2);
	}

	public Face getFaceAtSideEnd()
	{
		return getFace(getFaceCount() - 1);
	}

	/**
	 * The outline of the front (or back) end as projected.
	 */
	public PointList getCap(boolean front)
	{
		return (front ? getBackFace() : getTopFace()).getPoints();
	}

	/**
	 * The outline of the first side face (or the last) as projected.
	 */
	public PointList getLeftCap(boolean front)
	{
		return (front ? getFaceAtSideStart() : getFaceAtSideEnd()).getPoints();
	}

	public PointList getOuterCap(boolean front)
	{
		return (front ? getFirstFace() : getSecondFace()).getPoints();
	}

	public PointList getInnerCap(boolean front)
	{
		return (front ? getSecondFace() : getFirstFace()).getPoints();
	}

	/**
	 * The face of the shape that is drawn for the given face.
	 */
	Face mapFace(Face face)
	{
		return face;
	}

	public void prepare(ShapeBuilder dv, short stage)
	{
		observer = listener;
	}

	/**
	 * Draws every face in order.
	 */
	public void draw(ShapeBuilder dv)
	{
		dv.setObserver(listener);
		int count = getFaceCount();
		for (int i = 0; i < count; i++)
			dv.applyShading(mapFace(getFace(i)));
	}

	public void drawAll(ShapeBuilder dv)
	{
		draw(dv);
	}

	/**
	 * Sets the shape to the box from (x1, y1, z1) to (x2, y2, z2). The scales and flags are used
	 * by the shapes that taper or hide their ends.
	 */
	public void buildCylinder(ShapeBuilder dv, float x1, float x2, float y1, float y2, float z1, float z2,
			float startScale, float endScale, boolean vertical, boolean topHidden, boolean sideHidden)
	{
		buildBox(dv, x1, x2, y1, y2, z1, z2);
	}

	/**
	 * Sets six four-corner faces to the box: back (z2), front (z1), bottom, top, left and right.
	 */
	protected void buildBox(ShapeBuilder dv, float x1, float x2, float y1, float y2, float z1, float z2)
	{
		resize(6);
		setQuad(getFace(0), x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2);
		setQuad(getFace(1), x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1);
		setQuad(getFace(2), x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2);
		setQuad(getFace(3), x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2);
		setQuad(getFace(4), x1, y1, z1, x1, y2, z1, x1, y2, z2, x1, y1, z2);
		setQuad(getFace(5), x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2);
		drawBase(dv);
	}

	private static void setQuad(Face face, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy,
			float cz, float dx, float dy, float dz)
	{
		face.setPointCount(4);
		face.setPoint(0, ax, ay, az);
		face.setPoint(1, bx, by, bz);
		face.setPoint(2, cx, cy, cz);
		face.setPoint(3, dx, dy, dz);
	}

	/**
	 * Projects every face and enables it; a face whose outline covers no area is disabled.
	 */
	void drawBase(ShapeBuilder dv)
	{
		int count = getFaceCount();
		for (int i = 0; i < count; i++)
		{
			Face face = getFace(i);
			face.project();
			face.setEnabled(face.getPointCount() > 0);
		}
	}
}
