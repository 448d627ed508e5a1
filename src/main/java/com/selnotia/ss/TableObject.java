package com.selnotia.ss;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.opc.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a sheet as its table part holds it: id, names and type, its range, the rows it
 * inserts and its totals rows, its columns, its style and stripes, its alternative text, and the
 * raw XML and relationship kept from reading.
 */
public class TableObject
{
	/**
	 * XML of the table kept as it was read; written back in place of a generated autoFilter unless
	 * replaceXml is set.
	 */
	public String rawXml;
	public boolean replaceXml;
	/**
	 * The relationship of the table part to its query table part, or null.
	 */
	public Relationship relations;

	private int index;
	private String name;
	private String displayName;
	private String tableType;
	private CellRange ref;
	private int insertRowShift;
	private int totalRowCount;
	private boolean totalsRowShown;
	private final List columns = new ArrayList();
	private TableStyles styles;
	private TableBuiltInStyles tableBuiltInStyles;
	private boolean rowStripes;
	private boolean columnStripes;
	private String altText;
	private String altTextSummary;

	/**
	 * The id of the table in the workbook.
	 */
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * worksheet, xml or queryTable.
	 */
	public String getTableType()
	{
		return tableType;
	}

	public void setTableType(String tableType)
	{
		this.tableType = tableType;
	}

	/**
	 * The range of the table, header and totals rows included.
	 */
	public CellRange getRef()
	{
		return ref;
	}

	public void setRef(CellRange ref)
	{
		this.ref = ref;
	}

	public int getInsertRowShift()
	{
		return insertRowShift;
	}

	public void setInsertRowShift(int insertRowShift)
	{
		this.insertRowShift = insertRowShift;
	}

	public int getTotalRowCount()
	{
		return totalRowCount;
	}

	public void setTotalRowCount(int totalRowCount)
	{
		this.totalRowCount = totalRowCount;
	}

	public boolean isTotalsRowShown()
	{
		return totalsRowShown;
	}

	public void setTotalsRowShown(boolean totalsRowShown)
	{
		this.totalsRowShown = totalsRowShown;
	}

	/**
	 * The columns of the table (TableColumn), in order.
	 */
	public List getColumns()
	{
		return columns;
	}

	public TableStyles getStyles()
	{
		return styles;
	}

	public void setStyles(TableStyles styles)
	{
		this.styles = styles;
	}

	public TableBuiltInStyles getTableBuiltInStyles()
	{
		return tableBuiltInStyles;
	}

	public void setTableBuiltInStyles(TableBuiltInStyles tableBuiltInStyles)
	{
		this.tableBuiltInStyles = tableBuiltInStyles;
	}

	public boolean isRowStripes()
	{
		return rowStripes;
	}

	public void setRowStripes(boolean rowStripes)
	{
		this.rowStripes = rowStripes;
	}

	public boolean isColumnStripes()
	{
		return columnStripes;
	}

	public void setColumnStripes(boolean columnStripes)
	{
		this.columnStripes = columnStripes;
	}

	public String getAltText()
	{
		return altText;
	}

	public void setAltText(String altText)
	{
		this.altText = altText;
	}

	public String getAltTextSummary()
	{
		return altTextSummary;
	}

	public void setAltTextSummary(String altTextSummary)
	{
		this.altTextSummary = altTextSummary;
	}
}
