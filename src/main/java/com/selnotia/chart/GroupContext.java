package com.selnotia.chart;

import com.selnotia.style.Box;

/**
 * The context that the two axis nodes of a pair share. The context itself is the box the nodes'
 * labels are placed against; box is the one their positions are snapped to. Each node is the
 * partner of the other; the first is the inside node where it lies over a sibling that runs the
 * same way. Each node sits at the far edge of its partner when its scale crosses there, and runs
 * reversed when its scale does. The spec holds the contexts laid out together; this context's index
 * is its place there.
 */
class GroupContext extends Box
{
	/**
	 * The renderer the nodes are laid out on.
	 */
	final PlotRenderer plot;

	/**
	 * The box that positions across the axis are snapped to.
	 */
	final Box box = new Box();

	/**
	 * The second node of the pair.
	 */
	GroupLayout sibling;

	private GroupLayout first;

	private final FormatToken spec;

	GroupContext(PlotRenderer plot, FormatToken spec)
	{
		this.plot = plot;
		this.spec = spec;
		spec.add(this);
	}

	/**
	 * Sets the pair of nodes.
	 */
	void setNodes(GroupLayout first, GroupLayout second)
	{
		this.first = first;
		this.sibling = second;
	}

	/**
	 * The first node of the pair.
	 */
	GroupLayout getFirst()
	{
		return first;
	}

	/**
	 * The other node of the pair.
	 */
	GroupLayout getPartner(GroupLayout node)
	{
		return node == first ? sibling : first;
	}

	boolean isInside(GroupLayout node)
	{
		return node == first && sibling != null && sibling.flipped == node.flipped;
	}

	/**
	 * Whether the node crosses its partner at the far edge: its scale crosses at the maximum, as
	 * the value axis of the secondary group always does.
	 */
	boolean isLeading(GroupLayout node)
	{
		return node.sheet.isLockedFlag()
				|| node.owner.getStyleCode() == 1 && !node.owner.getParentChart().isPrimary();
	}

	boolean isTrailing(GroupLayout node)
	{
		return node.sheet.isSelectedFlag();
	}

	/**
	 * Whether the node shares the context with the other node of a full pair.
	 */
	boolean isMultiple(GroupLayout node)
	{
		return first != null && sibling != null && (node == first || node == sibling);
	}

	/**
	 * The place of the context among the contexts of its spec.
	 */
	int getIndex()
	{
		return spec.indexOf(this);
	}

	FormatToken getSpec()
	{
		return spec;
	}
}
