package com.selnotia.ss;

/**
 * The records of a pivot table, as far as its areas refer to them.
 */
public class PivotRecords
{
	/**
	 * A reference from a record to a field of the pivot cache, by the field's index in the cache.
	 */
	public static class FieldRef
	{
		public int cacheIndex;
	}
}
