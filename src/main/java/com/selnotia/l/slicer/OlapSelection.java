/*
 * One selected OLAP item, kept only by its name.
 */
package com.selnotia.l.slicer;

class OlapSelection {
	public String name;
}
