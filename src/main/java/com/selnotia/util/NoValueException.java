package com.selnotia.util;

/**
 * Thrown when an operation finds no value, or a value it cannot take; it carries an error code or
 * a message that names the failure ("InvalidArgument", ...).
 */
public class NoValueException extends BookException {

	public NoValueException(String message) {
		super(message);
	}

	public NoValueException(short code) {
		super(code);
	}

	public NoValueException(Throwable cause) {
		super(cause);
	}
}
