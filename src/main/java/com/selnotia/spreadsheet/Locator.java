package com.selnotia.spreadsheet;

/**
 * Finds the cell under a position on a sheet.
 */
public class Locator
{
	/**
	 * The positions of a sheet that were located last.
	 */
	public static class Cache
	{
	}
}
