/*
 * Holds the threshold steps of a numbered preset plus three display flags. The preset name gives
 * the step count and buildItems spreads percent thresholds evenly. Each step records the preset
 * index and its position, so isCustomized can spot moved or foreign steps, while dirty marks
 * edited values.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.ThresholdType;

public class PercentSet implements Cloneable {
	private ConditionValue[] items;
	private boolean showValue;
	private boolean showCategory;
	private boolean showSeries;
	
	private boolean dirty;	// if the item values are customized
	private int presetIndex;
	
	private void buildItems(){
		String   colorSetName = ConditionValue.iconSetNames[presetIndex];
		int stepCount = 0;
		if( colorSetName.startsWith("3")){ //$NON-NLS-1$
			stepCount=3;
		}else if( colorSetName.startsWith("4")){ //$NON-NLS-1$
			stepCount=4;
		}else if( colorSetName.startsWith("5")){//$NON-NLS-1$
			stepCount=5;
		}
		items = new ConditionValue[stepCount];
		for ( int em=0;em<stepCount;em++){
			// Three steps give 0, 33, 67 (200/3 rounds up); four give 0, 25, 50, 75. A name not
			// starting with 3, 4 or 5 gives no items.
			int percent = (int)(Math.round((double)(em*100)/stepCount));
			items[em]=new PercentStep( presetIndex, em, ThresholdType.percent, String.valueOf(percent));
		}
	}

	public ConditionValue[] getItems() {
		if (items == null) {
			// The first access builds preset 3.
			setPreset(3);
		}
		return items;
	}
	public void setPreset(int presetIndex){
		// Rebuilds only on a new index or when nothing is built, so reselecting the same preset
		// keeps edited steps; dirty is cleared either way.
		if (this.presetIndex != presetIndex || items == null) {
			this.presetIndex = presetIndex;
			buildItems();
		}
		dirty = false;
	}
	@Override
	protected Object clone() throws CloneNotSupportedException {
		PercentSet newObj = (PercentSet) super.clone();
		// Each step goes through cloneRule into a new array, so the copy's array is separate from
		// this one.
		if (items != null) {
			int numSteps= items.length;
			newObj.items = new ConditionValue[numSteps];
			for (int em=0;em<numSteps;em++){
				// each PercentStep in items must make a copy
				newObj.items[em] = items[em].cloneRule();
			}
		}
		return newObj;
	}
	public PercentSet copy(){
		try {
			return (PercentSet)clone();
		} catch (Exception e) {
			// Returns null when cloning fails.
			return null;
		}
	}
	public int getPresetIndex(){
		return presetIndex;
	}
	public void setShowValue(boolean showValue){
		this.showValue=showValue;
	}
	public boolean isShowValue(){
		return showValue;
	}
	public void setShowCategory(boolean showCat){
		this.showCategory=showCat;
	}
	public boolean isShowCategory(){
		return showCategory;
	}
	public void setShowSeries(boolean showSeries){
		this.showSeries=showSeries;
	}
	public boolean isShowSeries(){
		return showSeries;
	}
	public void setDirty(boolean modified){
		dirty = modified;
	}
	public boolean isCustomized() {
		if( dirty ) {
			return dirty;
		}
		// an item that differs from its preset position counts as customized
		for ( int i = 0; i < items.length;i++){
			PercentStep pi= (PercentStep)items[i];
			if ( pi.getRowNumber() != presetIndex || pi.getCol() != i){
				return true;
			}
		}
		return false;
	}
}
