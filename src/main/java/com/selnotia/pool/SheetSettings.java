package com.selnotia.pool;

/**
 * The settings a sheet is rendered with.
 */
public class SheetSettings extends com.selnotia.spreadsheet.SheetSettings
{
}
