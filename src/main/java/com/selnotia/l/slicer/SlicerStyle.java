/*
 * Holder of slicer display settings: names, caption flag, striping, hidden state and column
 * layout.
 */
package com.selnotia.l.slicer;

public class SlicerStyle {
	public String name, caption, styleName;
	
	public boolean showCaption = true;
	public String rowStriped;
	public boolean hidden = false;
	
	public int columnCount=0, columnWidth = 1, startColumn = 0, rowHeight;

}
