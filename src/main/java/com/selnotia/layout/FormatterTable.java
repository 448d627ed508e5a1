package com.selnotia.layout;

/**
 * The formatters of the sheet views that an engine serves. The active one is the formatter last
 * attached to an edit host, that of the view shown last.
 */
public class FormatterTable
{
	private SheetFormatter active;

	/**
	 * The formatter of the view shown last, or null before a formatter is attached to a host.
	 */
	public SheetFormatter getActive()
	{
		return active;
	}

	public void setActive(SheetFormatter formatter)
	{
		this.active = formatter;
	}
}
