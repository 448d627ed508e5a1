package com.selnotia.spreadsheet;

/**
 * The cached states of the cells of a sheet.
 */
public class StateCache
{
}
