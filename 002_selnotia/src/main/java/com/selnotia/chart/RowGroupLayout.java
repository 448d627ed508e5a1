package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Pooled;

public class RowGroupLayout extends RenderState {

	RowGroupLayout(Anchor cellAnchor){
		super(cellAnchor);
	}
	protected RowGroupLayout(RowGroupLayout source, Pooled deep){
		super(source, deep);
	}
	public Mutable copy(Pooled deep){
		return new RowGroupLayout(this, deep);
	}	
	public void copyFrom(Const source, Pooled deep){
		super.copyFrom(source, deep);
	}
	/**
	 * Uses the group's primary state instead of this one's own settings.
	 */
	RenderState getEffective() {
		return getGroup().primary;
	}
}
