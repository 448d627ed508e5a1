/*
 * Keeps buckets of cell ranges both in insertion order and by key. addOrMerge first strips every
 * stored range that matches an incoming one. It then either merges the incoming bucket into the
 * one already held for that key, or registers it as new. size and get index the insertion-ordered
 * list.
 */
package com.selnotia.rules;

import com.selnotia.spreadsheet.CellRange2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Structured collection of CellRange2 with specific consideration of potential
 * key collisions.
 */
public class CellBucketMap
{
	private List<CellBucket> buckets = new ArrayList<CellBucket>();
	private HashMap<Integer, CellBucket> bucketsByKey = new HashMap<Integer, CellBucket>();

	public CellBucket addOrMerge(CellBucket cb)
	{
		int key = cb.key;
		CellBucket entry = null;

		CellRange2[] array = new CellRange2[cb.items.size()];
		cb.items.toArray(array);
		// Runs before the merge, so an incoming range replaces any matching range already stored,
		// including one in the bucket it is about to join.
		removeMatching(array);

		if (bucketsByKey.containsKey(cb.key))
		{
			entry = bucketsByKey.get(cb.key);
			entry.mergeFrom(cb);
		}
		else
		{
			buckets.add(cb);
			bucketsByKey.put(key, cb);
		}

		// On a key collision this returns the bucket already held, not the argument, so callers
		// should keep using the returned bucket.
		if (entry == null)
			return cb;
		else
			return entry;
	}

	public void removeMatching(CellRange2[] array)
	{
		Iterator<Map.Entry<Integer, CellBucket>> iter = bucketsByKey
				.entrySet().iterator();
		while (iter.hasNext())
		{
			CellBucket cb = iter.next().getValue();
			cb.removeMatching(array);
		}
	}

	public int size()
	{
		return buckets.size();
	}

	public CellBucket get(int index)
	{
		return buckets.get(index);
	}
}
