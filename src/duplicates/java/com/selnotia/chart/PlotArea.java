/*
 * Holds a pair of ranges, a pair of styles and an enabled flag for a plot area, tied to the series
 * list that owns it. The owner supplies the layout context and receives change notices. A copy
 * takes the ranges and styles through ObjectCopier.copyMutable and the owner through copyShared.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Pooled;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SortableBase;

public class PlotArea extends SortableBase{
	public ChartOwnedItem primaryRange;
	public ChartOwnedItem secondaryRange;
	public Notice primaryStyle;	
	public Notice secondaryStyle;
	public boolean enabled;
	private ChartSeriesList owner;
	
	PlotArea(ChartSeriesList range) {
		// owner must be assigned first, since getLayoutContext reads it.
		owner=range;
		LayoutContext context=getLayoutContext();
		primaryRange=new ChartOwnedItem(context);
		secondaryRange=new ChartOwnedItem(context);
		primaryStyle=new Notice(owner);
		secondaryStyle=new Notice(owner);
	}
	
	protected PlotArea(PlotArea source, Pooled copyinfo) {
		super(source,copyinfo);		
	}
	
	@Override
	public Mutable newInstance(Pooled copyinfo) {
		return new PlotArea(this, copyinfo);
	}
	
	@Override
	public void copy(Const a, Pooled copyinfo) {
		PlotArea other=(PlotArea)a;
		primaryRange=(ChartOwnedItem)ObjectCopier.copyMutable((Const)other.primaryRange, copyinfo);
		secondaryRange=(ChartOwnedItem)ObjectCopier.copyMutable((Const)other.secondaryRange, copyinfo);
		primaryStyle=(Notice)ObjectCopier.copyMutable((Const)other.primaryStyle, copyinfo);
		secondaryStyle=(Notice)ObjectCopier.copyMutable((Const)other.secondaryStyle, copyinfo);
		enabled=other.enabled;		
		super.copy(a, copyinfo);
		owner=(ChartSeriesList)ObjectCopier.copyShared((SharedConst)other.owner, copyinfo);
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	public void setEnabled(boolean enable){
		// Acts only on a real change. Enabling clears both styles, and a change in either
		// direction notifies the owner with true.
		if(this.enabled!=enable){
			this.enabled=enable;
			if(enable){
				primaryStyle.clear();
				secondaryStyle.clear();
			}
			notifyOwner(true);
		}		
	}
	final LayoutContext getLayoutContext(){
		return owner.getLayoutContext();
	}
	
	/**
	 * Restores defaults without notifying the owner.
	 */
	void reset(){
		primaryRange.resetDefaults();
		secondaryRange.resetDefaults();
		primaryStyle.setActive(false);
		secondaryStyle.setActive(false);
		enabled=false;
	}
	
	void notifyOwner(boolean value){
		owner.notifyChanged(value);
	}
	
	/**
	 * The area counts as dirty when it is enabled or when either range is selected.
	 */
	boolean isDirty(){
		return enabled||secondaryRange.isSelected()||primaryRange.isSelected();
	}
}
