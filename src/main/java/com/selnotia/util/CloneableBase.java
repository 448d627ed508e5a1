package com.selnotia.util;

/**
 * Base of the Const objects of the workbook facade, whose failures are BadRefExceptions.
 */
public abstract class CloneableBase extends ConstBase {

	public static void throwBadArgument() throws BadRefException {
		throw new BadRefException("InvalidArgument");
	}
}
