package com.selnotia.spreadsheet;

/**
 * The object type of a form control: 18 for a list box, 20 for a combo box.
 */
public class ControlType
{
	public int type;
}
