package com.selnotia.util;

/**
 * An object that holds a wrapped value, made on first use.
 */
public interface WrapperOps {

	WrappedValue getWrapped();

	boolean hasWrapped();

	/**
	 * The wrapped value, or null where none was made yet.
	 */
	WrappedValue peekWrapped();

	void setWrapped(WrappedValue wrapped);
}
