package com.selnotia.spreadsheet;

/**
 * A block of the cells of a sheet, as a painter lays them out.
 */
public class CellBlock
{
	/**
	 * The blocks that a sheet reuses.
	 */
	public static class Pool
	{
	}
}
