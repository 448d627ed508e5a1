package com.selnotia;

import com.selnotia.border.Graphics2;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * The drawing surface that GraphicsHelper pools for the components.
 */
public class GraphicsImpl extends Graphics2
{
	/** The resolution assumed where no screen can be asked, in dots per inch. */
	private static final int DEFAULT_RESOLUTION = 96;

	/**
	 * The size, in pixels, of one inch on the screen that shows the component; thumbnails are
	 * sized in percents of it.
	 */
	public static int getBaseSize(Component component)
	{
		if (GraphicsEnvironment.isHeadless())
			return DEFAULT_RESOLUTION;
		Toolkit toolkit = component != null ? component.getToolkit() : Toolkit.getDefaultToolkit();
		return toolkit.getScreenResolution();
	}
}
