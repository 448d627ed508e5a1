package com.selnotia.spreadsheet;

/**
 * The saved state of a sheet that an undoable edit restores.
 */
public class StateHolder
{
}
