package com.selnotia.spreadsheet;

/**
 * A region of merged cells.
 */
public class MergeRegion
{
	/**
	 * The merged regions of a sheet.
	 */
	public static class Index
	{
	}
}
