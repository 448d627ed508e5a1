package com.selnotia.util;

/**
 * Base of the value objects that are copied, compared and ordered as Const values.
 */
public abstract class SortableBase extends AbstractValue {

	protected SortableBase() {
	}

	protected SortableBase(SortableBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * Rejects an argument, as a BadRefException.
	 */
	public static void throwBadArgument() throws BadRefException {
		throw new BadRefException("InvalidArgument");
	}

	/**
	 * Rejects an operation that the type of the object does not have (error 37).
	 */
	public static void throwInvalidObjectType() throws BadRefException {
		throw new BadRefException((short) 37);
	}

	/**
	 * As throwInvalidObjectType, for a method that returns a boolean; it never returns.
	 */
	public static boolean throwInvalidObjectTypeBool() throws BadRefException {
		throwInvalidObjectType();
		return false;
	}

	/**
	 * As throwInvalidObjectType, for a method that returns a short; it never returns.
	 */
	public static short throwInvalidObjectTypeInt() throws BadRefException {
		throwInvalidObjectType();
		return 0;
	}
}
