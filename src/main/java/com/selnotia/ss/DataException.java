package com.selnotia.ss;

import com.selnotia.util.CellException;

/**
 * Thrown when the records of a list sheet are asked for an item they do not hold.
 */
public class DataException extends CellException {

	/** Message of an item type or index that names no item. */
	public static final String BAD_INDEX = "BadIndex";

	public DataException(String message) {
		super(message);
	}
}
