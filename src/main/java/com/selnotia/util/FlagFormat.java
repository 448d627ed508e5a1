package com.selnotia.util;

import com.selnotia.spreadsheet.Sheet2;

/**
 * A set of format values of a workbook, each with a flag that tells whether it is set: only
 * set values are applied, and a value read from several objects keeps its flag only while they
 * all agree. Flags are numbered from 0 to 63.
 */
public abstract class FlagFormat extends MutableBase implements Keyed {

	protected final Sheet2 book;

	private long flags;

	protected FlagFormat(Sheet2 book) {
		this.book = book;
	}

	public Sheet2 getBook() {
		return book;
	}

	public boolean getFlag(int flag) {
		return (flags & (1L << flag)) != 0;
	}

	public void setFlag(int flag, boolean set) {
		if (set)
			flags |= 1L << flag;
		else
			flags &= ~(1L << flag);
	}

	/**
	 * Whether any value is set.
	 */
	public boolean hasFlags() {
		return flags != 0;
	}

	/**
	 * Clears every flag; a subclass also puts its values back to their defaults.
	 */
	public void reset() {
		flags = 0;
	}

	/**
	 * Accepts any key; a subclass refuses keys of other kinds.
	 */
	public void checkKey(Keyed.Key key) throws FormatException {
	}
}
