package com.selnotia.util;

/**
 * The exception of sheet operations: filters, range copies, pivot layout and cell editing. It
 * carries either a message naming the failure ("BadRC", "LockedCells", ...) or a numeric error
 * code, which its message then names. It is the engine's XlsException as sheet operations
 * throw it.
 */
public class SheetException extends NoValueException
{

	/** Message of the failure of a cell-level accessor on a sheet that holds no cell data. */
	public static final String NOT_CELL_DATA = "NotCellData";

	/** Message of an action that the protection of the sheet does not allow. */
	public static final String NOT_ALLOWED = "NotAllowed";

	public SheetException(String message)
	{
		super(message);
	}

	public SheetException(short code)
	{
		super(code);
	}

	public SheetException(Throwable cause)
	{
		super(cause);
	}
}
