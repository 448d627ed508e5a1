package com.selnotia;

import com.selnotia.enums.PivotBuiltInStyles;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.FormatProperties;
import com.selnotia.ss.pivot.PivotTable;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.ss.pivot.PivotTableAccess;

/**
 * BookPivotRange represents the PivotTable object
 * you can add, manage and change pivot field and set pivot range property
 * in PivotTable object.
 */
public class BookPivotRange
{
	/**
	 * it is used by <code>BookPivotRange.getArea(...)</code>
	 */
	public static final short row = 1;
	public static final short column = 2;
	public static final short page = 3;

	public static final short areaBlankColumnHeader = 0;
	public static final short areaData = 2;
	public static final short areaAll = 3;
	public static final short areaTopLeft = 4;
	public static final short areaHeaders = 7;

	public static final short data = 4;
	private PivotTableAccess pivotRange;

	BookPivotRange(PivotTableAccess pivotRange)
	{
		this.pivotRange = pivotRange;
	}

	PivotTableAccess getPivotRange()
	{
		return pivotRange;
	}

	/**
	 * Refresh PivotRange
	 */
	public void refreshRange()
	{
		// Any exception from the refresh is swallowed here, while refresh() lets it propagate.
		try
		{
			pivotRange.refreshTable();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the pivot area by the area type that is row/column/page
	 *
	 * @param type PivotTableAccess.PivotRegion row,column,page
	 * @return pivot are.
	 */
	public BookPivotArea getArea(short type)
	{
		// A new BookPivotArea wrapper is built on every call.
		return new BookPivotArea(pivotRange.getRange(new PivotTableAccess.PivotRegion(type)));
	}

	/**
	 * Get one field from pivot range by field name
	 *
	 * @param fieldName
	 * @return pivot field
	 */
	public BookPivotField getField(String fieldName)
	{
		// If findTable returns null, which addField allows for, the returned wrapper holds null
		// and its methods throw NullPointerException.
		return new BookPivotField(pivotRange.findTable(fieldName));
	}

	/**
	 * Add a field to  a pivot range with specified name and formula
	 *
	 * @param name
	 * @param strFormula
	 */
	public void addCalcField(String name, String strFormula)
	{
		try
		{
			// Failures are passed on to the caller as an unchecked exception.
			pivotRange.createTable(name, strFormula);
		}
		catch (com.selnotia.util.XlsException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Add a pivot field to pivot range
	 *
	 * @param fieldName the name of field to be added
	 * @param area      the area to the adding pivot field
	 * @return pivot field if the method success to add the specific pivot field to pivot range.<br>
	 *         null if failed
	 */
	public BookPivotField addField(String fieldName, BookPivotArea area)
	{
		try
		{
			PivotTable field = pivotRange.findTable(fieldName);
			// null is returned both for an unknown name and for any exception raised while adding.
			if (field == null)
				return null;
			area.getPivotArea().getAccessor().addField(field);
			return new BookPivotField(field);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Returns pivot field
	 *
	 * @param fieldIndex the index of the pivot field
	 * @return pivot field
	 */
	public BookPivotField getField(int fieldIndex)
	{
		return new BookPivotField(pivotRange.getTable(fieldIndex));
	}

	/**
	 * Returns the number of fields contained in the pivot range
	 *
	 * @return the number of fields contained in the pivot range
	 */
	public int getFieldCount()
	{
		return pivotRange.getCount();
	}

	/**
	 * Returns RangeArea of this PivotRange
	 *
	 * @return RangeArea of this PivotRange
	 */
	public RangeArea getRangeArea()
	{
		CellRange2 size = pivotRange.getSize();
		// The sheet index is given as -1. Rows and columns come from the pivot table's current
		// size.
		return new RangeArea(-1, size.getFirstRow(), size.getFirstCol(), size.getLastRow(), size.getLastCol());
	}

	/**
	 * Set the DataOnRows or DataOnColumns
	 *
	 * @param bOnRow
	 */
	public void setDataOnRow(boolean bOnRow)
	{
		pivotRange.getSheet().setDataOnRows(bOnRow);
	}

	/**
	 * Refresh table
	 *
	 * @throws Exception
	 */
	public void refresh() throws Exception
	{
		pivotRange.refreshTable();
	}

	/**
	 * Return ShowRowGrandTotal property
	 *
	 * @return ShowRowGrandTotal
	 */
	public boolean isShowRowGrandTotal()
	{
		return pivotRange.getSheet().isRowTotals();
	}

	/**
	 * Set ShowRowGrandTotal
	 *
	 * @param bShow
	 */
	public void setShowRowGrandTotal(boolean bShow)
	{
		pivotRange.getSheet().setRowTotals(bShow);
	}

	/**
	 * Return ShowColGrandTotal property
	 *
	 * @return IsShowColGrandTotal
	 */
	public boolean isShowColGrandTotal()
	{
		return pivotRange.getSheet().isColTotals();
	}

	/**
	 * Set ShowColGrandTotal
	 *
	 * @param bShow
	 */
	public void setShowColGrandTotal(boolean bShow)
	{
		pivotRange.getSheet().setColTotals(bShow);
	}

	/**
	 * Get is compact style
	 *
	 * @return true if PivotRange use compact style
	 */
	public boolean isCompact()
	{
		return pivotRange.getSheet().isCompact();
	}

	/**
	 * Set is compact style
	 *
	 * @param compact true if PivotRange use compact style
	 */
	public void setCompact(boolean compact)
	{
		// All four compact flags are set together. isCompact reads only the first of them.
		PivotTableAccess pivotRange = this.pivotRange;
		pivotRange.getSheet().setCompact(compact);
		pivotRange.getSheet().setCompactData(compact);
		pivotRange.getSheet().setOutline(compact);
		pivotRange.getSheet().setOutlineData(compact);
	}

	/**
	 * Return if use grid zone in PivotRange
	 *
	 * @return InGridZone
	 */
	public boolean isInGridZone()
	{
		return pivotRange.getSheet().isGridDropZones();
	}

	/**
	 * Set is use grid zone in pivot range
	 *
	 * @param bInGridZone
	 */
	public void setInGridZone(final boolean bInGridZone)
	{
		pivotRange.getSheet().setGridDropZones(bInGridZone);
	}

	/**
	 * Return ShowDrill property
	 *
	 * @return ShowDrill
	 */
	public boolean isShowDrill()
	{
		return pivotRange.getSheet().isShowDrill();
	}

	/**
	 * Set ShowDrill property
	 *
	 * @param bShowDrill
	 */
	public void setShowDrill(boolean bShowDrill)
	{
		pivotRange.getSheet().setShowDrill(bShowDrill);
	}

	/**
	 * get is display field headers
	 *
	 * @return true if PivotRange show display
	 */
	public boolean isShowHeader()
	{
		return pivotRange.getSheet().isShowHeaders();
	}

	/**
	 * Set is display field headers
	 *
	 * @param bShowHeader
	 */
	public void setShowHeader(boolean bShowHeader)
	{
		pivotRange.getSheet().setShowHeaders(bShowHeader);
	}

	/**
	 * Get data caption
	 *
	 * @return
	 */
	public String getDataCaption()
	{
		return pivotRange.getSheet().getDataCaption();
	}

	/**
	 * Sets the name to be displayed for the data field.
	 *
	 * @param bstrDataCaption
	 */
	public void setDataCaption(String bstrDataCaption)
	{
		pivotRange.getSheet().setDataCaption(bstrDataCaption);
	}

	/**
	 * Get Error caption
	 *
	 * @return
	 */
	public String getErrorCaption()
	{
		return pivotRange.getSheet().getErrorCaption();
	}

	/**
	 * Sets the string to be displayed in cells that contain errors
	 *
	 * @param bUse
	 * @param bstrErrorCaption
	 */
	public void setErrorCaption(boolean bUse, String bstrErrorCaption)
	{
		PivotTable2 sheet = pivotRange.getSheet();
		// The two values are stored independently, so the caption is kept even when bUse is false.
		sheet.setShowError(bUse);
		sheet.setErrorCaption(bstrErrorCaption);
	}

	/**
	 * Get Missing caption
	 *
	 * @return
	 */
	public String getMissingCaption()
	{
		return pivotRange.getSheet().getMissingCaption();
	}

	/**
	 * Sets the value to be displayed in cells that contain null values.
	 *
	 * @param bUse
	 * @param bstrMissingCaption
	 */
	public void setMissingCaption(boolean bUse, String bstrMissingCaption)
	{
		PivotTable2 sheet = pivotRange.getSheet();
		sheet.setShowMissing(bUse);
		sheet.setMissingCaption(bstrMissingCaption);
	}

	/**
	 * Set TableStyle by PivotBuiltInStyles
	 *
	 * @param style the table FormatName
	 */
	public void setTableStyle(PivotBuiltInStyles style)
	{
		// The enum constant's toString() text is used as the style name.
		pivotRange.getSheet().setStyleName(new com.selnotia.util.TextBuffer(style.toString()));
	}

	/**
	 * Set TableCustomStyle by string
	 *
	 * @param style the CustomStyle Name
	 */
	public void setTableCustomStyle(String style)
	{
		pivotRange.getSheet().setStyleName(new com.selnotia.util.TextBuffer(style));
	}

	/**
	 * Set format of PivotRange
	 *
	 * @param rs BookFormat
	 */
	public void setTableFormat(RangeStyle rs, int area)
	{
		PivotTable2 sheet = pivotRange.getSheet();
		try
		{
			// Only the cell format of the RangeStyle is applied. A failure is reported as an
			// unchecked exception.
			FormatProperties fp = new FormatProperties(sheet.getSheet());
			fp.fromXfRecord(rs.getCellFormat());
			sheet.addFormatForType(fp, area);
		}
		catch (com.selnotia.util.XlsException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Set ConditonalFormat by specific BookFromat content in a specific area of PivotRange
	 *
	 * @param cf        ConditionFormat
	 * @param dataFiled
	 * @param area      the area to set format
	 */
	public void setConditionalFormat(ConditionFormat cf, int dataFiled, int area)
	{
		PivotTableAccess pivotRange = this.pivotRange;
		try
		{
			pivotRange.beginEdit();
			pivotRange.getSheet().addConditionalFormat(cf.getFormat(), dataFiled, area);
		}
		catch (com.selnotia.util.XlsException ex)
		{
			throw new IllegalArgumentException(ex);
		}
		finally
		{
			// endEdit runs in the finally block, so the edit is closed even when setting the
			// format throws.
			pivotRange.endEdit();
		}
	}
}
