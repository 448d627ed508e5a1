package com.selnotia.util;

/**
 * The exception of formula compiling and evaluation. Its message names the failure
 * ("BadFormula", "TooManyItems", ...).
 */
public class FormulaException extends Exception
{

	public FormulaException(String message)
	{
		super(message);
	}
}
