package com.selnotia.spreadsheet;

/**
 * The layout of the rows and columns of a sheet.
 */
public class SheetLayout
{
}
