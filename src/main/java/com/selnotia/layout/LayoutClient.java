package com.selnotia.layout;

/**
 * The context an edit host works for: it tells whether it can take edits and brings the sheet
 * up to date.
 */
public interface LayoutClient
{
	boolean isAvailable();

	/**
	 * Updates the sheet; false when the update failed.
	 */
	boolean tryRefresh();
}
