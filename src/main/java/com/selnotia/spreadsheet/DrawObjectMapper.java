package com.selnotia.spreadsheet;

/**
 * An object that holds a formula, which a copy or a rebuild of the formulas can swap for
 * another.
 */
public interface DrawObjectMapper {

	/**
	 * Takes the formula in place of the one held, which is returned.
	 */
	DrawObject resolve(DrawObject formula);
}
