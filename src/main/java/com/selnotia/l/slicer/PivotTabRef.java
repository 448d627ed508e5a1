/*
 * Links a slicer cache to a pivot table by tab id and name.
 */
package com.selnotia.l.slicer;

class PivotTabRef {
	public int tabId;
	public String name;
}
