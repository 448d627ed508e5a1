package com.selnotia.spreadsheet;

/**
 * What a sheet keeps about one of its objects beside the shape: its index in the sheet's list
 * of object wrappers.
 */
public class ObjectInfo {

	public int index = -1;
}
