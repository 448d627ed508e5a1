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

}
