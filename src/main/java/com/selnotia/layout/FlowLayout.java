package com.selnotia.layout;

import com.selnotia.pool.SheetRenderer;
import com.selnotia.view.Flow;

/**
 * The flow of a sheet shown in an edit host: the renderer of the sheet draws through the host.
 */
public class FlowLayout implements Flow
{
	private final EditHost host;

	public FlowLayout(EditHost host)
	{
		this.host = host;
	}

	/**
	 * The view the renderer draws through: the host of the flow.
	 */
	public EditHost createView(SheetRenderer renderer)
	{
		return host;
	}

	public EditHost getHost()
	{
		return host;
	}
}
