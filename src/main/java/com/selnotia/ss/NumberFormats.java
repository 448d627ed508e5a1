package com.selnotia.ss;

import com.selnotia.util.NumberFormatCode;

/**
 * The number formats of a workbook as a cell format reads them: the built-in formats, whose
 * indexes come before those of the formats the workbook adds.
 */
public class NumberFormats {

	/** The built-in formats, by index; a slot the workbook has not filled is null. */
	public final NumberFormatCode[] builtIn;

	public NumberFormats(NumberFormatCode[] builtIn) {
		this.builtIn = builtIn;
	}

	/**
	 * The index of the built-in time format: 21 (h:mm:ss) with seconds, else 20 (h:mm).
	 */
	public int getTimeIndex(boolean seconds) {
		return seconds ? 21 : 20;
	}
}
