package com.selnotia.format;

/**
 * The index of sheet objects by the rows and columns they cover, as its entries see it.
 */
public class SpatialIndex {

	/**
	 * The stretch of one axis that an entry of the index covers.
	 */
	public static class Span {
	}

	/**
	 * One axis of the index: the rows or the columns its entries are placed along.
	 */
	public interface Entry {

		/**
		 * True for the row axis, false for the column axis.
		 */
		boolean isRows();
	}
}
