package com.selnotia.chart;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * The model of a chart item such as a legend: its kind, position and alignment, whether it is
 * shown, stacked or may overlap the plot, and the entries laid out in it. Its format (frame,
 * fill, font) is the legend format its entries show unless an entry has a format of its own.
 */
public class SheetModel extends GroupContainer
{
	private final ArrayList<DelegateConst> entries = new ArrayList<>();

	/**
	 * The fill and frame of the item.
	 */
	public ChartFormat format;

	private final BitSet deletedEntries = new BitSet();
	private short kind;
	private int position;
	private int alignment;
	private boolean visible = true;
	private boolean stacked;
	private boolean overlap;
	private boolean modified;

	private com.selnotia.format.CellFormat cellFormat;

	public SheetModel(ChartSheet chartSheet)
	{
		super(chartSheet);
	}

	public void add(DelegateConst entry)
	{
		entries.add(entry);
	}

	public int getEntryCount()
	{
		return entries.size();
	}

	public DelegateConst getEntry(int index)
	{
		return entries.get(index);
	}

	/**
	 * Takes the entry at the index out of the item; the other entries keep their indexes.
	 */
	public void deleteEntry(int index)
	{
		deletedEntries.set(index);
		modified = true;
	}

	public short getKind()
	{
		return kind;
	}

	public void setKind(short kind)
	{
		this.kind = kind;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getAlignment()
	{
		return alignment;
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isStacked()
	{
		return stacked;
	}

	public void setStacked(boolean stacked)
	{
		this.stacked = stacked;
	}

	public boolean allowsOverlap()
	{
		return overlap;
	}

	public void setOverlap(boolean overlap)
	{
		this.overlap = overlap;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * The cell format the text of the entries is laid out with; made on first use.
	 */
	public com.selnotia.format.CellFormat getFormat()
	{
		if (cellFormat == null)
			cellFormat = new com.selnotia.format.CellFormat();
		return cellFormat;
	}
}
