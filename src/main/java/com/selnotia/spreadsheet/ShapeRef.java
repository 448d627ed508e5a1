/*
 * Plain holder pairing a name and target with a sheet index starting at -1.
 */
package com.selnotia.spreadsheet;

import com.selnotia.l.querytable.XmlDataType;

class ShapeRef {
	public String name;
	public int sheetIndex=-1;
	public XmlDataType target;
}
