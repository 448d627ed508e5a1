package com.selnotia.util;

/**
 * The exception of the operations on a workbook and its sheets; the exceptions of values, sheet
 * operations and sheet items derive from it. It carries a message naming the failure or a
 * numeric error code.
 */
public class BookException extends XlsException {

	public BookException(String message) {
		super(message);
	}

	public BookException(short code) {
		super(code);
	}

	public BookException(Throwable cause) {
		super(cause);
	}
}
