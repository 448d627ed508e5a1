package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.ObjectArray;

/**
 * One level of labels of an axis layout: a cell per column of the level. A deeper level starts
 * where the level before it ends, so that level must be laid out first. point keeps the largest
 * label size of the level, and spacing its distance from the axis.
 */
public class LabelItemLayout
{
	int mode;
	LayoutNode layout;
	int spacing;
	Point point;
	private ClipRenderer clip;
	private ObjectArray items;

	LabelItemLayout(LayoutNode layout)
	{
		this.layout = layout;
		items = new ObjectArray(LabelCellLayout.class);
		point = new Point();
		clip = new ClipRenderer();
	}

	/**
	 * Widens the box to cover the cells of the level.
	 */
	public void adjustBounds(Box cover)
	{
		for (int i = getCount(); i-- > 0;)
		{
			cover.unionWith(getItem(i));
		}
	}

	public void paintItem(RenderContext context)
	{
		if (context != null)
		{
			layout.context.drawCellAt(context, layout.getFont());
			for (int i = 0, count = getCount(); i < count; i++)
			{
				getItem(i).paintLabel(context, clip);
			}
		}
	}

	public LabelCellLayout getItem(int index)
	{
		return (LabelCellLayout) items.getOrNull(index);
	}

	public int getCount()
	{
		return items.size();
	}

	/**
	 * The size of the level along its axis: its height beside a horizontal node, its width
	 * otherwise.
	 */
	public int getExtent()
	{
		return layout.horizontal ? point.y : point.x;
	}

	/**
	 * Pushes one side of the span out by the spacing plus this level's size: its width across a
	 * horizontal node, its height otherwise. Example: spacing 10, width 30, p 100, last: stop.x
	 * becomes 140, otherwise start.x becomes 60.
	 */
	void alignSpan(Point start, Point stop, int p, int s, boolean last)
	{
		if (layout.horizontal)
		{
			int size = spacing + point.x;
			if (last)
				stop.x = p + size;
			else
				start.x = p - size;
		}
		else
		{
			int size = spacing + point.y;
			if (last)
				start.y = s - size;
			else
				stop.y = s + size;
		}
	}

	/**
	 * Each level takes a copy of the text style of the node; deeper levels with orientation 2 on a
	 * horizontal node and 0 otherwise. Where the style leaves the alignment automatic, the labels
	 * lean on the axis, as their cells are cut to the room beside it: beside an axis that runs up
	 * the plot they end at it (or start, right of it) and are centred on their point; along one they
	 * are centred and start below it (or end, above it). Every column below count then holds a cell
	 * with its label.
	 */
	void setRange(int level, int count)
	{
		mode = level;
		TextStyleData style = layout.getFont().getTextStyle();
		TextStyleData own = clip.copyShape(style);
		if (!isFirst())
			own.setOrientation(layout.horizontal ? 2 : 0);
		if (style.isAlignmentDefault())
			own.setAlignment(layout.horizontal ? (layout.vertical ? 1 : 3) : 2);
		if (style.isAnchorDefault())
			own.setVerticalAlign(layout.horizontal ? 2 : (layout.vertical ? 3 : 1));
		resizeItems(count);
		for (int i = 0, limit = getCount(); i < limit; i++)
			getItem(i).measureAt(mode, i);
	}

	void measureItems()
	{
		for (int i = 0, count = getCount(); i < count; i++)
			getItem(i).advanceCount(mode);
	}

	/**
	 * Level 0 spacing is the node's padding. Deeper levels add the spacing and size of the level
	 * before. Example: spacing 10, size 30, padding 5 gives 45. While measuring, the cells are
	 * sized first (level 0 gives every cell the size of its first), then placed.
	 */
	void paintItemWith(RenderContext context, boolean measure)
	{
		int length = layout.getPadding(context);
		if (isFirst())
			spacing = length;
		else
		{
			LabelItemLayout parent = parentItem();
			int used = layout.horizontal ? parent.point.x : parent.point.y;
			spacing = parent.spacing + used + length;
		}
		int i, limit = getCount();
		if (measure)
		{
			if (isFirst())
			{
				if (limit > 0)
				{
					LabelCellLayout first = getItem(0);
					first.updateBounds();
					for (i = 1; i < limit; i++)
						getItem(i).setSize(first.width, first.height);
				}
			}
			else
			{
				for (i = 0; i < limit; i++)
					getItem(i).updateBounds();
			}
			// The size is zeroed so sizes from an earlier measure pass do not carry over.
			point.x = point.y = 0;
			layout.renderer.renderSeries(clip);
			for (i = 0; i < limit; i++)
				getItem(i).expandBounds(context, clip);
		}
		for (i = 0; i < limit; i++)
			getItem(i).layoutPosition(context);
	}

	private LabelItemLayout parentItem()
	{
		return layout.getCell(mode - 1);
	}

	private boolean isFirst()
	{
		return mode == 0;
	}

	/**
	 * Existing cells are kept; only newly added slots get a fresh cell.
	 */
	private void resizeItems(int limit)
	{
		int count = getCount();
		if (count != limit)
		{
			items.reallocate(limit, true);
			for (int i = count; i < limit; i++)
				items.putElement(i, new LabelCellLayout(this));
		}
	}
}
