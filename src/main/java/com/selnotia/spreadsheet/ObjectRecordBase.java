/*
 * Holds a ControlSettings record together with a short index and forwards row, column, entry and
 * selection queries to that record. copyFrom takes the index first, then the base state, then a
 * DeepCopy of the record. Subclasses reach the record through initialize, getRecord and setRecord.
 */
package com.selnotia.spreadsheet;

import com.selnotia.spreadsheet.CheckBoxObject.ControlSettings;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;

/**
 * Copyable wrapper around control settings with an index.
 */
public class ObjectRecordBase extends MutableBase 
{
	private short index;
	private ControlSettings record;

	protected ObjectRecordBase(ObjectRecordBase source, CopyInfo copyinfo)
	{
		super(source, copyinfo);
	}
	protected ObjectRecordBase(ControlSettings record,short index)
	{
		// initialize runs before the index is assigned, so a subclass override of it still sees an
		// index of 0.
		initialize(record);
		this.index=index;
	}
	
	protected ObjectRecordBase(ControlSettings record)
	{
		// Without an explicit index, the index is 0.
		this(record,(short)0);
	}
	
	@Override
	public Mutable createCopy(CopyInfo copyinfo)
	{
		return new ObjectRecordBase(this,copyinfo);
	}
	@Override
	public void copyFrom(Const obj, CopyInfo copyinfo)
	{
		ObjectRecordBase c = (ObjectRecordBase)obj;
		this.index = c.index;
		// The index is set before super.copyFrom runs; the record is copied through DeepCopy
		// afterwards.
		super.copyFrom(obj, copyinfo);
    	// The record is copied through DeepCopy as a SharedConst, so the ControlSettings type must
    	// also be a SharedConst for this cast to succeed.
    	record = (ControlSettings)DeepCopy.copy((SharedConst)c.record, copyinfo);
	}

	/**
	 * Takes the settings of the control the entries are for; a subclass sets itself up from them.
	 */
	protected void initialize(ControlSettings record)
	{
		setRecord(record);
	}

	protected ControlSettings getRecord()
	{
		return record;
	}
	protected void setRecord(ControlSettings record)
	{
		this.record=record;
	}

    //simple forwards
	protected TextBuffer findEntry(int where, boolean isbisection)
	{
		return record.getDisplayText(where, isbisection);
	}
	protected int getRowCount()
	{
		return record.lineWidth;
	}
	protected int getColumnCount()
	{
		return record.barWidth;
	}
	protected int getRowStart()
	{
		return record.getSeriesCount();
	}
	protected int getColumnStart()
	{
		return record.resolveSelected();
	}

	protected short getIndex()
	{
		return index;
	}
	public void setIndex(short index)
	{
		this.index = index;		
	}
	
	protected void refresh()
	{
		// Clears the record's caches; no state of this wrapper changes.
		record.resetCaches();
	}
	protected void updateItem(int index, boolean refresh)
	{
		// The parameter shadows the index field: it is only passed on to the record's setSelected,
		// and the wrapper's own index stays unchanged.
		record.setSelected(index, refresh);
	}
}
