package com.selnotia.pool;

/**
 * Feeds a record stream: it refills the stream's buffer and turns the data of records that the
 * stream does not read itself into objects.
 */
public interface RecordSource {

	/**
	 * Fills the buffer of the context with the next bytes; returns the index after the last byte
	 * filled.
	 */
	int fill(Object context) throws Exception;

	/**
	 * Appends bytes of data to the object target.
	 */
	void appendBytes(Object context, CommentShapeImp target, byte[] data, int offset, int length) throws Exception;

	/**
	 * The payload that the bytes of data stand for.
	 */
	Object readData(Object context, byte[] data, int offset, int length) throws Exception;

	/**
	 * The object that target becomes with the bytes of data; null when it is dropped.
	 */
	CommentShapeImp readObject(Object context, CommentShapeImp target, byte[] data, int offset, int length) throws Exception;

	/**
	 * Attaches a sheet that factory made to this source.
	 */
	void attach(SheetFactory factory, Sheet sheet) throws Exception;
}
