package com.selnotia.util;

/**
 * The copy of styles into a workbook: fonts and formats cloned through it become styles of the
 * target workbook.
 */
public class StyleContext extends CopyInfo
{
	public StyleContext()
	{
	}

	public StyleContext(CopyInfo parent)
	{
		super(parent);
	}
}
