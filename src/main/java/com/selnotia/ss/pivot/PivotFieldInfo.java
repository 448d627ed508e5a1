/*
 * Plain holder of a field's format, caption, name and hidden flag.
 */
package com.selnotia.ss.pivot;

class PivotFieldInfo
{
	public String format;

	public String caption;

	public String name;
	
	public boolean hidden;

}
