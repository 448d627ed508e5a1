/*
 * Declares what a table offers: its style, either a built-in one or a custom one named by string,
 * its columns, its name, alt text and display name, its index, row striping, and a totals row
 * whose per-column functions and calculated columns are set by column name.
 */
package com.selnotia;

import com.selnotia.enums.TableBuiltInStyles;

import java.util.ArrayList;

public interface Table {

	public TableBuiltInStyles getTableBuiltInStyles();
	public void setTableBuiltInStyles(TableBuiltInStyles tableBuiltInStyles);
	
	/**
	 * Unlike setTableBuiltInStyles, this reports its outcome through the returned boolean.
	 */
	public boolean setTableCustomStyle(String tableCustomStyle);

    /**
     * The wildcard lets an implementation return a list of its own TableColumn subtype, which
     * callers can read but cannot add elements to.
     */
    public ArrayList<? extends TableColumn> getColumns();	

	public String getName();
	public void setName(String name);
	public String getAltText();
	public void setAltText(String name);
	public String getDisplayName();
	public void setDisplayName(String name);	
	
	public int getIndex();
	public void setIndex(int index);		

	public boolean isRowStripes();
	public void setRowStripes(boolean isRowStripes);	
	
	public int getTotalRowCount();
	public void setTotalRowCount(int totalRowCount);	

	/**
	 * Columns here are addressed by name, not by position in getColumns.
	 */
	public void addCalculatedColumn(String columnName,String formula);
	public void setColumnTotalsFunc(String columnName,int columnTotalsFunc);
	public void setTotalRow(boolean showTotalRow,String customText);
	
	
}
