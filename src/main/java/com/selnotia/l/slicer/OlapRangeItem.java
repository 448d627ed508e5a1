/*
 * One OLAP range item: its name, caption and whether it has no data.
 */
package com.selnotia.l.slicer;

class OlapRangeItem {
	public String name, caption;
	public boolean noData = false;
}
