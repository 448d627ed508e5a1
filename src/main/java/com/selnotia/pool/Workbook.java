package com.selnotia.pool;

import java.util.ArrayList;

/**
 * The workbook that a record stream reads its pooled records into: the formats, clusters and
 * colour palette read at workbook level, and the sheets in the order of their record indexes.
 */
public class Workbook
{
	/** The number of entries of the colour palette a stream may fill. */
	private static final int PALETTE_SIZE = 56;

	public final ArrayList<Object> formats = new ArrayList<>();
	public final ArrayList<Object> clusters = new ArrayList<>();

	public final int[] colors = new int[PALETTE_SIZE];
	public int colorCount;

	/** The palette slot the next colour goes to. */
	public int colorSlot;

	/** Set while read sheets must not be attached to their source. */
	public boolean attachDisabled;

	private final ArrayList<Sheet> sheets = new ArrayList<>();

	/** The document the workbook belongs to. */
	private Object document;

	/**
	 * Puts the sheet at its record index.
	 */
	public void addSheet(Sheet sheet, int index, RecordStream stream)
	{
		while (sheets.size() <= index)
			sheets.add(null);
		sheets.set(index, sheet);
	}

	public Object getDocument()
	{
		return document;
	}

	public void setDocument(Object document)
	{
		this.document = document;
	}
}
