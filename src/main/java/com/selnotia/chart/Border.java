package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;

/**
 * The title box of an axis layout: it lies beside the labels of the axis, outside the plot by
 * their depth, centred along the axis, and is drawn in the text state of the axis.
 */
public class Border extends SheetObject
{
	LayoutNode group;

	public Border(LayoutNode group)
	{
		super(group.context);
		this.group = group;
	}

	@Override
	protected ContentState getDrawStyle()
	{
		return group.getFont();
	}

	/**
	 * Shown while the node is visible and draws its labels.
	 */
	@Override
	public boolean isShown()
	{
		return group.visible && group.hasChildren;
	}

	/**
	 * The depth of the labels across the axis: the size of each level of labels plus the padding
	 * of the node, 0 while the node shows no labels.
	 */
	public int measureFrame(RenderContext context)
	{
		if (!group.visible || !group.hasContent)
			return 0;
		int adjust = group.getPadding(context);
		int depth = 0;
		for (int i = group.getCellCount(); i-- > 0;)
		{
			Point point = group.getCell(i).point;
			depth += (group.flipped ? point.x : point.y) + adjust;
		}
		return depth;
	}

	/**
	 * Widens the box to cover the title while it is shown.
	 */
	public void fitBox(Box box)
	{
		if (isShown() && !isEmpty())
			box.unionWith(this);
	}

	/**
	 * Sizes the title to its text and places it against the point the node gives for it: beside a
	 * vertical axis (left of it, or right when reversed) centred on the point's y, or below a
	 * horizontal axis (above when reversed) centred on its x. A position the layout keeps then
	 * applies.
	 */
	public void drawOuter(RenderContext context)
	{
		if (context == null || !isShown())
			return;
		drawTextElement(context, 0, 100, zOrder, true, false);
		Point point = group.context.borrowPoint();
		group.sizeOf(context, point);
		int x = point.x;
		int y = point.y;
		group.context.releasePoints(1);
		if (group.flipped)
		{
			if (!group.reversed)
				x -= width;
			y -= height / 2;
		}
		else
		{
			x -= width / 2;
			if (group.reversed)
				y -= height;
		}
		setOrigin(x, y);
		updateLayout();
	}

	public void drawBox(RenderContext context)
	{
		if (isShown())
			paint(context);
	}
}
