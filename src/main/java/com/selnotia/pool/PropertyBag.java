package com.selnotia.pool;

import java.nio.ByteBuffer;

/**
 * Holds the properties of a drawing object by their ids, as a property table record gives them:
 * a number for each property, and the data of the complex ones.
 */
public interface PropertyBag {

	/**
	 * Reads count properties from data: for each its id and number, then the data of the complex
	 * properties in the same order.
	 */
	void readFrom(ByteBuffer data, Workbook workbook, int count);

	/**
	 * The text of a complex property, or null when it is not set.
	 */
	String getString(short id);

	/**
	 * The number of a property, or 0 when it is not set.
	 */
	int getInt(short id);
}
