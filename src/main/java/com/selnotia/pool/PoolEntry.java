package com.selnotia.pool;

/**
 * A picture of a sheet, whose data the workbook's picture store holds.
 */
public class PoolEntry extends CommentShapeImp {

	public PoolEntry(Sheet sheet, int id, CopyStrategyContext group, RecordStream stream) {
		super(sheet, id, group);
	}
}
