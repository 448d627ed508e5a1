/*
 * Maps values and category indices to pixel positions along an axis, and builds the start and end
 * points of cross lines, tick marks and label anchors from those positions. Subclasses supply the
 * abstract mapping methods, and this class turns their results into Size pairs. The shared
 * AxisContext in sheet2 says whether this axis is linked, shared, vertical or reversed, and gives
 * access to the linked axis. The compute* methods derive the flags that ItemLayout.refresh caches,
 * so refresh must run before the placement methods read horizontal, reversed or vertical.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Box;
import com.selnotia.format.Canvas;
import com.selnotia.format.Size;

abstract class AxisLayout extends ItemLayout {
	AxisContext sheet2;
	AxisLayout(AxisContext ctx1){
		super(ctx1.context);
		sheet2 = ctx1;
	}
	abstract int mapValue(double val);
	abstract int getStart();	
	abstract int mapCross(double val);
	abstract int getOrigin();
	abstract int mapLength(double val);
	abstract int mapValueRelative(double val, boolean ignoreCor);
	abstract int indexToPosition(int idx, int flag);
	abstract int indexToPixel(int idx, boolean relOrder);
	
	/**
	 * Only when getType() returns 3 and this axis is not linked does x move into the linked axis's
	 * frame, offset by that axis's origin. For example, horizontal and not reversed with
	 * link.bounds.left 100, origin 40 and x 30 gives 100+30-40 = 90. Horizontal and reversed with
	 * link.bounds.right 500 and x 480 gives 40-(500-480) = 20.
	 */
	public int adjustPosition(int x) {
		switch(getType()){
		case 3:
			if(!sheet2.isLinked(this)){
				AxisLayout link = getLinkedAxis();
				int ox = link.getOrigin();
				if(horizontal){
					x = reversed ? ox-(link.bounds.right-x) : 
						link.bounds.left+x-ox;
				} else {
					x = reversed ? link.bounds.top+x-ox : 
						ox-(link.bounds.bottom-x);
				}
			}
			break;
		default:;
		}
		return x;
	}
	public Box createBounds() {
		return new Box();
	}
	public AxisLabel createAxisLabel() {
		return new AxisLabel(this);
	}
		
	public void crossAt(Size pt, Size pt2, double val, boolean relOrder){
		setCross(pt, pt2, mapCross(val));		
	}
	public void crossAtIndex(Size pt, 
			Size pt2, int idx, boolean relOrder, boolean ignoreCor){
		setCross(pt, pt2, indexToPixel(idx, ignoreCor));
	}
	/**
	 * The line spans the linked axis's bounds on one coordinate and sits at the mapped value on
	 * the other. When horizontal, both points share height val and run from box.left to box.right.
	 */
	private void setCross(Size pt, Size pt2, int val){
		Box box = getLinkedBounds();
		if(horizontal){
			pt.width = box.left;
			pt2.width = box.right;
			pt2.height = val;
			pt.height = val;
		} else {
			pt2.width = val;
			pt.width = val;
			pt.height = box.top;
			pt2.height = box.bottom;
		}
	}
	/**
	 * Only one coordinate comes from the index. The other comes from the sheet bounds edge for
	 * types 1 and 2, or from this axis's own bounds for type 3. For any other type it is left as
	 * the caller passed it.
	 */
	public void locate(Size pt, int idx, int flag) {
		int val = indexToPosition(idx, flag);
		if(horizontal){			
			pt.height = val;
		} else {
			pt.width = val;			
		}
		switch(getType()){
		case 1:
		case 2:
			alignToBounds(pt);
			break;
		case 3:
			if(horizontal){
				pt.width = bounds.left;
			} else {
				pt.height = bounds.top;
			}
			break;
		default:;
		}
	}
	public void alignToBounds(Size pt) {
		Bounds bounds1 = sheet2.bounds;
		if(horizontal){
			pt.width = vertical ? bounds1.getRight() : bounds1.left;
		} else {
			pt.height = vertical ? bounds1.top : bounds1.getBottom();
		}		
	}
	/**
	 * The tick starts on this axis's own bounds edge at the mapped index; applyTick then stretches
	 * it by style according to pattern.
	 */
	public void tickAt(Size cellExtent, Size pt2, 
			int idx, int style, short pattern, boolean relOrder) {
		int val = indexToPixel(idx, relOrder);		
		if(horizontal){
			cellExtent.width = bounds.left;
			cellExtent.height = val;
		} else {
			cellExtent.width = val;
			cellExtent.height = bounds.top;
		}
		applyTick(cellExtent, pt2, idx, style, pattern);
	}
	public void getAxisPoint(Canvas canvas, Size axisPt) {
		// The anchor lies outside the sheet edge by the label border's extent, on the far side
		// when reversed, and centred across this axis's size.
		int space = border.getExtent(canvas);
		if(horizontal){
			axisPt.width = reversed ? sheet2.getRight()+space : sheet2.left-space;
			axisPt.height = bounds.top + getSize()/2;
		} else {
			axisPt.width = bounds.left + getSize()/2;
			axisPt.height = reversed ? sheet2.top-space : 
				sheet2.getBottom()+space;
		}
	}
	public boolean computeSelected() {
		return state.isSelected();
	}
	public boolean computeHasFocus() {
		// An unlinked axis always has focus; a linked one has it only when its vertical flag
		// differs from the mode's.
		if(sheet2.isLinked(this)) return computeVertical() != sheet2.mode.computeVertical();
		return true;
	}
	public boolean computeVertical() {
		return sheet2.isVertical(this);
	}
	public boolean computeHasChildren() {
		if(sheet2.isLinked(this)) return computeReversed() != sheet2.mode.computeReversed();
		return true;
	}
	public boolean computeHasMerged() {
		return state.isMerged();
	}
	public boolean computeReversed() {
		return sheet2.isReversed(this);
	}
	public boolean isOuterEdge() {
		// With a shared axis and at least two series, only an end position counts as the outer
		// edge. With count 3, index 0 returns reversed, index 2 returns !reversed and index 1
		// returns false. A single series or an unshared axis always returns true.
		if(sheet2.isShared(this)){
			int count = getSeriesLayout().getCount();
			if(count > 1){
				int idx = sheet2.getIndex();
				if(idx == 0) return reversed;
				if(idx == count-1) return !reversed;
				return false;
			}
		}
		return true;
	}
	public boolean computeHorizontal() {
		return parent.isHorizontal();
	}
	public boolean computeCompact() {
		return parent.isHorizontal();
	}
	public boolean computeVisible() {
		boolean visible2 = parent.isVisible();
		// A shared axis is also hidden when the linked axis's parent is not shown.
		if(visible2 && sheet2.isShared(this)){
			visible2 = getLinkedAxis().parent.isShown();
		}
		return visible2;
	}
	
	SeriesLayout2 getSeriesLayout() {
		return sheet2.getSeriesLayout();
	}
	private AxisLayout getLinkedAxis() {
		return sheet2.getLinked(this);
	}
	private Box getLinkedBounds() {
		return getLinkedAxis().bounds;
	}
}
