package com.selnotia.pool;

import com.selnotia.ss.CellRange;

import java.util.ArrayList;

/**
 * A group of drawing objects: the objects it holds, in order, and the range the group covers.
 * The group a sheet starts from has no group of its own.
 */
public class CopyStrategyContext extends CommentShapeImp {
	private final ArrayList<CommentShapeImp> items = new ArrayList<CommentShapeImp>();
	private CellRange groupRange;

	public CopyStrategyContext(Sheet sheet, int id, CopyStrategyContext group, RecordStream stream) {
		super(sheet, id, group);
	}

	/**
	 * Adds an object of the group, at the front when first is set, else at the end.
	 */
	public void add(CommentShapeImp item, boolean first) {
		if (first)
			items.add(0, item);
		else
			items.add(item);
	}

	public int getCount() {
		return items.size();
	}

	public CommentShapeImp get(int index) {
		return items.get(index);
	}

	public CellRange getGroupRange() {
		return groupRange;
	}

	public void setGroupRange(CellRange groupRange) {
		this.groupRange = groupRange;
	}
}
