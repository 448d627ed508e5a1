/*
 * A Chart variant with no data: both bounds are always 0.0, it reports itself as not configured,
 * plotted or available, and it returns category 0 and style code 2. Copies go through the Chart
 * copy constructor.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

public class BlankLayout extends Chart {
	BlankLayout(ChartSeriesGroup source){
		super(source);
	}
	protected BlankLayout(BlankLayout source, CopyInfo deep){
		super(source, deep);
	}
	/**
	 * The copy keeps this subclass, so a copied blank chart keeps these fixed answers.
	 */
	public Mutable createCopy(CopyInfo deep){
		return new BlankLayout(this, deep);
	}
	public void copyFrom(Const source, CopyInfo deep){
		super.copyFrom(source, deep);
	}
	/**
	 * An existing body is kept only when the chart is tiled; otherwise it is replaced by a new
	 * PagedAxis.
	 */
	public void setupDefaults() {
		if(body == null || !isTiled()){
			body = new PagedAxis(this);
		}
	}
	public boolean isConfigured() {
		return false;
	}
	public int getCategory() {
		return 0;
	}
	public short getStyleCode() {
		return 2;
	}
	public double getUpperBound(boolean dimen) {
		return 0.0;
	}
	public double getLowerBound(boolean dimen) {
		return 0.0;
	}
	public boolean isPlotted() {
		return false;
	}
	public boolean isAvailable() {
		return false;
	}
}
