package com.selnotia.pool;

import com.selnotia.types.SimpleFactory;
import com.selnotia.util.Guid;

/**
 * A picture of the drawing group's picture store, as a record stream reads it: its data, its
 * kind, its name and tag, the identifiers of the picture and its data, and the document it
 * belongs to.
 */
public class FormatException
{
	/** The kinds of picture, in the order of their numbers in the picture store. */
	public static final SimpleFactory NONE = new SimpleFactory("NONE", false);
	public static final SimpleFactory OTHER = new SimpleFactory("OTHER", false);
	public static final SimpleFactory EMF = new SimpleFactory("EMF", true);
	public static final SimpleFactory WMF = new SimpleFactory("WMF", true);
	public static final SimpleFactory PICT = new SimpleFactory("PICT", true);
	public static final SimpleFactory JPEG = new SimpleFactory("JPEG", false);
	public static final SimpleFactory PNG = new SimpleFactory("PNG", false);
	public static final SimpleFactory DIB = new SimpleFactory("DIB", false);

	public final byte[] data;
	public final SimpleFactory type;
	public final String name;
	public final short usage;
	public final int tag;
	public final Guid id;
	public final Guid dataId;
	public final boolean loaded;
	public final Object document;
	/** The tag byte read before the data of a bitmap, 0xff when there is none. */
	public final char marker;

	public FormatException(byte[] data, SimpleFactory type, String name, short usage, int tag, Guid id, Guid dataId,
			boolean loaded, Object document, char marker)
	{
		this.data = data;
		this.type = type;
		this.name = name;
		this.usage = usage;
		this.tag = tag;
		this.id = id;
		this.dataId = dataId;
		this.loaded = loaded;
		this.document = document;
		this.marker = marker;
	}

	/**
	 * Whether the data of a picture of the kind starts without a tag byte: true for the
	 * metafiles (EMF, WMF, PICT), false for the bitmaps.
	 */
	public static boolean isFixed(SimpleFactory type)
	{
		return type.metafile;
	}
}
