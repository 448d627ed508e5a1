package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

/**
 * Chart with no values, zero counts and spans, fixed category 2 and no horizontal or visible
 * state.
 */
public class BlankLayout extends Chart {
	BlankLayout(ChartSource source){
		super(source);
	}
	protected BlankLayout(BlankLayout source, CopyInfo deep){
		super(source, deep);
	}
	public Mutable copy(CopyInfo deep){
		return new BlankLayout(this, deep);
	}
	public void copyFrom(Const source, CopyInfo deep){
		super.copyFrom(source, deep);
	}
	/**
	 * An existing body is kept only when the chart is tiled; otherwise it is replaced by a new
	 * TiledSeries.
	 */
	public void initBody() {
		if(body == null || !isTiled()){
			body = new TiledSeries(this);
		}
	}
	public boolean hasValues() {
		return false;
	}
	public int getValueCount() {
		return 0;
	}
	public short getCategory() {
		return 2;
	}
	public double getValue(boolean dimen) {
		return 0.0;
	}
	public double getSpan(boolean dimen) {
		return 0.0;
	}
	public boolean isHorizontal() {
		return false;
	}
	public boolean isVisible() {
		return false;
	}
}
