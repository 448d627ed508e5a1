/*
 * Wraps one AffineTransform that every DrawingEffect operation here updates in place. Offsets and
 * scales compose onto it, assign and copy replace its values, blend and mix combine it with
 * another state's transform, and apply maps a point through it. The field is final, so
 * getTransform hands out the live object.
 */
package com.selnotia;

import com.selnotia.style.DrawingEffect;
import com.selnotia.style.Point;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The drawing transformation of a painter: offsets and scales, kept as an affine transform.
 */
public class PainterState extends DrawingEffect
{
	private final AffineTransform transform = new AffineTransform();

	public AffineTransform getTransform()
	{
		return transform;
	}

	public void reset()
	{
		transform.setToIdentity();
	}

	@Override
	public void assign(DrawingEffect other)
	{
		// Casts without a check, so other must be a PainterState or a ClassCastException is
		// thrown.
		transform.setTransform(((PainterState) other).transform);
	}

	/**
	 * Applies the other transformation after this one.
	 */
	@Override
	public void blend(DrawingEffect other)
	{
		// preConcatenate yields other × this, so a point passes through this transform first.
		transform.preConcatenate(((PainterState) other).transform);
	}

	@Override
	public DrawingEffect duplicate()
	{
		PainterState copy = new PainterState();
		copy.transform.setTransform(transform);
		return copy;
	}

	/**
	 * Applies the other transformation before this one.
	 */
	@Override
	public void mix(DrawingEffect other)
	{
		// concatenate yields this × other, so a point passes through other's transform first.
		transform.concatenate(((PainterState) other).transform);
	}

	@Override
	public void scale(double factor)
	{
		transform.scale(factor, factor);
	}

	@Override
	public void scaleXY(double scaleX, double scaleY)
	{
		transform.scale(scaleX, scaleY);
	}

	/**
	 * Scales about the point (x, y), which stays where it is.
	 */
	@Override
	public void scaleTo(double factor, long x, long y)
	{
		// Read right to left: with factor 2 about (10,10), the point (11,10) moves to (1,0),
		// scales to (2,0), then returns as (12,10), while (10,10) stays put.
		transform.translate(x, y);
		transform.scale(factor, factor);
		transform.translate(-x, -y);
	}

	@Override
	public void apply(Point point)
	{
		Point2D result = transform.transform(new Point2D.Double(point.x, point.y), null);
		// Rounds to the nearest integer, so 2.5 becomes 3.
		point.x = (int) Math.round(result.getX());
		point.y = (int) Math.round(result.getY());
	}

	@Override
	public void offset(long dx, long dy)
	{
		transform.translate(dx, dy);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		// Gives an identity transform and ignores copyInfo; copy fills in the values afterwards.
		return new PainterState();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		assign((PainterState) source);
	}
}
