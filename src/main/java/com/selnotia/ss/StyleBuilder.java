package com.selnotia.ss;

import java.util.ArrayList;

/**
 * Collects the parts of a style, in the order they are made.
 */
public class StyleBuilder
{
	private final ArrayList<StyleBuilderPart> parts = new ArrayList<StyleBuilderPart>();

	/**
	 * A new, empty part, added after the parts made before it.
	 */
	public StyleBuilderPart newPart()
	{
		StyleBuilderPart part = new StyleBuilderPart();
		parts.add(part);
		return part;
	}
}
