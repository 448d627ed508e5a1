/*
 * Draws a printed page onto the Graphics2D that getGraphics returns, at 72 pixels per inch. The
 * colour and line-width setters only store values in fields, and each draw or fill call applies
 * them to the graphics, so a setter affects only drawing done after it. Transforms travel wrapped
 * in a PainterState.
 */
package com.selnotia;

import com.selnotia.drawing.ShapeStyle;
import com.selnotia.style.DrawingEffect;
import com.selnotia.style.IntRect;
import com.selnotia.style.PointList;
import com.selnotia.style.RgbColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The canvas of a page that a printer job prints: it draws on the job's Graphics2D, whose units
 * are points, so its resolution is 72 pixels per inch.
 */
public class PrintCanvas extends PrintGraphics
{
	private Color fillColor = Color.white;
	private Color lineColor = Color.black;
	private int lineWidth = 1;

	public PrintCanvas()
	{
		super(72);
	}

	@Override
	public DrawingEffect getTransform()
	{
		PainterState state = new PainterState();
		// The graphics' current transform is copied into a new state, and setTransform casts its
		// argument back to PainterState.
		state.getTransform().setTransform(getGraphics().getTransform());
		return state;
	}

	@Override
	public void setTransform(DrawingEffect transform)
	{
		getGraphics().setTransform(((PainterState) transform).getTransform());
	}

	@Override
	public void translate(int dx, int dy)
	{
		moveTo(dx, dy);
	}

	@Override
	public void setFillColor(RgbColor color)
	{
		// Masking drops the top byte, so the colour is always opaque: 0x80FF0000 gives opaque red.
		fillColor = new Color(color.getRgb() & 0xFFFFFF);
	}

	@Override
	public void setLineColor(RgbColor color)
	{
		lineColor = new Color(color.getRgb() & 0xFFFFFF);
	}

	@Override
	public void setLineStyle(ShapeStyle style)
	{
		if (style.isColorSet())
			lineColor = new Color(style.getColorFormat().getRgb() & 0xFFFFFF);
		// A style width of zero or less still draws a 1-unit line.
		lineWidth = Math.max(1, style.getLineWidth());
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int count)
	{
		Graphics2D graphics = getGraphics();
		graphics.setColor(lineColor);
		graphics.setStroke(new BasicStroke(lineWidth));
		graphics.drawPolyline(xPoints, yPoints, count);
	}

	@Override
	public void fillPolygon(PointList points)
	{
		Graphics2D graphics = getGraphics();
		graphics.setColor(fillColor);
		graphics.fillPolygon(points.xs, points.ys, points.count);
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		Graphics2D graphics = getGraphics();
		graphics.setColor(fillColor);
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	@Override
	public void drawImage(PictureImage image, IntRect bounds)
	{
		// getImage gives null for a metafile or undecodable bytes, and the format is passed along
		// with it.
		drawImage(image.getImage(), bounds, image.getFormat());
	}
}
