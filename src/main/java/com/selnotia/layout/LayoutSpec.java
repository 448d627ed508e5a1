package com.selnotia.layout;

/**
 * How a view is laid out on a sheet: the anchor it hangs on and its placement there.
 */
public final class LayoutSpec
{
	/**
	 * The place a view is anchored to.
	 */
	public interface Anchor
	{
	}

	/**
	 * How a view is placed at its anchor.
	 */
	public interface Placement
	{
	}

	private LayoutSpec()
	{
	}
}
