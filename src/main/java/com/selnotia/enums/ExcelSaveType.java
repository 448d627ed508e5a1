package com.selnotia.enums;

/**
 * File format a workbook is saved in by write(OutputStream, ExcelSaveType, String).
 */
public enum ExcelSaveType
{
	SaveAsXLSX, SaveAsXLSB
}
