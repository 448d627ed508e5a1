package com.selnotia.core;

/**
 * The page settings of a sheet that a print job starts from: margins in inches, the orientation,
 * the two page edges in twips and the copy count.
 */
public interface Range
{
	double getTopMargin();

	double getBottomMargin();

	double getLeftMargin();

	double getHeaderMargin();

	double getRightMargin();

	boolean isLandscape();

	/** The page edge in twips that the long side of the paper starts from. */
	double getLandscapeEdge();

	/** The page edge in twips that the short side of the paper starts from. */
	double getPortraitEdge();

	/** How many copies are printed. */
	int getCopies();
}
