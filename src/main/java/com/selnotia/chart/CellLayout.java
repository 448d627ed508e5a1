/*
 * One text cell of an ItemGroup. update fetches the cell's text for an index and offset from the
 * owning ItemLayout's state and records the index in that layout's indexMap. extendSpan then
 * widens the cell over later offsets, measure grows the group's extent, and position or arrange
 * place it. update must come first, because the other steps read the offset and span it sets.
 */
package com.selnotia.chart;

import com.selnotia.format.Canvas;
import com.selnotia.chart.ShapeDrawer;
import com.selnotia.format.Size;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.TextBuffer;

public class CellLayout extends UncopyableStub {
	
	TextBuffer border;
	private ItemGroup owner;
	private int span;
	private int offset;
	
	CellLayout(ItemGroup group1){
		owner = group1;
	}
	
	void drawText(Canvas pix, ShapeDrawer pt){
		if(border != null){
			pix.drawText(border, this, pt.getFormat());
		}
	}
	void update(int idx, int off){
		offset = off;
		ItemLayout item = getLayout();
		TextRunBuilder format = owner.style.getTextBuffer();
		item.state.getCellText(idx, offset, format);
		// Empty text leaves border null, so drawText and extendSpan skip this cell.
		if(format.length() > 0){
			if(border == null){
				border = new TextBuffer();
			}
			border.set(format);
		} else {
			border = null;
		}
		int[] map = item.indexMap;
		if(map != null){
			// Index 0 always clears its slot, while a later index is recorded only when it
			// produced text.
			if(idx == 0){		
				map[offset] = 0;		
			} else if(border != null){
				map[offset] = idx;
			}
		}
		span = 1;
	}
	
	void extendSpan(int idx){
		if(border != null){
			int[] map = getLayout().indexMap;
			// Each following slot whose stored index is below idx adds one to the span. With
			// offset 2, map {…,…,5,0,0,7} and idx 6, slots 3 and 4 qualify and slot 5 (7) stops
			// the loop, so the span is 3.
			for(int off = offset+1, len = map.length;
				off < len && map[off] < idx;off++){
				span++;
			}
		}
	}
	
	void position(Canvas pix){
		ItemLayout item = getLayout();
		Size tp = owner.style.obtainSize();
		int val = item.state.getCellSpan(offset);
		int val2 = owner.offset;
		item.locate(tp, val, span);
		int x = tp.width, y = tp.height;
		// The pooled Size goes back right after its two coordinates are copied out.
		owner.style.releaseSizes(1);
		// When compact, x is shifted by the group offset: after the point when vertical, or ending
		// that far before it otherwise. y is centred by the canvas. When not compact the roles
		// swap, with x centred and y shifted above or below.
		if(item.compact){
			if(item.vertical){
				x += val2;
			} else {
				x -= val2+this.width;
			}
			y = pix.alignY(y, this.height, false);
		} else {
			x = pix.alignX(x, this.width, false);
			if(item.vertical){
				y -= val2+this.height;
			} else {
				y += val2;
			}
		}
		setOrigin(x, y);
	}
	
	/**
	 * Takes the given width and height, keeping the origin.
	 */
	void align(int width, int height){
		setBounds(left, top, width, height);
	}
	
	void arrange(){
		ItemLayout item = getLayout();
		int val = item.state.getCellSpan(offset);
		item.painter.arrange(this, val, span);
	}
	
	void measure(Canvas pix, ShapeDrawer pt){
		pt.renderShape(pix, this, border);
		Size extent = owner.extent;
		extent.width = Math.max(extent.width, width);
		extent.height = Math.max(extent.height, height);
	}
	private ItemLayout getLayout(){
		return owner.owner;
	}
}
