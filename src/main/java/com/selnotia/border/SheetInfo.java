package com.selnotia.border;

/**
 * The information a book keeps on a sheet of a view.
 */
public class SheetInfo extends com.selnotia.spreadsheet.SheetInfo
{
}
