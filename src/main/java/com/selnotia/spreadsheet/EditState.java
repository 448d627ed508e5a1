package com.selnotia.spreadsheet;

/**
 * The state of the cell edit of a sheet.
 */
public class EditState
{
}
