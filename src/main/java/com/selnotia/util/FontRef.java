package com.selnotia.util;

import java.util.List;

/**
 * The font of a cell format as the workbook keeps it: the records whose font it is are
 * registered in the workbook's font cache, so the text metrics of their cells are computed again.
 */
public class FontRef {

	/**
	 * Adds record to the records whose font is this one, in cache.
	 */
	public void register(List<Object> cache, Object record) {
		if (cache != null)
			cache.add(record);
	}
}
