package com.selnotia.input;

/**
 * Handles the mouse on one part of the window of an input controller, such as a header or the
 * cells. The window lays out the parts and gives each handler the bounds of its part; a handler
 * applies while the mouse is inside them.
 */
public abstract class InputHandler
{
	protected final InputController controller;

	private int left;

	private int top;

	private int right;

	private int bottom;

	protected InputHandler(InputController controller)
	{
		this.controller = controller;
	}

	/**
	 * Sets the part of the window that the handler handles; right and bottom are exclusive.
	 */
	public void setBounds(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Whether the mouse is over the part of the window that the handler handles.
	 */
	public boolean isApplicable()
	{
		int x = controller.getHost().getMouseX();
		int y = controller.getHost().getMouseY();
		return x >= left && x < right && y >= top && y < bottom;
	}
}
