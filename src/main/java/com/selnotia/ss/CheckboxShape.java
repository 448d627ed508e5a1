package com.selnotia.ss;

/**
 * Reads a checkbox form control from its VML shape into the drawing of a sheet.
 */
public class CheckboxShape extends ListShape
{
	/**
	 * The kind of shape the checkbox is read into: 11.
	 */
	@Override
	protected int getShapeType()
	{
		return 11;
	}
}
