/*
 * Visitor over a bounded cell range: entering marks each cell source modified, and visiting also
 * points its link at the binding given here.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.util.Link;

class ShapeBinding extends ShapeVisitor
{
	Link binding;
	
	ShapeBinding(SheetContext ws,CellRange3 bounds,Link shapes)
	{
		super(ws,bounds);
		binding = shapes;
	}
	
	@Override
	public void enter(CellSource cs)
	{
		cs.modified = true;
	}
	
	@Override
	public void visit(CellSource cs)
	{
		cs.link = binding;
		cs.modified = true;
	}
}
