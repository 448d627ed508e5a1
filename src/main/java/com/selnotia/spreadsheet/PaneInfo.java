package com.selnotia.spreadsheet;

/**
 * The panes of a sheet window.
 */
public class PaneInfo
{
	/**
	 * The state of the panes of a sheet: split, frozen or single.
	 */
	public static class State
	{
	}
}
