package com.selnotia.pool;

/**
 * A drawing object of a sheet of a given kind.
 */
public class CommentImp extends CommentShapeImp {
	private final short kind;

	public CommentImp(Sheet sheet, int id, CopyStrategyContext group, short kind, RecordStream stream) {
		super(sheet, id, group);
		this.kind = kind;
	}

	public short getKind() {
		return kind;
	}
}
