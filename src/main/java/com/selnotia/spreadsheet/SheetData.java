package com.selnotia.spreadsheet;

/**
 * The data of a sheet kept beside its cells.
 */
public class SheetData
{
}
