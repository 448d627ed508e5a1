package com.selnotia.spreadsheet;

import com.selnotia.style.IntRect;

/**
 * A printer of the pages of one sheet: the area of the page that shows cells, and the part of it
 * that drawings are printed in.
 */
public interface PagePrinter extends Resolver {

	IntRect getVisibleRect();

	IntRect getDrawingBounds();
}
