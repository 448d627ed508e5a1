package com.selnotia.spreadsheet;

/**
 * The undo entry of an action on a sheet window: the window and the action it undoes.
 */
public class DrawingObject2
{
	private final SheetContext context;

	private final int action;

	private DrawingObject2(SheetContext context, int action)
	{
		this.context = context;
		this.action = action;
	}

	/**
	 * Starts the undo entry of the action with the index.
	 */
	public static DrawingObject2 createListByIndex(SheetContext context, int action)
	{
		return new DrawingObject2(context, action);
	}
}
