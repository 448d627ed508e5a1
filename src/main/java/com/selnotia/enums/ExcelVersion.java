package com.selnotia.enums;

/**
 * Version of the application a workbook is written for.
 */
public enum ExcelVersion
{
	Excel2007, Excel2010, Excel2013, Excel2016
}
