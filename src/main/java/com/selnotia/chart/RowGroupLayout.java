/*
 * A LayoutState with no fields of its own: copying goes to the superclass, and its parent node is
 * read from its state's parent.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

public class RowGroupLayout extends LayoutState {

	RowGroupLayout(ChartSheet cellAnchor){
		super(cellAnchor);
	}
	protected RowGroupLayout(RowGroupLayout source, CopyInfo deep){
		super(source, deep);
	}
	/**
	 * Building a RowGroupLayout keeps the copy's parent-node lookup the same as the source's.
	 */
	public Mutable createCopy(CopyInfo deep){
		return new RowGroupLayout(this, deep);
	}	
	public void copyFrom(Const source, CopyInfo deep){
		super.copyFrom(source, deep);
	}
	/**
	 * Uses the chart's text state instead of this one's own settings.
	 */
	LayoutState getParentNode() {
		return getState().parent;
	}
}
