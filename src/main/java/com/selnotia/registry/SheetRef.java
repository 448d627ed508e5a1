package com.selnotia.registry;

import com.selnotia.ss.SheetDrawings;

/**
 * An object of a workbook's registry: a sheet or a drawing shape on one, with its type, its
 * name and text, the record it was read from, and the view state kept for it.
 */
public class SheetRef
{
	/** The kind of object: 1 a shape, whose sub-type tells which one; 3 a chart sheet. */
	public short sheetType;
	public short subType;

	/** The type of the shape, 1 for a text box. */
	public int shapeType;

	/** The object that holds this one, such as the group of a shape, or null. */
	public SheetRef parent;

	/** The record the object was read from, or null for an object made since. */
	public SheetRecord record;

	/** The drawings kept for the object. */
	public SheetDrawings objectInfo;

	/** The drawing layer of a sheet. */
	public SheetDrawings drawings;

	/** The view that lays out the sheet, or null. */
	public com.selnotia.ss.SheetRenderer view;

	private boolean changed;

	private String name;
	private String text;
	private Object info;
	private Object originalInfo;

	/**
	 * Whether the object is a sheet rather than a shape or another object of one (types 1 to 4).
	 */
	public boolean isSheet()
	{
		return sheetType == 0;
	}

	/**
	 * Notes that the view state of the object changed, so it is shown again.
	 */
	public void refresh()
	{
		changed = true;
	}

	public boolean hasRecord()
	{
		return record != null;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * The view state of the object as it stands now.
	 */
	public Object getInfo()
	{
		return info;
	}

	/**
	 * The view state of the object as it was read.
	 */
	public Object getOriginalInfo()
	{
		return originalInfo;
	}
}
