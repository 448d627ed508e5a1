package com.selnotia.pool;

import com.selnotia.TextSpan;
import com.selnotia.ss.CellRange;
import com.selnotia.types.SimpleFactory;

import java.nio.ByteBuffer;

/**
 * a factory that defines two methods, parse and createEntry
 */
public interface RecordFactory {
	/**
	 * parse the buffer and return the new instance
	 * @param buffer ByteBuffer
	 * @param factory SimpleFactory
	 * @return the new instance
	 */
	public TextSpan parse(ByteBuffer buffer, SimpleFactory factory);

	/**
	 * Create an entry and return the instance
	 * @param entry CommentShapeImp
	 * @param range CellRange
	 * @return the created entry
	 */
	public PivotFieldWriter createEntry(CommentShapeImp entry, CellRange range);
}
