package com.selnotia.spreadsheet;

/**
 * The information on a sheet that the workbook keeps.
 */
public class SheetInfo
{
}
