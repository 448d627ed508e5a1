package com.selnotia;

import com.selnotia.data.SXQuery;
import com.selnotia.spreadsheet.SheetFacade;
import com.selnotia.ss.pivot.PivotRangeApi;
import com.selnotia.ss.pivot.PivotSource;
import com.selnotia.ss.pivot.PivotTable2;

/**
 * BookPivotRangeModel that is used to create pivot range.
 */
public class BookPivotRangeModel
{
	/**
	 * book is used only to turn a sheet index into a sheet in setLocation.
	 */
	private SheetFacade book;
	private PivotRangeApi pivotModel;

	BookPivotRangeModel(SheetFacade book, PivotRangeApi pivotModel)
	{
		this.book = book;
		this.pivotModel = pivotModel;
	}

	/**
	 * Set the data range as ListObject.
	 *
	 * @param listObject ListObject that contains the source data.<br>
	 */
	public void setList(String listObject) throws Exception
	{

		// Each source setter changes the source returned by getSource and then rebuilds the pivot
		// range from it with createPivotRange.
		PivotSource pivotSource = pivotModel.getSource();
		pivotSource.getCache().setFormula(listObject);
		pivotModel.createPivotRange(pivotSource);
	}

	/**
	 * Sets the data query as the data source
	 *
	 * @param sxQuery
	 */
	public void setDataQuery(SXQuery sxQuery) throws Exception
	{
		PivotSource pivotSource = pivotModel.getSource();
		pivotSource.getCache().setQuery(sxQuery);
		pivotModel.createPivotRange(pivotSource);
	}

	/**
	 * Sets the data location
	 *
	 * @param sheet Sheet index in workbook start from 0
	 * @param row   range row1 ,start from 0
	 * @param col   range col1 , start from 0
	 */
	public void setLocation(int sheet, int row, int col) throws Exception
	{
		PivotSource pivotSource = pivotModel.getSource();
		// sheet, row and col all count from 0.
		pivotSource.setSheetPosition(book.getBook().getSheet(sheet), row, col);
		pivotModel.createPivotRange(pivotSource);
	}


	/**
	 * Get active PivotRange from handle
	 *
	 * @return pivot range, null if there is none
	 */
	public BookPivotRange getActivePivotRange()
	{
		// null means no pivot range exists for this model yet.
		PivotTable2 pivotRange = pivotModel.getPivotRange();
		if (pivotRange == null)
			return null;
		else
			return new BookPivotRange(pivotRange.getAccess());
	}

	/**
	 * Init/Refresh current PivotRange with updated pivot range
	 *
	 * @param updatedRange PivotRange is uesd to synchronize with active PivotRange
	 */
	public void refreshRange(BookPivotRange updatedRange)
	{
		try
		{
			// Any exception from the import is passed on unchecked, so a failed refresh is reported.
			pivotModel.importPivotTable(updatedRange.getPivotRange());
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
