package com.selnotia.chart;

import java.util.ArrayList;

/**
 * The group contexts that are laid out together, one for each axis group of the plot, in the
 * order they were added; a context's place in it is its index.
 */
class FormatToken
{
	private final ArrayList<GroupContext> contexts = new ArrayList<GroupContext>();

	/**
	 * Appends the context and gives its index.
	 */
	int add(GroupContext context)
	{
		contexts.add(context);
		return contexts.size() - 1;
	}

	int indexOf(GroupContext context)
	{
		return contexts.indexOf(context);
	}

	/**
	 * The number of contexts.
	 */
	int getCount()
	{
		return contexts.size();
	}
}
