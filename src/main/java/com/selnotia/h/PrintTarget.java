package com.selnotia.h;

import com.selnotia.style.RenderContext;
import com.selnotia.util.XlsException;

/**
 * What a print painter prints: it lays the pages out on the device, prints them one by one, and
 * holds the print settings. Margins are in points.
 */
public interface PrintTarget
{
	/**
	 * Lays the pages out on the device and returns how many there are.
	 */
	int layoutPages(RenderContext rc);

	void printPage(RenderContext rc, int pageNumber);

	/**
	 * Makes the print settings that the target holds those of the sheet that the page prints, as
	 * printPage does.
	 */
	void selectPage(int pageNumber);

	void onError(Throwable th);

	void setFirstPage(int firstPage);

	void setLastPage(int lastPage);

	void setCopies(int copies);

	void setLeftMargin(double leftMargin);

	void setHeaderMargin(double headerMargin);

	void setTopMargin(double topMargin);

	void setBottomMargin(double bottomMargin);

	void setLeftEdge(double leftEdge) throws XlsException;

	void setRightEdge(double rightEdge) throws XlsException;

	void setOrientation(int orientation);

	void setDraft(boolean draft);

	int getFirstPage();

	int getLastPage();

	int getCopies();

	double getTopMargin();

	double getBottomMargin();

	double getLeftMargin();

	double getHeaderMargin();

	double getLeftEdge();

	double getRightEdge();

	int getOrientation();

	boolean isDraft();
}
