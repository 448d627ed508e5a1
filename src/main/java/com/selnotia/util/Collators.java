package com.selnotia.util;

/**
 * The collator that texts are compared with where no format context gives one: the collator of
 * the default code's tables.
 */
public final class Collators
{
	private static RuleBasedCollator defaultCollator;

	private Collators()
	{
	}

	public static synchronized TextCollator getDefault()
	{
		if (defaultCollator == null)
			defaultCollator = RuleBasedCollator.create(null, CodeUtil.getDefaultCode(), 0);
		return defaultCollator;
	}
}
