package com.selnotia.border;

/**
 * The page setup of a sheet of a view.
 */
public class PageSetup extends com.selnotia.spreadsheet.PageSetup
{
}
