package com.selnotia.core;

/**
 * The options that the drawing of a sheet is made with: whether its shapes are laid out at all.
 * A drawing whose options are disabled keeps no nodes for its shapes.
 */
public class DrawingOptions
{
	private final boolean enabled;

	public DrawingOptions(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
