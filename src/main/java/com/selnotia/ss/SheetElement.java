package com.selnotia.ss;

import com.selnotia.util.CopyInfo;

/**
 * Something placed on a sheet.
 */
public abstract class SheetElement
{
	/**
	 * The element that stands for this one in the copy pass.
	 */
	public abstract SheetElement resolve(CopyInfo copyInfo);
}
