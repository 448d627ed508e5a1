/*
 * Acts as the root content state of a chart sheet: it has no parent, uses slot 0 and kind 0, and
 * takes its font from the sheet's font index. Reading a record from a workbook that needs refresh
 * resets the layout of every chart group and the group options.
 */
package com.selnotia.chart;

import com.selnotia.style.FontFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class NullFormatRecord extends ContentState
{
	
	NullFormatRecord(ChartSheet s)
	{
		super(s);
	}
	
	public Mutable createInstance(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}


	public void copyState(Const c, CopyInfo info)
	{
		super.copyState(c, info);
	}


	/**
	 * The result of getEffects is discarded; the font found for the sheet's index is then interned
	 * and returned.
	 */
	public FontFormat getFont()
	{
		FontFormat f = findFont(getChartSheet().getFontIndex());
		f.getEffects();
		return internFont(f);
	}


	int getSlotIndex()
	{
		return 0;
	}


	short getSlotKind()
	{
		return 0;
	}


	public void exportTo(Workbook s)
	{
		writeHeader(s);
		writeFooter(s);
	}


	ContentState getParentState()
	{
		return null;
	}


	/**
	 * Only the chart groups' dirty flag is cleared here.
	 */
	void reset()
	{
		chartSheet.chartGroups.setDirty(false);
	}


	void readRecord(Workbook s)
	{
		super.readRecord(s);
		if (s.needsRefresh())
		{
			for (int g = 0; g < chartSheet.chartGroups.getGroupCount(); g++)
				chartSheet.chartGroups.getGroup(g).resetLayoutAll();
			chartSheet.chartGroups.options.reset();
		}
	}

	/**
	 * The header is read before the record body, the same order exportTo writes header then
	 * footer.
	 */
	@Override
	public void applyStyle(Workbook s)
	{
		readHeader(s);
		readRecord(s);
	}
}
