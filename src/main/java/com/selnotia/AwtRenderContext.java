package com.selnotia;

import com.selnotia.h.Workbook;
import com.selnotia.style.BaseFlags;
import com.selnotia.style.Box;
import com.selnotia.style.CellFormat;
import com.selnotia.style.DrawingEffect;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.PointList;
import com.selnotia.style.RenderContext;
import com.selnotia.util.EngineContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;

/**
 * A RenderContext that draws on a java.awt Graphics2D. Fills take the colour of the current
 * target, outlines and lines the colour and thickness of the current path; drawFrame narrows the
 * clip, reset puts back the clip the context was made with, and flushPending undoes the last
 * drawFrame. A clip is put back where it was on the device, whatever translation came between.
 * Groups save and restore the transformation and clip. It draws turned text (flag 2).
 */
public class AwtRenderContext extends RenderContext
{
	private Graphics2D graphics;
	private Shape baseClip;
	private AffineTransform baseTransform;
	private final java.util.Deque<Object[]> clips = new java.util.LinkedList<Object[]>();
	private final ArrayDeque<Object[]> groups = new ArrayDeque<Object[]>();
	private final PainterState pathBuilder = new PainterState();
	private FontMetrics metrics;
	private short lineStyle = 1;
	private boolean ownsGraphics;

	/**
	 * font is the component painted on, clip the Graphics2D to draw on.
	 */
	@Override
	public void init(Object font, Object clip, Workbook book, boolean printing, EngineContext engineContext)
	{
		super.init(font, clip, book, printing, engineContext);
		setFlag2(true);
		this.graphics = (Graphics2D) clip;
		this.ownsGraphics = false;
		this.baseClip = graphics != null ? graphics.getClip() : null;
		this.baseTransform = graphics != null ? graphics.getTransform() : null;
		this.clips.clear();
		this.groups.clear();
		this.pathBuilder.reset();
		this.metrics = graphics != null ? graphics.getFontMetrics() : null;
	}

	public Graphics2D getGraphics()
	{
		return graphics;
	}

	@Override
	public void release()
	{
		super.release();
		if (ownsGraphics && graphics != null)
			graphics.dispose();
		this.ownsGraphics = false;
		this.graphics = null;
		this.metrics = null;
	}

	/**
	 * The foreground of the current target: an rgb value with its alpha (a negative int), or a
	 * palette index, looked up in the palette of the surface's document when there is one, else
	 * in the default palette.
	 */
	private Color fillColor()
	{
		BaseFlags target = getTarget();
		int color = target != null ? target.getForeground() : 0;
		if (color < 0)
			return new Color(color & 0xFFFFFF);
		return paletteColor(color);
	}

	/**
	 * The colour of the palette index, in the palette of the surface's document when there is one,
	 * else in the default palette.
	 */
	private Color paletteColor(int index)
	{
		if (getSheet() != null && getSheet().getDocument() != null)
			index = getDocument().getColor(index);
		else
			index = new IndexedPalette().getColor(index);
		return new Color(index & 0xFFFFFF);
	}

	/**
	 * A colour given by its palette index is looked up in the palette, any other by its rgb.
	 */
	private Color awtColor(com.selnotia.style.RgbColor color)
	{
		return color.isIndexed() ? paletteColor(color.getIndex()) : new Color(color.getRgb() & 0xFFFFFF);
	}

	private void useFill()
	{
		graphics.setColor(fillColor());
	}

	private void useStroke()
	{
		Color color = Color.black;
		int width = 1;
		if (pathTarget != null)
		{
			if (pathTarget.getColorFormat() != null)
				color = awtColor(pathTarget.getColorFormat());
			if (pathTarget instanceof CellFormat)
				width = Math.max(1, toDeviceX(((CellFormat) pathTarget).getThickness()));
		}
		graphics.setColor(color);
		graphics.setStroke(new BasicStroke(width));
	}

	@Override
	public void beginGroup()
	{
		groups.push(new Object[] { graphics.getTransform(), graphics.getClip() });
	}

	@Override
	public void endGroup()
	{
		if (!groups.isEmpty())
		{
			Object[] state = groups.pop();
			graphics.setTransform((AffineTransform) state[0]);
			graphics.setClip((Shape) state[1]);
		}
	}

	@Override
	public void fillRect(int x, int y, int width, int height)
	{
		useFill();
		graphics.fillRect(x, y, width, height);
	}

	@Override
	public void fillRoundRect(int x1, int y1, int x2, int y2, int arcWidth, int arcHeight)
	{
		useFill();
		graphics.fillRoundRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), arcWidth, arcHeight);
	}

	@Override
	public void drawRect(int x, int y, int width, int height)
	{
		useStroke();
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Fills a rounded rectangle.
	 */
	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		useFill();
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * Outlines a rounded rectangle.
	 */
	@Override
	public void drawEllipse(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		useStroke();
		graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * Fills an ellipse.
	 */
	@Override
	public void drawLine(int x, int y, int width, int height)
	{
		useFill();
		graphics.fillOval(x, y, width, height);
	}

	/**
	 * Outlines an ellipse.
	 */
	@Override
	public void drawSegment(int x, int y, int width, int height)
	{
		useStroke();
		graphics.drawOval(x, y, width, height);
	}

	/**
	 * Narrows the clip to the rectangle; flushPending undoes it.
	 */
	@Override
	public void drawFrame(int x, int y, int width, int height)
	{
		clips.push(new Object[] { graphics.getTransform(), graphics.getClip() });
		graphics.clipRect(x, y, width, height);
	}

	/**
	 * The current clip.
	 */
	@Override
	public Box getBounds()
	{
		Rectangle r = graphics.getClipBounds();
		return r != null ? new Box(r.x, r.y, r.width, r.height) : new Box(0, 0, getWidthPx(), getHeightPx());
	}

	@Override
	public void reset()
	{
		clips.clear();
		setClipAt(baseTransform, baseClip);
	}

	@Override
	public void flushPending()
	{
		if (!clips.isEmpty())
		{
			Object[] saved = clips.pop();
			setClipAt((AffineTransform) saved[0], (Shape) saved[1]);
		}
	}

	/**
	 * Sets a clip given in the user space of the transformation, keeping the current one.
	 */
	private void setClipAt(AffineTransform transform, Shape clip)
	{
		AffineTransform current = graphics.getTransform();
		graphics.setTransform(transform);
		graphics.setClip(clip);
		graphics.setTransform(current);
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int offset, int count)
	{
		useFill();
		if (offset == 0)
			graphics.fillPolygon(xPoints, yPoints, count);
		else
		{
			int[] xs = new int[count], ys = new int[count];
			System.arraycopy(xPoints, offset, xs, 0, count);
			System.arraycopy(yPoints, offset, ys, 0, count);
			graphics.fillPolygon(xs, ys, count);
		}
	}

	@Override
	public void drawBlock(PointList points)
	{
		useFill();
		graphics.fillPolygon(points.xs, points.ys, points.count);
	}

	@Override
	public void drawBlockOutline(PointList points)
	{
		useStroke();
		graphics.drawPolygon(points.xs, points.ys, points.count);
	}

	/**
	 * Draws a line from (x1, y1) to (x2, y2).
	 */
	@Override
	public void drawArc(int x1, int y1, int x2, int y2)
	{
		useStroke();
		graphics.drawLine(x1, y1, x2, y2);
	}

	@Override
	public void drawPolyPoints(int[] xPoints, int[] yPoints, int count)
	{
		useStroke();
		graphics.drawPolyline(xPoints, yPoints, count);
	}

	/**
	 * The width of the widest character of the current font.
	 */
	@Override
	public int getMeasure()
	{
		return metrics != null ? metrics.getMaxAdvance() : 0;
	}

	@Override
	public int measureChars(char[] text, int start, int count)
	{
		return metrics != null && count > 0 ? metrics.charsWidth(text, start, count) : 0;
	}

	@Override
	public int measureCharsAt(char[] text, int start, int len, int flags)
	{
		return measureChars(text, start, len);
	}

	@Override
	public int measureChar(char c)
	{
		return metrics != null ? metrics.charWidth(c) : 0;
	}

	@Override
	public int getHeight()
	{
		return metrics != null ? metrics.getHeight() : 0;
	}

	@Override
	public int getAscent()
	{
		return metrics != null ? metrics.getAscent() : 0;
	}

	@Override
	public int getDescent()
	{
		return metrics != null ? metrics.getDescent() : 0;
	}

	@Override
	public void drawChars(char[] text, int start, int count, int x, int y)
	{
		if (color != null)
			graphics.setColor(awtColor(color));
		graphics.drawChars(text, start, count, x, y);
	}

	/**
	 * Draws the characters turned by angle radians about (x, y).
	 */
	@Override
	public void drawCharsRotated(char[] text, int start, int count, int x, int y, double angle)
	{
		AffineTransform saved = graphics.getTransform();
		graphics.rotate(angle, x, y);
		drawChars(text, start, count, x, y);
		graphics.setTransform(saved);
	}

	@Override
	public int getUnderlineOffset()
	{
		return metrics != null ? Math.max(1, metrics.getDescent() / 2) : 1;
	}

	/**
	 * Sets the font: the font height is in twips, scaled by percent and the zoom, and drawn at the
	 * resolution of the device (an AWT font size counts pixels of the user space; a context with no
	 * resolution yet draws in that space's own 72 to the inch).
	 */
	@Override
	public void applyStyle(FontFormat style, int percent, int spacing)
	{
		if (graphics == null || style == null)
			return;
		int awtStyle = (style.bold ? Font.BOLD : 0) | (style.italic ? Font.ITALIC : 0);
		int resolution = getResolution() > 0 ? getResolution() : 72;
		float points = style.height / 20f * resolution / 72f * percent / 100f * getZoomPercent() / 100f;
		String name = style.fontName != null ? style.fontName : Font.SANS_SERIF;
		graphics.setFont(new Font(name, awtStyle, 1).deriveFont(Math.max(1f, points)));
		metrics = graphics.getFontMetrics();
	}

	@Override
	public RenderContext copy()
	{
		AwtRenderContext copy = new AwtRenderContext();
		copy.init(null, graphics != null ? graphics.create() : null, getSheet(), printing, null);
		copy.ownsGraphics = copy.graphics != null;
		return copy;
	}

	/**
	 * The transformation that moveTo offsets, created once and reused.
	 */
	@Override
	public DrawingEffect getPathBuilder()
	{
		pathBuilder.reset();
		return pathBuilder;
	}

	/**
	 * Applies the transformation to all later drawing.
	 */
	@Override
	public DrawingEffect appendPath(DrawingEffect effect)
	{
		graphics.transform(((PainterState) effect).getTransform());
		return effect;
	}

	@Override
	public float scaleFloat(float value)
	{
		return value * getZoomPercent() / 100f;
	}

	@Override
	public short getLineStyle()
	{
		return lineStyle;
	}

	/**
	 * Sets the line style and returns the one it replaces.
	 */
	@Override
	public short setLineStyle(short lineStyle)
	{
		short previous = this.lineStyle;
		this.lineStyle = lineStyle;
		return previous;
	}

	/**
	 * Draws the image scaled into the bounds; a picture that could not be decoded draws nothing.
	 */
	@Override
	public void drawImage(java.awt.Image image, com.selnotia.style.IntRect bounds, int format)
	{
		if (image != null && graphics != null)
			graphics.drawImage(image, bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight(), null);
	}
}
