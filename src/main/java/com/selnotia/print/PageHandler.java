package com.selnotia.print;

import com.selnotia.style.RenderContext;

/**
 * Draws what a sheet object adds to each printed page of its sheet.
 */
public interface PageHandler {

	void onPage(RenderContext graphics, int pageNumber);
}
