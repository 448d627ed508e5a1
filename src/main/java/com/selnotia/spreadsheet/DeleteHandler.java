package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse on its part of the window while it is enabled. The controller tries it after
 * every other handler.
 */
class DeleteHandler extends InputHandler
{
	private boolean enabled;

	DeleteHandler(CellEditController controller, boolean enabled)
	{
		super(controller);
		this.enabled = enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public boolean isApplicable()
	{
		return enabled && super.isApplicable();
	}
}
