package com.selnotia.util;

/**
 * Thrown when a record or a reference read from a file is not valid.
 */
public class RecordException extends SheetException {

	public RecordException() {
		super((String) null);
	}

	public RecordException(String message) {
		super(message);
	}

	public RecordException(Throwable cause) {
		super(cause);
	}
}
