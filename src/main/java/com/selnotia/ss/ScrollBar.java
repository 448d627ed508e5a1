package com.selnotia.ss;

import com.selnotia.controls.Control;

/**
 * Bar controlled by SheetScrollPane, which sets its bounds, frozen state and scroll enablement on
 * each relayout.
 */
public interface ScrollBar extends Control
{
	public void setScrollEnabled(boolean flag);
	public void setFrozen(boolean flag);
	public boolean isScrollEnabled();
	public void setHost(ScrollHost host);
	public void setBounds(int x, int y, int width, int height);
	/**
	 * The size the bar asks for; its height holds getLineCount lines.
	 */
	public java.awt.Dimension getPreferredSize();
	public int getLineCount();
	/**
	 * True while the bar is shown highlighted, as under a drag.
	 */
	public boolean isHighlighted();

}
