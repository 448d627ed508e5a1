package com.selnotia.util;

/**
 * An object whose values are set and read by key; checkKey refuses a key of another kind.
 */
public interface Keyed {

	/**
	 * A key of a Keyed object.
	 */
	interface Key {
	}

	void checkKey(Key key) throws FormatException;
}
