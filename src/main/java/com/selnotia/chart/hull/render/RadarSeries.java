package com.selnotia.chart.hull.render;

import com.selnotia.chart.render.shape.Bounds;
import com.selnotia.chart.render.shape.Face;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.ShapeListener;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.style.RenderContext;
import com.selnotia.util.ObjectArray;

/**
 * The band of a series drawn as a closed outline: a prism whose two ends are the outline, at the
 * front and at the back of the depth of the series, and whose sides run along its edges. In a
 * stacked plot the line of the band is kept between the top and the bottom of its box where it
 * meets the band below (start) or above (end), so that it does not cross into them.
 */
public class RadarSeries extends RadarOptions
{
	private final Bounds box = new Bounds();

	private boolean clipStart;

	private boolean clipEnd;

	@Override
	public short getKind()
	{
		return 0;
	}

	/**
	 * The fill and line the band is drawn in.
	 */
	public ShapeListener getStyle()
	{
		return getListener();
	}

	/**
	 * Builds the band from the outline: the back end at the largest depth of the bounds, the
	 * front end at the smallest, and one side for each edge of the outline.
	 */
	public void drawSeries(ShapeBuilder rs, ObjectArray points, Bounds bounds, boolean stacked, boolean clipStart,
			boolean clipEnd)
	{
		int count = points.size();
		float front = bounds.min().z;
		float back = bounds.max().z;
		resize(count + 2);
		Face backEnd = getFace(0);
		Face frontEnd = getFace(1);
		backEnd.setPointCount(count);
		frontEnd.setPointCount(count);
		for (int i = 0; i < count; i++)
		{
			Vertex point = (Vertex) points.get(i);
			Vertex next = (Vertex) points.get(i + 1 < count ? i + 1 : 0);
			backEnd.setPoint(i, point.x, point.y, back);
			frontEnd.setPoint(i, point.x, point.y, front);
			Face side = getFace(i + 2);
			side.setPointCount(4);
			side.setPoint(0, point.x, point.y, front);
			side.setPoint(1, next.x, next.y, front);
			side.setPoint(2, next.x, next.y, back);
			side.setPoint(3, point.x, point.y, back);
		}
		box.min().copyFrom(bounds.min());
		box.max().copyFrom(bounds.max());
		this.clipStart = stacked && clipStart;
		this.clipEnd = stacked && clipEnd;
	}

	/**
	 * Readies the band to be drawn at the stage: every face is projected, and one whose outline
	 * has fewer than three corners is left out.
	 */
	public void drawMarkers(ShapeBuilder rs, short stage)
	{
		for (int i = 0, count = getFaceCount(); i < count; i++)
		{
			Face face = getFace(i);
			face.project();
			face.setEnabled(face.getPointCount() > 2);
		}
		prepare(rs, stage);
	}

	/**
	 * Draws the band while its listener is active, inside its box on the clipped sides.
	 */
	@Override
	public void draw(ShapeBuilder dv)
	{
		if (!getListener().isActive())
			return;
		RenderContext g = dv.getGraphics();
		boolean clipped = clipStart || clipEnd;
		if (clipped)
		{
			int top = clipEnd ? (int) Math.floor(box.min().y) : Short.MIN_VALUE;
			int bottom = clipStart ? (int) Math.ceil(box.max().y) : Short.MAX_VALUE;
			g.drawFrame(Short.MIN_VALUE, top, 2 * Short.MAX_VALUE, bottom - top + 1);
		}
		super.draw(dv);
		if (clipped)
			g.flushPending();
	}
}
