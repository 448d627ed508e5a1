package com.selnotia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each name was added. Without counting, a name counts once however often it
 * was added.
 */
public class NameCounter
{
	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	private boolean counting = true;

	public void setCounting(boolean counting)
	{
		this.counting = counting;
	}

	public void add(String name)
	{
		Integer count = this.counts.get(name);
		if (count == null)
			this.counts.put(name, Integer.valueOf(1));
		else if (this.counting)
			this.counts.put(name, Integer.valueOf(count.intValue() + 1));
	}

	/** How often name was added; 0 when never. */
	public int count(String name)
	{
		Integer count = this.counts.get(name);
		return count == null ? 0 : count.intValue();
	}
}
