package com.selnotia.util;

/**
 * The exception of formula compiling and evaluation, as sheet operations throw it. Its message
 * names the failure ("BadFormula", "TooManyItems", ...).
 */
public class FormulaException extends SheetException
{

	public FormulaException(String message)
	{
		super(message);
	}
}
