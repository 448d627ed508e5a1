package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The format of the legend: its frame, fill and font, which its entries show unless an entry has
 * a format of its own; its position, whether it may overlap the plot, and the alignment its
 * entries fall back to.
 */
public class GroupContainer extends ContentState
{
	/**
	 * The alignment of the entry keys when the legend gives none: 3 puts them on the right.
	 */
	private int fallbackAlignment;

	/**
	 * Whether the legend may lie over the plot; null when the file does not say.
	 */
	public Boolean overlay;

	public boolean lastFlag;

	public GroupContainer(ChartSheet chartSheet)
	{
		super(chartSheet);
	}

	protected GroupContainer(GroupContainer source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	public Mutable createCopy(CopyInfo copyInfo)
	{
		return new GroupContainer(this, copyInfo);
	}

	@Override
	public void copyState(Const source, CopyInfo copyInfo)
	{
		GroupContainer container = (GroupContainer) source;
		fallbackAlignment = container.fallbackAlignment;
		overlay = container.overlay;
		lastFlag = container.lastFlag;
		super.copyState(source, copyInfo);
	}

	public int getFallbackAlignment()
	{
		return fallbackAlignment;
	}

	public void setFallbackAlignment(int alignment)
	{
		fallbackAlignment = alignment;
	}

	/**
	 * Called when an entry format drops its own format: the entry shows the legend's format
	 * again, so nothing of it stays cached.
	 */
	public void refresh(FormatHolder holder)
	{
		if (holder != null)
			holder.clearBlock();
	}
}
