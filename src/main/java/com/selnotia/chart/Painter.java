/*
 * Base painter for an ItemLayout. update either relays out a busy state, or resets the state and
 * rebuilds cells through paintDefault. In both cases it then refreshes the owner's highlighter
 * counts, and subclasses supply scaling and arrangement.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Box;
import com.selnotia.format.Canvas;
import com.selnotia.chart.ShapeDrawer;

public abstract class Painter {
	
	ItemLayout owner;
	
	Painter(ItemLayout sheet1){
		owner = sheet1;
	}

	int adjust(int val){
		// A selected owner contributes no width; otherwise the width is halved, so 101 becomes 50.
		return owner.selected ? 0 : val/2;
	}
	
	void update(Canvas pix){
		AbstractCell host = getState();
		if(host.isBusy()){
			relayout(pix);
		} else {
			host.reset();
			paintDefault(pix);
		}
		owner.updateOffsets();
	}
	
	abstract int scale(int value);
	abstract void applyDrawer(ShapeDrawer pix);
	abstract void arrange(Bounds bounds, int step, int span);
	abstract void relayout(Canvas pix);

	void paintDefault(Canvas pix){
		owner.updateCells();
		owner.layoutCells(pix, true);
	}
	final ChartContext getContext(){
		return owner.sheet;
	}
	final AbstractLabelGroup getSeriesGroup(){
		return owner.sheet.getAxisLayout();
	}	
	final AbstractCell getState(){
		return owner.state;
	}
	final Box getBounds(){
		return owner.bounds;
	}
}
