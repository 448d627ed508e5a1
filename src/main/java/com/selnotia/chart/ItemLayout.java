/*
 * Base layout for one chart axis item. It caches flags from its compute* methods, holds a list of
 * ItemGroup cells, keeps one PlotPainter per chart point, and keeps four Highlighter box sets for
 * start and end labels and items. setParent binds the state and highlighters, refresh caches the
 * flags, and prepare runs Painter.update, which rebuilds the cells and highlighter counts. measure
 * adds cell extents into an IntRect, and layoutAll fills every box's corners before laying out the
 * cells. place, drawCells and the paint* methods then render. Pooled Sizes come from sheet and are
 * released in the same count.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Box;
import com.selnotia.format.Canvas;
import com.selnotia.format.Size;
import com.selnotia.style.IntRect;
import com.selnotia.util.ObjectArrayList;

public abstract class ItemLayout {
	public Chart parent;
	public Painter painter;
	public AxisLabel border;
	public ChartContext sheet;		
	public AbstractCell state;
	public Box bounds;
	
	public boolean visible;	
	public boolean horizontal;
	public boolean compact;
	public boolean reversed;
	public boolean vertical;
	public boolean hasCells;
	public boolean hasFocus;	
	public boolean hasMerged;
	public boolean hasChildren;
	public boolean selected;
	int[] indexMap;
	private Highlighter startLabels;
	private Highlighter startItems;
	private Highlighter endLabels;
	private Highlighter endItems;
	private ObjectArrayList items;
	private ObjectArrayList plotPainters;
	
	/**
	 * The create* factories run here, before a subclass constructor body, so overrides must not
	 * depend on subclass fields.
	 */
	public ItemLayout(ChartContext sheet1){
		sheet = sheet1;
		items = new ObjectArrayList(ItemGroup.class);
		bounds = createBounds();
		painter = createPainter();
		border = createAxisLabel();
		startLabels = new Highlighter(sheet);
		endLabels = new Highlighter(sheet);
		startItems = new Highlighter(sheet);
		endItems = new Highlighter(sheet);
	}
	
	public abstract boolean supportsType(short type);
	public abstract boolean computeVertical();	
	public abstract boolean computeHasMerged();
	public abstract boolean computeReversed();
	public abstract boolean isOuterEdge();
	public abstract boolean computeHorizontal();
	public abstract boolean computeCompact();
	
	public int adjustPosition(int x){
		return x;
	}
	public abstract AxisLabel createAxisLabel();
	public abstract Box createBounds();
	public abstract Painter createPainter();
	public boolean isDirty(){
		return false;
	}
	public abstract boolean computeSelected();
	public boolean computeHasFocus() {
		return true;
	}
	public boolean computeHasChildren() {
		return true;
	}
	public abstract boolean computeVisible();
	public boolean hasContent() {
		return getType() != 0;
	}
	public boolean hasChildren() {
		return hasChildren;
	}
	public boolean hasMultipleCells() {
		return getCellCount() > 1;
	}
	public ItemGroup getFirstCell(){
		return getCell(0);
	}
	public int getStep(){
		return 1;
	}	
	public ItemGroup getCell(int idx){
		return (ItemGroup)items.getOrNull(idx);
	}
	public abstract void getAxisPoint(Canvas pix, Size size);
	
	public abstract void crossAt(Size a1, Size a2, double val, boolean includeY);
	public abstract void crossAtIndex(Size a1, Size a2, 
			int idx, boolean includeY, boolean ignoreCor);
	public abstract void locate(Size pt, int idx, int flag);
	public abstract void tickAt(Size a1, Size a2, 
			int idx, int style, short pattern, boolean relOrder);
	
	public void refresh() {
		visible = computeVisible();
		hasChildren = computeHasChildren();
		hasCells = hasContent();
		hasMerged = computeHasMerged();
		horizontal = computeHorizontal();
		compact = computeCompact();
		reversed = computeReversed();
		vertical = computeVertical();
		hasFocus = computeHasFocus();
		selected = computeSelected();
	}
	public void prepare(Canvas pix){
		sheet.applyLayout(pix, getSheetLayout());
		painter.update(pix);
	}
	public void place(Bounds bounds){
		if(visible && hasCells){
			for(int i1 = getCellCount();i1-- > 0;){
				getCell(i1).layoutAll(bounds);
			}
		}
		if(hasAxisLabel()){
			border.place(bounds);
		}
	}
	public void paintLabels(Canvas pix) {
		if(pix != null && visible && hasChildren){
			pix.setLineFormat(parent.getPageSetup());
			pix.setBounds(bounds);
			endLabels.paint(pix);
			startLabels.paint(pix);
		}			
	}
	public void paintPlots(Canvas pix, boolean primary){
		int len = getPlotPainterCount();
		for(int i1 = 0;i1 < len;i1++){
			PlotPainter items2 = getPlotPainter(i1);
			// Only painters whose target dirty flag equals primary are painted, so a call with
			// true followed by one with false paints each painter once.
			if(primary == items2.target.isDirty()){
				items2.paint(pix);
			}
		}
	}
	public void paintItems(Canvas pix) {
		if(hasChildren){
			endItems.paint(pix);
			startItems.paint(pix);
		}	
	}
	/**
	 * Plot, start and end boxes get their corners before the cells are laid out.
	 */
	public void layoutAll(Canvas pix){
		drawPlots(pix);	
		drawStart(pix);	
		drawEnd(pix);
		layoutCells(pix, false);
		if(hasAxisLabel()){
			border.layout(pix);
		}
	}
	public void layoutCells(Canvas pix, boolean cell){
		if(visible && hasCells){
			sheet.applyLayout(pix, getSheetLayout());
			int count = getCellCount();
			for(int i1 = 0;i1 < count;i1++){
				getCell(i1).drawItems(pix, cell);
			}
		}		
	}
	public void drawCells(Canvas pix){
		if(visible && hasCells && hasFocus){
			for(int i = 0, len = getCellCount();i < len;i++){
				getCell(i).drawAll(pix);
			}
		}
		if(hasAxisLabel()){
			border.draw(pix);
		}
	}
	public void measure(Canvas pix, IntRect extent){
		if(visible && hasCells){
			int gap = getGap(pix);
			// When compact, every cell adds its width plus one gap, while heights add without
			// gaps. The width goes through adjustPosition and the height through painter.scale.
			// For example, widths 40 and 50 with gap 8 give 48+58 = 106. The width lands on the
			// right or left side depending on vertical, and the height on both top and bottom.
			if(compact){
				int w = 0, h = 0;
				for(int i = getCellCount();i-- > 0;){
					ItemGroup items2 = getCell(i);
					Size tp = items2.extent;
					w += tp.width + gap;
					h += tp.height;
				}
				int w2 = adjustPosition(w), h2 = painter.scale(h);
				if(vertical){
					extent.right = Math.max(extent.right, w2);
				} else {
					extent.left = Math.max(extent.left, w2);
				}
				extent.bottom = Math.max(extent.bottom, h2);
				extent.top = Math.max(extent.top, h2);
			} else {
				// Otherwise the gap is added to heights instead. The width total is passed to
				// painter.adjust, which halves it unless selected, so widths 40 and 60 give 100
				// and then 50.
				int w = 0, h = 0;
				for(int i = getCellCount();i-- > 0;){
					Size tp = getCell(i).extent;
					w += tp.width;
					h += tp.height + gap;
				}			
				w = painter.adjust(w);
				h = adjustPosition(h);
				if(vertical){
					extent.bottom = Math.max(extent.bottom, h);
				} else {
					extent.top = Math.max(extent.top, h);
				}
				extent.left = Math.max(extent.left, w);
				extent.right = Math.max(extent.right, w);
			}
		}
	}	
	public int getGap(Canvas pix) {
		int len = getLength();
		// Integer percentages truncate: with length 10, compact gives 650/100 = 6 before the pixel
		// conversion.
		return pix.toPixels(compact ? len*65/100 : len*80/100);
	}
	public short getType() {
		return parent.getPrimaryMarkers().getState();
	}
	public void alignToBounds(Size tp){}
	public LayoutState getSheetLayout(){
		return parent.getAxis();
	}
	public int getSize(){
		return compact ? bounds.bottom-bounds.top : bounds.right-bounds.left;
	}	
	boolean isReady(){
		return true;
	}
	public int getRowCount(){
		return startItems.getCount();
	}
	public Box getRowBox(int idx){
		return startItems.getBox(idx);
	}
	public int getTopCount(){
		return startLabels.getCount();
	}
	public Box getTopBox(int idx){
		return startLabels.getBox(idx);
	}
	public int getBottomCount(){
		return endItems.getCount();
	}
	public Box getBottomBox(int idx){
		return endItems.getBox(idx);
	}	
	public int getLeftCount() {
		return endLabels.getCount();
	}
	public Box getLeftBox(int idx){
		return endLabels.getBox(idx);		
	}
	public void applyTick(Size a1, Size a2, int idx, int val, short pattern){
		int x = a1.width, y = a1.height;
		int w = x, w2 = x, h = y, h2 = y;
		// The tick extends by val along width when compact and along height otherwise. Patterns 1
		// and 2 extend one side and swap sides when reversed, pattern 3 extends both sides, and
		// any other pattern leaves a zero-length tick. For example, compact pattern 1, not
		// reversed, x 100 and val 5 gives a1.width 100 and a2.width 105.
		if(compact){
			switch(pattern){
			case 1:
				if(reversed){
					w -= val;
				} else {
					w2 += val;
				}
				break;
			case 2:
				if(reversed){
					w2 += val;
				} else {
					w -= val;
				}				
				break;
			case 3:
				w -= val;
				w2 += val;
				break;
			default:;
			}			
		} else {
			switch(pattern){
			case 1:
				if(reversed){
					h2 += val;
				} else {
					h -= val;
				}
				break;
			case 2:
				if(reversed){
					h -= val;
				} else {
					h2 += val;
				}
				break;
			case 3:
				h -= val;
				h2 += val;
				break;
			default:;
			}
		}
		a1.set(w, h);
		a2.set(w2, h2);
		// With several cells, indexMap picks which group receives the tick. Index 0 or one past
		// the map falls back to the last cell. Types 1 and 2 snap both ends to the sheet bounds
		// first, while type 3 places the item at the original point.
		if(visible && hasCells && hasMultipleCells()){
			int idx2;
			if(idx == 0 || idx >= indexMap.length){
				idx2 = getCellCount()-1;
			} else {
				idx2 = indexMap[idx];
			}
			ItemGroup items = getCell(idx2);
			switch(getType()){
			case 1:
			case 2:
				alignToBounds(a1);
				alignToBounds(a2);
				items.placeItem(a1, a2, a1.width, a1.height, vertical);
				break;
			case 3:
				items.placeItem(a1, a2, x, y, reversed);
				break;
			default:;
			}
		}
	}
	public int getTickLength(Canvas pix, boolean top){
		int len = getLength();
		return pix.toPixels(top ? len*30/100 : len*20/100);
	}	
	/**
	 * Binding replaces the state and highlighter sources, so the plot painters are rebuilt to
	 * match the new parent's points.
	 */
	public void setParent(Chart parent){
		this.parent = parent;
		state = parent.getBody();
		startItems.bind(this.parent.getPrimaryFormat());
		startLabels.bind(this.parent);
		endItems.bind(this.parent.getSecondaryFormat());
		endLabels.bind(this.parent);
		resetCells();
	}
	void resetCells(){
		// The painter list follows the point count: new painters fill only the added slots, every
		// painter is rebound to its point, and zero points drop the list entirely.
		int len = parent.getPointCount();
		if(len > 0){
			if(plotPainters == null){
				plotPainters = new ObjectArrayList(PlotPainter.class);
			}
			int old = getPlotPainterCount();
			if(old != len){
				plotPainters.resize(len, true);
				for(int i = old;i < len;i++){
					plotPainters.set(i, new PlotPainter(this));
				}				
			}
			for(int i = 0;i < len;i++){
				PlotPainter items = getPlotPainter(i);
				items.setLayer(parent.getPoint(i));
			}
		} else if(plotPainters != null){
			plotPainters.clear();
			plotPainters = null;
		}		
	}
	PlotPainter getPlotPainter(int idx){
		return (PlotPainter)plotPainters.getOrNull(idx);
	}
	int getPlotPainterCount(){
		return plotPainters == null ? 0 : plotPainters.size();
	}	
	void updateCells(){
		int len = state.getSize();
		// Column slots exist only while the layout is visible and has cells, so a hidden axis
		// configures its cells with total 0.
		int total = hasCells && visible ? state.getColumnCount() : 0;
		ensureCells(len);
		boolean mutiple = hasMultipleCells();
		if(mutiple){
			// indexMap exists only when there are several cells and is reallocated only when its
			// length differs from total. Cells from index 1 onward then refresh their items
			// against that map.
			if(indexMap == null || indexMap.length != total){
				indexMap = new int[total];
			}			
		} else {
			indexMap = null;
		}
		for(int i1 = 0;i1 < len;i1++){
			getCell(i1).configure(i1, total);
		}		
		if(mutiple){		
			for(int i1 = 1;i1 < len;i1++){
				getCell(i1).refreshItems();
			}
		}
	}
	void updateOffsets(){
		int top = state.getCountFor(true);
		int bottom = state.getCountFor(false);
		int step = getStep();
		// Item counts are multiplied by step, so step 2 reserves a second box per index. Label
		// counts are zero unless the markers are applied.
		startItems.setCount(parent.getPrimaryFormat().isVisible() ? top*step : 0);
		startLabels.setCount(isMarked(true) ? top : 0);
		endItems.setCount(parent.getSecondaryFormat().isVisible() ? bottom*step : 0);
		endLabels.setCount(isMarked(false) ? bottom : 0);
	}
	public boolean isMarked(boolean top){
		BorderStyle format = top ? parent.getPrimaryMarkers() : 
			parent.getSecondaryMarkers();
		return visible && format.isApplied();
	}
	private boolean hasAxisLabel(){
		return border != null;
	}
	public int getLength(){
		return getSheetLayout().getMetrics().height;
	}
	void ensureCells(int len){
		int old = getCellCount();
		// Existing groups are kept and only newly added slots get a fresh ItemGroup.
		if(old != len){
			items.resize(len, true);
			for(int i = old;i < len;i++){
				items.set(i, new ItemGroup(this));
			}	
		}
	}
	public int getCellCount(){
		return items.size();
	}
	private void drawStart(Canvas pix){
		int step = getStep();
		// Row boxes are split by step: slot i1 takes the crossing computed with true and, when
		// step is 2, slot rows+i1 takes the one computed with false. The loop runs to the larger
		// of rows and cols, so each kind is filled only while it has boxes. The start side passes
		// true as the last crossAtIndex argument and uses the longer tick length.
		int rows = getRowCount()/step;
		int cols = getTopCount();
		boolean row = rows > 0;
		boolean col = cols > 0;
		boolean both = step == 2;
		if(row || col){
			BorderStyle markers = parent.getPrimaryMarkers();
			Size pt1 = sheet.obtainSize();
			Size pt2 = sheet.obtainSize();
			int space = getTickLength(pix, true);	
			short pattern = markers.getPattern();
			int count = Math.max(rows, cols);
			for(int i1 = 0;i1 < count;i1++){
				int idx = state.getIndexOf(i1, true);
				if(row){
					crossAtIndex(pt1, pt2, idx, true, true);
					getRowBox(i1).setCorners(pt1, pt2);
					if(both){
						crossAtIndex(pt1, pt2, idx, false, true);
						getRowBox(rows+i1).setCorners(pt1, pt2);
					}
				}
				if(col){
					tickAt(pt1, pt2, idx, space, pattern, true);
					getTopBox(i1).setCorners(pt1, pt2);
				}
			}
			sheet.releaseSizes(2);
		}
	}
	
	private void drawEnd(Canvas pix){
		int step = getStep();
		int rows = getBottomCount()/step;
		int cols = getLeftCount();
		boolean row = rows > 0;
		boolean col = cols > 0;
		boolean both = step == 2;
		if(col || row){
			BorderStyle markers = parent.getSecondaryMarkers();
			Size pt1 = sheet.obtainSize();
			Size pt2 = sheet.obtainSize();
			int space = getTickLength(pix, false);			
			short pattern = markers.getPattern();
			int count = Math.max(rows, cols);
			// The end side mirrors drawStart, using the false index lookup, the secondary markers
			// and the shorter tick length.
			for(int i1 = 0;i1 < count;i1++){
				int idx = state.getIndexOf(i1, false);
				if(row){
					crossAtIndex(pt1, pt2, idx, true, false);
					getBottomBox(i1).setCorners(pt1, pt2);
					if(both){
						crossAtIndex(pt1, pt2, idx, false, false);
						getBottomBox(rows+i1).setCorners(pt1, pt2);
					}
				}
				if(col){
					tickAt(pt1, pt2, idx, space, pattern, false);
					getLeftBox(i1).setCorners(pt1, pt2);
				}
			}
			sheet.releaseSizes(2);
		}
	}
	private void drawPlots(Canvas pix){
		int count = getPlotPainterCount();
		if(count > 0){
			int step = getStep();
			boolean both = step == 2;
			Size a1 = sheet.obtainSize();
			Size a2 = sheet.obtainSize();
			// Each plot painter gets step boxes at its target's value: box 0 from crossAt with
			// true, and box 1 with false when step is 2.
			for(int i4 = 0;i4 < count;i4++){
				PlotPainter items = getPlotPainter(i4);
				items.setCount(step);				
				double val = items.target.getValue();
				crossAt(a1, a2, val, true);
				items.getBox(0).setCorners(a1, a2);
				if(both){
					crossAt(a1, a2, val, false);
					items.getBox(1).setCorners(a1, a2);
				}
			}
			sheet.releaseSizes(2);
		}
	}
}
