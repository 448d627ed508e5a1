package com.selnotia.spreadsheet;

import com.selnotia.drawing.DrawingGroup;
import com.selnotia.drawing.DrawingOwner;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeAnchor;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ShapeLayer;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import com.selnotia.util.Marker;
import com.selnotia.util.SharedItem;

/**
 * The drawing of a sheet: the top-level group of its shapes, laid out on the sheet's cells. The
 * sheet's drawing owner places each shape; the drawings of the workbook's sheets are kept in a
 * drawing group.
 */
public class SheetShapeLayer extends ShapeGroup implements ShapeLayer, SharedItem
{
	private boolean chartSheet;

	/**
	 * A drawing of the sheet, added to group by its creator.
	 */
	public SheetShapeLayer(DrawingOwner sheet, DrawingGroup group)
	{
		super(sheet);
	}

	/**
	 * A layer of the sheet's drawing, number id among the drawings of its sheet.
	 */
	public SheetShapeLayer(DrawingOwner sheet, DrawingOwner owner, int id, Marker pos)
	{
		super(sheet);
		this.index = id;
	}

	/**
	 * Whether the drawing is the single chart of a chart sheet.
	 */
	public boolean isChartSheet()
	{
		return chartSheet;
	}

	public void setChartSheet(boolean chartSheet)
	{
		this.chartSheet = chartSheet;
	}

	/**
	 * A shape shows where its bounds on the sheet, grown by margin, have an area.
	 */
	@Override
	public boolean isShapeVisible(ShapeAnchor anchor, int margin, double rotation)
	{
		DoubleRect rect = new DoubleRect();
		getShapeBounds(anchor, rect);
		return rect.getWidth() + 2 * margin > 0 && rect.getHeight() + 2 * margin > 0;
	}

	@Override
	public void getShapeBounds(ShapeAnchor anchor, DoubleRect rect)
	{
		getSheet().getBounds(anchor, rect);
	}

	/**
	 * The area of the sheet that the drawing's shapes cover.
	 */
	@Override
	public void getViewArea(IntRect rect)
	{
		DoubleRect bounds = new DoubleRect();
		DoubleRect all = null;
		for (int i = 0; i < size(); i++) {
			Shape shape = get(i);
			if (shape.getAnchor() == null)
				continue;
			getShapeBounds(shape.getAnchor(), bounds);
			if (all == null)
				all = new DoubleRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
			else
				all.setBounds(Math.min(all.left, bounds.left), Math.min(all.top, bounds.top),
						Math.max(all.right, bounds.right), Math.max(all.bottom, bounds.bottom));
		}
		if (all == null)
			all = new DoubleRect();
		rect.setFromDoubleRect(all);
	}
}
