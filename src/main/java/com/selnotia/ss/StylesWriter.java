package com.selnotia.ss;

import java.util.ArrayList;

/**
 * Collects what the styles part of a workbook writes beside its cell formats: the differential
 * formats (dxf) that tables and conditional formats refer to by index.
 */
public class StylesWriter
{
	private final ArrayList<CellFormat> dxfs = new ArrayList<CellFormat>();

	/**
	 * Adds a differential format and returns its index among the dxfs.
	 */
	public int addDxf(CellFormat format)
	{
		dxfs.add(format);
		return dxfs.size() - 1;
	}

	public int getDxfCount()
	{
		return dxfs.size();
	}

	public CellFormat getDxf(int index)
	{
		return dxfs.get(index);
	}
}
