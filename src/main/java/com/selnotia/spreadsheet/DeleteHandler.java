package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse where a drag clears cells. The controller tries it last, and only while it is
 * enabled.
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
