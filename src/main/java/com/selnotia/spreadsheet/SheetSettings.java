package com.selnotia.spreadsheet;

/**
 * The settings of a sheet that are kept with it.
 */
public class SheetSettings
{
}
