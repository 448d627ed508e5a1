package com.selnotia.layout;

import com.selnotia.ss.SheetContext2;

/**
 * The formatter of a sheet layout: the format type the sheet is shown with, and the edit host that
 * shows it.
 */
public class SheetFormatter
{
	private final SheetLayout model;
	private EditHost host;
	private short type;

	public SheetFormatter(SheetLayout model, EditHost host)
	{
		this.model = model;
		this.host = host;
	}

	/**
	 * Shows the layout through host; the formatter becomes the active one of the engine of its
	 * sheet.
	 */
	public void attach(EditHost host)
	{
		this.host = host;
		SheetContext2 context = model.getSheet().getContext();
		if (context != null && context.engine != null && context.engine.getFormatTable() != null)
			context.engine.getFormatTable().setActive(this);
	}

	/**
	 * The host the layout is shown through, or null.
	 */
	public EditHost getHost()
	{
		return host;
	}

	public SheetLayout getModel()
	{
		return model;
	}

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	/**
	 * Brings the layout, and the sheet that the host works for, up to date.
	 */
	public void refresh()
	{
		model.refresh();
		if (host != null && host.getClient() != null)
			host.getClient().tryRefresh();
	}

	/**
	 * Asks the host for a repaint of the whole view.
	 */
	public void repaint()
	{
		if (host != null)
			host.repaint(2);
	}
}
