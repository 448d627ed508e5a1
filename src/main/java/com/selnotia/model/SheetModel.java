package com.selnotia.model;

/**
 * The page settings of a sheet that a print job starts from: page margins in inches, header and
 * footer margins in twips, and the orientation.
 */
public interface SheetModel
{
	double getTopMargin();

	double getBottomMargin();

	double getLeftMargin();

	double getRightMargin();

	double getHeaderMargin();

	double getFooterMargin();

	boolean isLandscape();
}
