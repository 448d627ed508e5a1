package com.selnotia.drawing;

import com.selnotia.AwtRenderContext;
import com.selnotia.util.EngineContext;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The render context a view falls back on when its surface gives none: an AwtRenderContext on
 * the Graphics2D of a one-pixel offscreen image, at 96 pixels per inch (the screen resolution a
 * worksheet converts row heights with). It measures text as the screen does; what it draws is not
 * shown.
 */
public class DefaultRenderContext extends AwtRenderContext
{
	public static final int RESOLUTION = 96;

	public DefaultRenderContext(EngineContext context)
	{
		Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		init(null, graphics, null, false, context);
		setBaseSize(RESOLUTION, RESOLUTION);
	}
}
