package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

public class RowGroupLayout extends RenderState {

	RowGroupLayout(Anchor cellAnchor){
		super(cellAnchor);
	}
	protected RowGroupLayout(RowGroupLayout source, CopyInfo deep){
		super(source, deep);
	}
	public Mutable copy(CopyInfo deep){
		return new RowGroupLayout(this, deep);
	}	
	public void copyFrom(Const source, CopyInfo deep){
		super.copyFrom(source, deep);
	}
	/**
	 * Uses the group's primary state instead of this one's own settings.
	 */
	RenderState getEffective() {
		return getGroup().primary;
	}
}
