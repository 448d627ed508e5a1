package com.selnotia.pool;

import com.selnotia.layout.EditHost;

/**
 * The renderer of a sheet shown in a view: it draws with its settings through the edit host of
 * the sheet's flow.
 */
public class SheetRenderer
{
	private final SheetSettings options;
	private final SheetEnv env;
	private EditHost view;

	public SheetRenderer(SheetSettings options, SheetEnv env)
	{
		this.options = options;
		this.env = env;
	}

	public SheetSettings getOptions()
	{
		return options;
	}

	public SheetEnv getEnv()
	{
		return env;
	}

	/**
	 * The host the renderer draws through, or null before one is set.
	 */
	public EditHost getView()
	{
		return view;
	}

	public void setView(EditHost view)
	{
		this.view = view;
	}

	/**
	 * Draws the sheet again: the whole view is repainted.
	 */
	public void refresh()
	{
		if (view != null)
			view.repaint(2);
	}
}
