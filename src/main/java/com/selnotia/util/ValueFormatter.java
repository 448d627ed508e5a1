package com.selnotia.util;

/**
 * Formats a value in place of its default rendering.
 */
public interface ValueFormatter {

	/**
	 * Writes value to dest; false when it could not be formatted.
	 */
	boolean formatTo(FormatEnv env, CellValue value, TextBuffer dest);
}
