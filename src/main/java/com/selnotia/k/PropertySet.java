package com.selnotia.k;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a property set stream.
 */
public class PropertySet
{
	private final List<PropertySection> sections = new ArrayList<PropertySection>();

	public List<PropertySection> getSections()
	{
		return this.sections;
	}
}
