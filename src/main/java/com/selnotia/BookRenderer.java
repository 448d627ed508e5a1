package com.selnotia;

import com.selnotia.style.BaseRenderer;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RenderContext;
import com.selnotia.util.EngineContext;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * The text renderer of a workbook's views: it measures text in the font of a cell with the
 * metrics of the screen fonts, which the engine context caches.
 */
public class BookRenderer extends BaseRenderer
{
	private final EngineContext context;

	private FontMetrics metrics;

	public BookRenderer(EngineContext context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * Takes fmt as the font that text is measured in, at dpiY: the font height is in twips.
	 */
	@Override
	public void paintText(FontFormat fmt, RenderContext renderContext, int dpiX, int dpiY)
	{
		canvas = fmt;
		dpi = dpiY;
		String name = fmt.getFontName() != null ? fmt.getFontName() : Font.SANS_SERIF;
		int size = Math.max(1, Math.round(fmt.getHeight() * dpiY / 1440f));
		metrics = FontCache.getInstance(context).getFont(name, size, fmt.isBold(), fmt.isItalic()).metrics;
		ascent = metrics.getAscent();
		descent = metrics.getDescent();
		leading = metrics.getLeading();
	}

	@Override
	public int getCharWidth(char c)
	{
		return metrics != null ? metrics.charWidth(c) : 0;
	}

	@Override
	public int measureText(char[] chars, int start, int len)
	{
		return metrics != null ? metrics.charsWidth(chars, start, len) : 0;
	}

	/**
	 * True once a font was set with paintText.
	 */
	@Override
	public boolean isReady()
	{
		return metrics != null;
	}
}
