package com.selnotia.ss;

/**
 * Brings a sheet shown by a sheet model up to date: its data is marked stale, its layout is
 * refreshed and the model is repainted.
 */
public class SheetUpdater
{
	private final SheetModel model;

	public SheetUpdater(SheetModel model)
	{
		this.model = model;
	}

	/**
	 * Updates the sheet; mode 0 is the plain update.
	 */
	public void update(SheetBase sheet, short mode)
	{
		sheet.invalidate();
		sheet.refreshLayout();
		model.repaint();
	}
}
