package com.selnotia;

import com.selnotia.enums.ShowDataAs;
import com.selnotia.ss.pivot.PivotFieldSettings;
import com.selnotia.ss.pivot.PivotFieldModel;
import com.selnotia.ss.pivot.PivotFieldModelImpl;
import com.selnotia.ss.pivot.PivotItemList;
import com.selnotia.ss.pivot.PivotTable;
import com.selnotia.ss.pivot.SubtotalHolder;

/**
 * BookPivotField represents a field from PivotRange object.
 */
public class BookPivotField
{
	/**
	 * The setters read a settings object, change it, and then hand it back through the matching
	 * set call. The change is written only by that last step.
	 */
	private PivotTable pivotField;
	/**
	 * it is used by <code>SetSummarizeFieldCalcType</code>
	 */
	public static final short SummarizeCalcSum = 0;
	public static final short SummarizeCalcCount = 1;
	public static final short SummarizeCalcAverage = 2;
	public static final short SummarizeCalcMax = 3;
	public static final short SummarizeCalcMin = 4;
	public static final short SummarizeCalcProduct = 5;
	public static final short SummarizeCalcCountNums = 6;
	public static final short SummarizeCalcStdDev = 7;
	public static final short SummarizeCalcStdDevp = 8;
	public static final short SummarizeCalcVar = 9;
	public static final short SummarizeCalcVarp = 10;

	/**
	 * it is used by <code>SetSubTotalType</code>
	 */
	public static final int SubTotalTypeNone = 0;
	public static final int SubTotalTypeAutomatic = 1;
	public static final int SubTotalTypeCustom = 2;
	/**
	 * it is used by <code>SetSortType</code>
	 */
	public static final int SortAuto = 0;
	public static final int SortAscend = 1;
	public static final int SortDescend = 2;
	public static final int SortManual = 3;

	BookPivotField(PivotTable field)
	{
		pivotField = field;
	}

	PivotTable getPivotField()
	{
		return pivotField;
	}

	/**
	 * Returns the name for field
	 *
	 * @return the name for field
	 */
	public String getName()
	{
		return pivotField.getSourceName();
	}

	/**
	 * Detect if it is allowed to add the field to the PivotArea
	 *
	 * @param area PivotArea
	 * @return True if the field can be added, otherwise false
	 */
	public boolean canAddToArea(BookPivotArea area)
	{
		return pivotField.applyFilter(area.getPivotArea());
	}


	/**
	 * Detec if the field is added to p PivotArea of Summarize
	 *
	 * @return True if the field can be Summarize, otherwise false
	 */
	public boolean isSummarizeField()
	{
		return pivotField.hasData();
	}

	/**
	 * Returns the type of field calculation by <code>SummarizeCalcXXX</code>
	 *
	 * @return the type of field calculation by <code>SummarizeCalcXXX</code>, -1 if it is not a summarize field
	 */
	public int getSummarizeFieldCalcType()
	{
		// Fields that are not data fields report -1 instead of a SummarizeCalc code.
		if (pivotField.hasData())
			return pivotField.getStyle().getSubtotal().getIndex();
		else
			return -1;
	}

	/**
	 * Sets the type of field calculation.
	 *
	 * @param calcType SummarizeCalcXXX<br>
	 *                 SummarizeCalcSum<br>
	 *                 SummarizeCalcCount<br>
	 *                 SummarizeCalcAverage<br>
	 *                 SummarizeCalcMax<br>
	 *                 SummarizeCalcMin<br>
	 *                 SummarizeCalcProduct<br>
	 *                 SummarizeCalcCountNums<br>
	 *                 SummarizeCalcStdDev<br>
	 *                 SummarizeCalcStdDevp<br>
	 *                 SummarizeCalcVar<br>
	 *                 SummarizeCalcVarp<br>
	 * @param caption
	 */
	public void setSummarizeFieldCalcType(int calcType, String caption)
	{
		try
		{
			// On a field that is not a data field, the call does nothing and reports nothing.
			if (pivotField.hasData())
			{
				PivotFieldSettings pfs = pivotField.getStyle();
				// calcType indexes SubtotalHolder.functions directly. An out-of-range value throws
				// ArrayIndexOutOfBoundsException, which the XlsException catch below does not
				// handle.
				pfs.setFunction(SubtotalHolder.functions[calcType]);
				pfs.setCaption(caption);
				pivotField.setStyleValue(pfs);
			}
		}
		catch (com.selnotia.util.XlsException e)
		{
			// XlsException is only printed, so the caller cannot tell the change failed.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the subtotal type<br>
	 * SubTotalTypeNone 0<br>
	 * SubTotalTypeAutomatic 1<br>
	 * SubTotalTypeCustom 2<br>
	 *
	 * @return the subtotal type
	 */
	public int getSubTotalType()
	{
		PivotFieldModel.TotalsMode type = pivotField.getColumnField().getTotalsMode();
		// The field's mode none is its default subtotal and automatic shows none; any other kind
		// is reported as 2 (SubTotalTypeCustom).
		if (type == PivotFieldModel.TotalsMode.automatic)
			return 0;
		else if (type == PivotFieldModel.TotalsMode.none)
			return 1;
		else
			return 2;
	}

	/**
	 * Sets the subtotal type
	 *
	 * @param subTotalType SubTotalTypeNone 0<br>
	 *                     SubTotalTypeAutomatic 1<br>
	 *                     SubTotalTypeCustom 2<br>
	 */
	public void setSubTotalType(int subTotalType) throws Exception
	{
		// Any value other than 0 or 1 maps to custom, so 5 behaves like SubTotalTypeCustom.
		PivotFieldModel.TotalsMode type = (subTotalType == 0) ? PivotFieldModel.TotalsMode.automatic :
			(subTotalType == 1) ? PivotFieldModel.TotalsMode.none : PivotFieldModel.TotalsMode.custom;
		PivotFieldModelImpl pfs = pivotField.getColumnField();
		pfs.setTotalsMode(type);
		pivotField.setColumnFieldValue(pfs);
	}

	/**
	 * Returns the manual/automatic sort type.<br>
	 * SortAuto 0<br>
	 * SortAscend 1<br>
	 * SortDescend 2<br>
	 * SortManual 3<br>
	 *
	 * @return the manual/automatic sort type.
	 */
	public int getSortType()
	{
		PivotFieldModel.LayoutMode type = pivotField.getColumnField().getLayoutMode();
		// Any mode other than the first three falls through to SortManual.
		if (type == PivotFieldModel.LayoutMode.compact)
			return SortAuto;
		else if (type == PivotFieldModel.LayoutMode.tabular)
			return SortAscend;
		else if (type == PivotFieldModel.LayoutMode.outline)
			return SortDescend;
		else
			return SortManual;
	}

	/**
	 * Sets the manual/automatic sort type.
	 *
	 * @param sortType SortAuto 0<br>
	 *                 SortAscend 1<br>
	 *                 SortDescend 2<br>
	 *                 SortManual 3<br>
	 */
	public void setSortType(int sortType) throws Exception
	{
		// Unknown values map to none, so 7 behaves like SortManual.
		PivotFieldModel.LayoutMode type = (sortType == SortAuto) ? PivotFieldModel.LayoutMode.compact :
			(sortType == SortAscend) ? PivotFieldModel.LayoutMode.tabular :
				(sortType == SortDescend) ? PivotFieldModel.LayoutMode.outline : PivotFieldModel.LayoutMode.none;
		PivotFieldModelImpl pfs = pivotField.getColumnField();
		pfs.setLayoutMode(type);
		pivotField.setColumnFieldValue(pfs);
	}

	/**
	 * Returns number format string for this field/item.
	 *
	 * @return number format string for this field/item.
	 */
	public String getNumberFormatting()
	{
		boolean bSummarize = pivotField.hasData();
		boolean bFiltered = pivotField.isRefreshed();

		// The settings object holding the format is chosen in this order: data field, then
		// refreshed field, then column field. setNumberFormatting uses the same order, so get
		// returns what set wrote.
		if (bSummarize)
		{
			return pivotField.getStyle().getNumberFormat().getText();
		}
		else if (bFiltered)
		{
			return pivotField.getLayout().getNumberFormat().getText();
		}
		else
		{
			return pivotField.getColumnField().getPivotCache().getText();
		}
	}

	/**
	 * Sets number format string for this field/item.<br>
	 *
	 * @param numberFormatting number format such as #,##0.00;
	 */
	public void setNumberFormatting(String numberFormatting)
	{
		boolean bSummarize = pivotField.hasData();
		boolean bFiltered = pivotField.isRefreshed();
		PivotFieldSettings pfs = null;
		PivotItemList pis = null;
		PivotFieldModelImpl pfs2 = null;

		try
		{
			// endBatch runs in the finally block, so the batch is closed even when a setter
			// throws. XlsException is then rethrown to the caller as an unchecked exception.
			pivotField.beginBatch();

			try
			{
				if (bSummarize)
				{
					pfs = pivotField.getStyle();
					pfs.getNumberFormat().setText(numberFormatting);
					pivotField.setStyleValue(pfs);
				}
				else if (bFiltered)
				{
					pis = pivotField.getLayout();
					pis.getNumberFormat().setPattern(numberFormatting);
					pivotField.setLayout(pis);
				}
				else
				{
					pfs2 = pivotField.getColumnField();
					pfs2.getPivotCache().setPattern(numberFormatting);
					pivotField.setColumnFieldValue(pfs2);
				}
			}
			finally
			{
				pivotField.endBatch();
			}
		}
		catch (com.selnotia.util.XlsException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets show data type
	 *
	 * @param sdType
	 */
	public void setShowDataAs(ShowDataAs sdType)
	{
		boolean bSummarize = pivotField.hasData();

		PivotFieldSettings pfs = null;

		try
		{
			pivotField.beginBatch();

			try
			{
				if (bSummarize)
				{
					pfs = pivotField.getStyle();
					// ordinal() indexes FUNCTIONS, so ShowDataAs constants must stay in the
					// same order as that array. A null sdType throws NullPointerException.
					pfs.setFunction(PivotFieldSettings.FUNCTIONS[sdType.ordinal()]);
					pivotField.setStyleValue(pfs);
				}
			}
			finally
			{
				pivotField.endBatch();
			}
		}
		catch (com.selnotia.util.XlsException e)
		{
		}
	}

	/**
	 * Sets the format of ArRecord
	 *
	 * @param compactForm
	 * @param outline
	 * @param subtotalTop
	 */
	public void setLayout(boolean compactForm, boolean outline, boolean subtotalTop)
	{
		com.selnotia.ss.pivot.PivotNodeBase node = pivotField.getImpl();
		// Only ArRecord nodes take these layout flags. For any other node type the call does
		// nothing.
		if (node instanceof com.selnotia.ss.pivot.ArRecord)
		{
			com.selnotia.ss.pivot.ArRecord fld = (com.selnotia.ss.pivot.ArRecord)node;
			fld.setCompact(compactForm);
			fld.setOutline(outline);
			fld.setSubtotalTop(subtotalTop);
		}
	}

	/**
	 * set all items in Pivote Field to expand or collapse
	 *
	 * @param bDetail
	 */
	public void setShowDetail(boolean bDetail)
	{
		try
		{
			com.selnotia.ss.pivot.PivotNodeBase node = pivotField.getImpl();
			// Exceptions are swallowed. A failure partway through leaves the earlier children
			// changed and the later ones untouched.
			int rowCount = node.getRowCount();
			for (int i = 0; i < rowCount; i++)
			{
				node.getChildAt(i).setShowDetail(bDetail);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Show or hide ArRecord Item in Pivot Table<br>
	 *
	 * @param fieldItemIndex item index in ArRecord start from 0
	 * @param bHide          hide/show
	 */
	public void setFieldItemHidden(int fieldItemIndex, boolean bHide) throws Exception
	{
		// fieldItemIndex counts from 0. The change takes effect through the write-back on the next
		// line.
		PivotFieldModelImpl pfs = pivotField.getColumnField();
		pfs.setEnabled(fieldItemIndex, !bHide);
		pivotField.setColumnFieldValue(pfs);
	}

	/**
	 * Returns true if the Pivot Field Item is hidden in Pivot Table
	 *
	 * @param fieldItemIndex item index in ArRecord start from 0
	 * @return
	 */
	public boolean isFieldItemHidden(int fieldItemIndex)
	{
		return !pivotField.getColumnField().isEnabled(fieldItemIndex);
	}

	/**
	 * Returns All Field Item names in Pivot Table
	 *
	 * @return field item names
	 */
	public String[] getFieldItems()
	{
		return pivotField.getColumnField().getNames();
	}

	/**
	 * Add a calculated item to ArRecord
	 *
	 * @param pivotItemName
	 * @param formula
	 */
	public void addCalcItem(String pivotItemName, String formula) throws Exception
	{
		pivotField.createPivot(pivotItemName, formula);
	}
}
