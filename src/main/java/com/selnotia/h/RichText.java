package com.selnotia.h;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Painter that a sheet painter creates to print onto a print target.
 */
public interface RichText {

	/**
	 * Prints the pages of the target; promptDialog first lets the user choose the printer and
	 * settings.
	 */
	void print(boolean promptDialog, boolean background, PrintRequestAttributeSet attributeSet);
}
