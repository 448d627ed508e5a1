package com.selnotia.util;

/**
 * Thrown when a record or a reference read from a file is not valid.
 */
public class RecordException extends Exception {

	public RecordException() {
		super();
	}

	public RecordException(String message) {
		super(message);
	}

	public RecordException(Throwable cause) {
		super(cause);
	}
}
