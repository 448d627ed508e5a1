/*
 * Holds a table's custom style: an optional style name, a column-stripe flag and an array of
 * entries, each pairing a TableStyleType with a CellFormat, a dxf id and a size. The array is
 * sized by setCount or setEntries and then filled by index through setEntry, so setCount must come
 * before setEntry or setEntryValue. A writer reads each CellFormat, registers it and stores the
 * returned id back with setEntryValue. compare and copyFrom let the mutable framework tell
 * instances apart and duplicate them entry by entry.
 */
package com.selnotia.ss;

import com.selnotia.enums.TableStyleType;
import com.selnotia.util.AbstractMutable;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.util.HashMap;

public class TableStyles extends AbstractMutable{
    
	private String styleName;
    private boolean showColumnStripes;
    
    /**
     * One typed slot of the style; dxfId stays 0 until setEntryValue sets it.
     */
    class StyleEntry{
    	TableStyleType type;
    	CellFormat value;
    	int dxfId;
    	int size;
    	
    	public boolean matches(StyleEntry other){
    		if (type!=other.type) return false;
    		if (dxfId!=other.dxfId) return false;
    		if (size!=other.size) return false;
    		
    		// Formats are checked only when both are non-null, and only a compare result of
    		// exactly 1 counts as a mismatch.
    		if (value!=null&&other.value!=null){
	    		if (value.compare(other.value)==1)
	    			return false;
    		}
    		
    		return true;
    	}
    	
    	public void copyFrom(StyleEntry other){
    		type = other.type;
    		// The CellFormat reference is shared with the source entry rather than duplicated.
    		value = other.value;
    		dxfId = other.dxfId;
    		size = other.size;
    	}
    };
    
    /**
     * count and the entries array length are kept equal by setCount, setEntries and copyFrom;
     * slots may stay null until setEntry fills them.
     */
    private int count=0;
    private StyleEntry[] entries;
    
    @Override
    public Mutable newInstance(CopyInfo cinfo) {
		Mutable mt = new TableStyles();
		return mt;
	}

	@Override
	public int compare(Const aConst,CopyInfo info) {
		TableStyles ts = (TableStyles) aConst;
		if (showColumnStripes!=ts.showColumnStripes) return 1;
		if (count!=ts.count) return 1;
		// When both names are set, their String order decides the result, which may be negative,
		// and entries are not compared; entries are compared only when both names are null.
		if (styleName!=null){
			if(ts.styleName!=null)
				return styleName.compareTo(ts.styleName);
			else
				return 1;
		}else{
			if(ts.styleName!=null)
				return 1;
			for(int i=0;i<count;i++){
				if(entries[i].matches(ts.entries[i]))
					continue;
				else 
					return 1;
			}
		}
		return 0;
	}

	@Override
	public void copyFrom(Const aConst, CopyInfo info) {
		super.copyFrom(aConst,info);
		TableStyles ts = (TableStyles) aConst;
		showColumnStripes = ts.showColumnStripes;
		styleName = ts.styleName;
		count = ts.count;
		// A fresh array is built so the copy never shares the source array; null source slots stay
		// null.
		entries = new StyleEntry[count];
		for(int i=0;i<count;i++){
			if(ts.entries[i]!=null){
				entries[i] = new StyleEntry();
				entries[i].copyFrom(ts.entries[i]);
			}
		}
	}


	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String name) {
		styleName=name;
	}
	
	public void setShowColumnStripes(boolean show){
		showColumnStripes = show;
	}
	
	public int getCount() {
		return count;
	}

	public String getTypeName(int index) {
		// Returns null for an empty slot, and also for an entry whose type name was unknown when
		// setEntry stored it.
		if(entries[index]!=null&&entries[index].type!=null)
			return entries[index].type.name();
		else
			return null;
	}

	public CellFormat getValue(int index) {
		if(entries[index]!=null)
			return entries[index].value;
		else
			return null;
	}

	/**
	 * @return the CellFormat stored for the given type, or null
	 */
	public CellFormat getValueByType(TableStyleType type) {
		for (StyleEntry styleEntry : entries) {
			if(styleEntry.type == type) return styleEntry.value;
		}
		return(null);
	}
	/**
	 * Returns -1 for an empty slot, otherwise the stored dxf id.
	 */
	public int getEntryValue(int index) {
		if(entries[index]!=null)
			return entries[index].dxfId;
		else
			return -1;
	}

	public void setEntryValue(int index, int dxId) {
		if(entries[index]!=null)
			entries[index].dxfId = dxId;
	}

	public void setCount(int c) {
		count = c;
		// Replaces the array, so any earlier entries are dropped.
		entries =  new StyleEntry[count];
	}

	public void setEntry(int index, String type, CellFormat val,int size) {
		entries[index] = new StyleEntry();
		
		// An unknown type name leaves type null, but the entry is still stored with its value and
		// size.
		if(TableStyleType.isDefined(type))
			entries[index].type =TableStyleType.valueOf(type);
		else
			System.out.println("unknown TableStyleType "+type);
		
		entries[index].value = val;
		entries[index].size = size;
	}

	public void setEntries(HashMap<TableStyleType, CellFormat> styleMap) {
		
		int size=styleMap.size();
		count = size;
		entries = new StyleEntry[count];
		int i=0;
		// Entry order follows the HashMap iteration order, which is unspecified; every entry gets
		// size 0 and dxf id 0.
		for (TableStyleType ttse : styleMap.keySet()) {
			CellFormat val = styleMap.get(ttse);
			entries[i] = new StyleEntry();
			entries[i].type = ttse;
			entries[i].value = val;
			entries[i].size = 0;
			i++;
		}
	}
}
