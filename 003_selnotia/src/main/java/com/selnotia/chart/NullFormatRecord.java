package com.selnotia.chart;

import com.selnotia.style.FontFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class NullFormatRecord extends RecordBase
{
	
	NullFormatRecord(ChartSheet s)
	{
		super(s);
	}
	
	/**
	 * Always throws; this record cannot be copied.
	 */
	public Mutable createInstance(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}


	public void copyValues(Const c, CopyInfo info)
	{
		super.copyValues(c, info);
	}


	public FontFormat createFontFormat()
	{
		FontFormat f = findFont(getOwnerSheet().getFontIndex());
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


	void writeRecord(Workbook s)
	{
		writeHeader(s);
		writeFooter(s);
	}


	/**
	 * This is a top-level record with no parent.
	 */
	RecordBase getParentRecord()
	{
		return null;
	}


	void reset()
	{
		state.setAutoCalc(false);
	}


	void readRecord(Workbook s)
	{
		super.readRecord(s);
		// When the workbook asks for a refresh, both caches and the auto-scale state are cleared
		// after reading, so they are rebuilt from the newly read data.
		if (s.needsRefresh())
		{
			state.primaryCache.invalidate();
			state.secondaryCache.invalidate();
			state.autoScale.reset();
		}
	}

	@Override
	void writeAll(Workbook s)
	{
		readHeader(s);
		readRecord(s);
	}
}
