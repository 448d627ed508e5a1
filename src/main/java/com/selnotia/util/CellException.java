package com.selnotia.util;

/**
 * Thrown when an item of a sheet cannot read or write the value of a cell; the message names the
 * failure.
 */
public class CellException extends BookException {

	public CellException(String message) {
		super(message);
	}
}
