package com.selnotia.spreadsheet;

/**
 * A block of rows of a sheet, as a painter lays them out.
 */
public class RowBlock
{
}
