package com.selnotia.style;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;

/**
 * Defines text rendering service interface.
 */
public abstract class BaseRenderer extends AbstractValue
{
	/** Font ascent. */
	public int ascent;

	/** Font leading. */
	public int leading;

	/** Font descent. */
	public int descent;
	
	private IntRect bounds = new IntRect();

	private LayoutHelper layout;
	
	/** 
	 * Format of the associated paint canvas.
	 */
	protected transient FontFormat canvas;
	
	/** Current DPI. */
	protected int dpi = 96;

	/**
	 * Base for DPI.
	 */
	protected int baseDpi = 100;

	private EngineContext owner;
	
	public BaseRenderer(EngineContext owner)
	{
		// this is handed to LayoutHelper before any subclass constructor has run, so subclass
		// fields are still unset at that point.
		layout = new LayoutHelper(this, owner);
		this.owner = owner;
	}
	/**
	 * Returns 96 - the default DPI for horizontal resolution.
	 */
	public final int getDefaultDpiX()
	{
		// This is a constant and does not follow the dpi field.
		return 96;
	}
	
	/**
	 * Returns 96 - the default DPI for vertical resolution.
	 */
	public final int getDefaultDpiY()
	{
		return 96;
	}
	
	/**
	 * Common method to reset renderer states.
	 */
	public void reset()
	{
	}
	
	/**
	 * Paints text using specified font format.
	 * 
	 * @param fmt
	 *            the format of the text to paint.
	 * @param ctx
	 *            the engine context.
	 * @param dpiY
	 *            DPI passed on as the horizontal DPI.
	 */
	public void paint(FontFormat fmt, EngineContext ctx, int dpiY)
	{
		// ctx is not passed on. paintText receives a null RenderContext and the default vertical
		// DPI.
		paintText(fmt, null, dpiY, getDefaultDpiY());
	}

	/**
	 * Paints text using specified font format.
	 * 
	 * @param fmt
	 *            the format of the text to paint.
	 */
	public abstract void paintText(FontFormat fmt, RenderContext context, int dpiX, int dpiY);
	
	/**
	 * Returns the width of the specified character in pixels.
	 */
	public abstract int getCharWidth(char c);
	
	/**
	 * Measures the characters of the text buffer.
	 * 
	 * @param str
	 *            the text buffer
	 * @param start
	 *            int
	 * @param end
	 *            int
	 * @return int
	 */
	public int getTextWidth(TextBuffer str, int start, int end)
	{
		return measureText(str.chars, start, end - start); 
	}
	
	/**
	 * Calculates the size of the specified substring of the char buffer
	 */
	public abstract int measureText(char chars[], int start, int len);
	
	/**
	 * Returns font ascent.
	 */
	public int getAscent()
	{
		return ascent;
	}

	/**
	 * Returns font descent.
	 */
	public int getDescent()
	{
		return descent;
	}
	
	/**
	 * Returns the format of the associated paint canvas.
	 */
	public FontFormat getCanvas()
	{
		return canvas;
	}

	/**
	 * Returns current DPI.
	 */
	public int getDpi()
	{
		return dpi;
	}

	/**
	 * Returns base for DPI.
	 */
	public int getBaseDpi()
	{
		return baseDpi;
	}

	/**
	 * Returns if it has been initialized correctly.
	 */
	public abstract boolean isReady();
	

}
