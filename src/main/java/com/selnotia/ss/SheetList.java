package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.registry.SheetRecord;
import com.selnotia.registry.SheetRef;
import com.selnotia.registry.SheetStream;
import java.util.ArrayList;

/**
 * List of sheet records belonging to a sheet.
 */
public class SheetList
{
	SheetImpl owner;
	ArrayList sheets = new ArrayList();
	public SheetList(SheetImpl sheet2)
	{
		owner=sheet2;
	}
	public int size()
	{
		return sheets.size();
	}
	/**
	 * add a sheet with given <code>name</code> and contents
	 * @param name
	 * @param data
	 * @param pos not used
	 * @param isXLS sets the stream flag when true
	 * @return the new sheet record
	 */
	public SheetRecord addSheet(String name, byte[] data, int pos, boolean isXLS)
	{
		// Each call creates a new record. Names are not checked for duplicates, so findSheet
		// returns the earliest match.
		SheetRecord sr = new SheetRecord(owner.getOwner(), new AnchorInfo());
		sr.setName(name);
		
		// The same array goes to both the record and its stream.
		sr.setData(data);
		SheetStream ss=sr.getStream();
		ss.setData(data);
		if(isXLS)
			ss.setFlag(true);
		sheets.add(sr);
		return sr;
	}
	/**
	 * The name is not used; the record is appended as given.
	 */
	public SheetRef addSheet(String name, SheetRecord sr)
	{
		sheets.add(sr);
		return sr;
		
	}
	/**
	 * find a sheet by name, ignoring case
	 * @param name
	 * @return the sheet record, or null if none matches
	 */
	public SheetRecord findSheet(String name)
	{
		int size=sheets.size();

		for(int i=0;i<size;i++)
		{
			SheetRecord sr=(SheetRecord) sheets.get(i);
			// A record whose getName() returns null throws here.
			if(sr.getName().equalsIgnoreCase(name))
				return sr;
		}
		return null;
	}
	/**
	 * get sheet by index
	 * @param idx
	 * @return
	 */
	public SheetRecord getSheet(int idx)
	{
		// Throws IndexOutOfBoundsException unless 0 <= idx < size().
		return (SheetRecord) sheets.get(idx);
	}
}
