package com.selnotia.border;

import com.selnotia.render.ImageOptions;
import com.selnotia.style.IndexedPalette;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.TextBuffer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A drawing surface over a java.awt Graphics, as the spreadsheet component paints with it.
 * Surfaces are pooled: init binds one to the component and the graphics it paints on, reset
 * unbinds it, and next links the free surfaces of a pool.
 */
public abstract class Graphics2
{
	/** The next free surface of the pool that holds this one, or null. */
	public Graphics2 next;

	protected Component component;
	protected Graphics graphics;
	protected ImageOptions imageOptions;
	protected boolean snap;
	protected FormatEnv env;

	/** The colours that setPenColor, setBrushColor and setTextColor take by index. */
	protected final IndexedPalette palette = new IndexedPalette();
	private int penColor;
	private int brushColor;
	private int textColor;
	private FontInfo font;
	private short shapeMode;
	private AbstractBorder border;

	/**
	 * Binds the surface to the component and graphics it paints on; snap puts coordinates on
	 * whole device pixels.
	 */
	public void init(Component component, Graphics graphics, ImageOptions imageOptions, boolean snap, FormatEnv env)
	{
		this.component = component;
		this.graphics = graphics;
		this.imageOptions = imageOptions;
		this.snap = snap;
		this.env = env;
	}

	/**
	 * Unbinds the surface, so that the pool can hand it out again.
	 */
	public void reset()
	{
		component = null;
		graphics = null;
		imageOptions = null;
		snap = false;
		env = null;
	}

	public Component getComponent()
	{
		return component;
	}

	public Graphics getGraphics()
	{
		return graphics;
	}

	public FormatEnv getFormatEnv()
	{
		return env;
	}

	/**
	 * Fills the handle rectangles of the overlay, placed at x, y of the surface; handles outside the
	 * area of the given width and height are left out.
	 */
	public void drawHandles(Overlay overlay, int x, int y, int width, int height)
	{
		if (graphics == null)
			return;
		for (int i = 0; i < overlay.size(); i++)
		{
			Rect handle = overlay.get(i);
			if (handle.intersects(0, 0, width, height))
				graphics.fillRect(x + handle.left, y + handle.top, handle.width, handle.height);
		}
	}

	/**
	 * The pen, brush and text colours, font and shape mode, for setState to put back.
	 */
	public GraphicsState getState()
	{
		return new GraphicsState(penColor, brushColor, textColor, font, shapeMode);
	}

	public void setState(GraphicsState state)
	{
		penColor = state.penColor;
		brushColor = state.brushColor;
		textColor = state.textColor;
		font = state.font;
		shapeMode = state.shapeMode;
	}

	public AbstractBorder getBorder()
	{
		return border;
	}

	public void setBorder(AbstractBorder border)
	{
		this.border = border;
	}

	/**
	 * Lines are drawn in the palette colour of the given index.
	 */
	public void setPenColor(int index)
	{
		penColor = palette.getColor(index);
	}

	/**
	 * Fills are made in the palette colour of the given index.
	 */
	public void setBrushColor(int index)
	{
		brushColor = palette.getColor(index);
	}

	/**
	 * Fills are made in the colour of the given red, green and blue.
	 */
	public void setBrushRgb(int red, int green, int blue)
	{
		brushColor = IndexedPalette.rgb(red, green, blue);
	}

	/**
	 * Text is drawn in the palette colour of the given index.
	 */
	public void setTextColor(int index)
	{
		textColor = palette.getColor(index);
	}

	public void setFont(FontInfo font)
	{
		this.font = font;
	}

	public FontInfo getFont()
	{
		return font;
	}

	public short getShapeMode()
	{
		return shapeMode;
	}

	/**
	 * How paintShape paints: mode 0 draws the outline of the rectangle, any other mode fills it.
	 */
	public void setShapeMode(short shapeMode)
	{
		this.shapeMode = shapeMode;
	}

	private static Color toColor(int rgb)
	{
		return new Color(rgb & 0xFFFFFF);
	}

	public void fillRect(int x, int y, int width, int height)
	{
		if (graphics == null)
			return;
		graphics.setColor(toColor(brushColor));
		graphics.fillRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		if (graphics == null)
			return;
		graphics.setColor(toColor(penColor));
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Paints the rectangle x, y, width, height in the brush colour, as the shape mode says.
	 */
	public void paintShape(int x, int y, int width, int height)
	{
		if (graphics == null)
			return;
		graphics.setColor(toColor(brushColor));
		if (shapeMode == 0)
			graphics.drawRect(x, y, width, height);
		else
			graphics.fillRect(x, y, width, height);
	}

	private FontMetrics metrics()
	{
		if (font != null)
			return graphics.getFontMetrics(font.toAwtFont());
		return graphics.getFontMetrics();
	}

	/**
	 * The width of the text in the current font.
	 */
	public int textWidth(TextBuffer text)
	{
		return substringWidth(text, 0, text.length);
	}

	/**
	 * The width of length characters of the text from start, in the current font.
	 */
	public int substringWidth(TextBuffer text, int start, int length)
	{
		if (graphics == null)
			return 0;
		return metrics().charsWidth(text.chars, start, length);
	}

	/**
	 * Draws the text in the text colour and current font from the top left of the rectangle,
	 * clipped to it.
	 */
	public void drawText(TextBuffer text, Rect rect, long flags)
	{
		if (graphics == null)
			return;
		Graphics g = graphics.create();
		try
		{
			g.clipRect(rect.left, rect.top, rect.width(), rect.height());
			if (font != null)
				g.setFont(font.toAwtFont());
			g.setColor(toColor(textColor));
			FontMetrics metrics = g.getFontMetrics();
			g.drawChars(text.chars, 0, text.length, rect.left, rect.top + metrics.getAscent());
		}
		finally
		{
			g.dispose();
		}
	}
}
