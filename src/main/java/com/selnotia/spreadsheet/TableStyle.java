package com.selnotia.spreadsheet;

import com.selnotia.enums.TableStyleType;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Table style made of a name, row and column stripe flags, and styleCount style elements kept in
 * slots that stay null until set.
 */
public class TableStyle extends MutableBase {
	private String name;
	private boolean rowStripes;
	private boolean colStripes;

	class StyleEntry {
		TableStyleType type;
		FormatProperties format;
		int size;
		int dxfId;

		/**
		 * Type, size and dxfId must match exactly. Formats are compared only when both sides have
		 * one, so a null format on either side counts as a match.
		 */
		public boolean matches(StyleEntry other) {
			if (this.type != other.type)
				return false;
			if (this.size != other.size)
				return false;
			if (this.dxfId != other.dxfId)
				return false;
			if (this.format != null && other.format != null) {
				if (this.format.compare(other.format) == 1) {
					return false;
				}
			}
			return true;
		}

		public void copyFrom(StyleEntry e) {
			this.type = e.type;
			this.format = e.format;
			this.size = e.size;
			this.dxfId = e.dxfId;
		}

		public StyleEntry() {
			super();
		}
	}

	private int styleCount = 0;// number of style elements
	private StyleEntry[] entries; // style element collection

	/*
	 * Creates and returns a new instance of this class
	 */
	@Override
	public Mutable createCopy(CopyInfo info) {
		// Returns an empty style; the contents come from copy().
		return new TableStyle();
	}

	/*
	 * Compares the object with the given object
	 * 
	 * @param object the object with which the comparison is done
	 * 
	 * @param info the CopyInfo object
	 * 
	 * @return 0 if the object is the same; 1 if not.
	 */
	@Override
	public int compare(Const object, CopyInfo info) {
		TableStyle ar = (TableStyle) object;
		if (rowStripes != ar.rowStripes)
			return 1;
		if (colStripes != ar.colStripes)
			return 1;
		if (styleCount != ar.styleCount)
			return 1;
		// Names must match (both null or equal); the elements are then compared one by one.
		if (name == null ? ar.name != null : !name.equals(ar.name)) {
			return 1;
		}

		for (int i = 0; i < styleCount; i++) {
			if (entries[i] == null ? ar.entries[i] != null
					: (ar.entries[i] == null || !entries[i].matches(ar.entries[i]))) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Replaces the contents of this object with the contents from the other
	 * object
	 * 
	 * @param other
	 *            the object from which to copy the data
	 * @param info
	 *            the CopyInfo object
	 */
	@Override
	public void copy(Const other, CopyInfo info) {
		super.copy(other, info);
		TableStyle ar = (TableStyle) other;
		rowStripes = ar.rowStripes;
		colStripes = ar.colStripes;
		name = ar.name;
		styleCount = ar.styleCount;
		// Fresh array of the source's size. Null source slots stay null here; other entries are
		// copied field by field, and the format reference is shared with the source.
		entries = new StyleEntry[styleCount];
		for (int i = 0; i < styleCount; i++) {
			if (ar.entries[i] != null) {
				entries[i] = new StyleEntry();
				entries[i].copyFrom(ar.entries[i]);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRowStripes() {
		return rowStripes;
	}

	public void setRowStripes(boolean rowStripes) {
		this.rowStripes = rowStripes;
	}

	public boolean isColStripes() {
		return colStripes;
	}

	public void setColStripes(boolean colStripes) {
		this.colStripes = colStripes;
	}

	public int getStyleCount() {
		return styleCount;
	}

	/**
	 * Index must lie in 0..styleCount-1. An empty slot reports -1.
	 */
	public int getDxfId(int index) {
		if (entries[index] != null)
			return entries[index].dxfId;
		return -1;
	}

	/**
	 * Sets the differential format index (dxfId) of element index; an empty slot is left as it is.
	 */
	public void setElementFormatIndex(int index, int dxfId) {
		if (entries[index] != null)
			entries[index].dxfId = dxfId;
	}

	public TableStyleType getElementType(int index) {
		if (entries[index] != null)
			return entries[index].type;
		// An empty slot reports wholeTable.
		return TableStyleType.wholeTable;
	}

	public FormatProperties getElementFormat(int index) {
		if (entries[index] != null)
			return entries[index].format;
		return null;
	}

	public FormatProperties getFormatFor(TableStyleType tt) {
		// The first element with the given type wins. Null comes back when no element has it.
		for (StyleEntry entrie : entries) {
			if (entrie != null && entrie.type == tt)
				return entrie.format;
		}
		return null;
	}

	public int getElementSize(int index) {
		if (entries[index] != null)
			return entries[index].size;
		return -1;
	}

	public void setElementSize(int index, int size) {
		if (entries[index] != null)
			entries[index].size = size;
	}

	/**
	 * Set style element count
	 * 
	 * @param count
	 *            style element count
	 */
	public void setStyleCount(int count) {
		// Drops all existing elements. Every slot is null until setElement fills it.
		styleCount = count;
		entries = new StyleEntry[count];
	}

	/**
	 * Set style element
	 * 
	 * @param index
	 *            index
	 * @param type
	 *            name of the TableStyleType
	 * @param format
	 *            FormatProperties
	 * @param dxfId
	 *            Specifies the identifier for a particular differential format
	 *            for the particular table style.
	 */
	public void setElement(int index, String type, FormatProperties format,
			int dxfId) {
		entries[index] = new StyleEntry();
		// An unknown type name leaves the entry's type null, but its format and dxfId are still
		// stored.
		if (TableStyleType.isKnown(type))
			entries[index].type = TableStyleType.valueOf(type);
		else {
			System.out.println("unknown TableStyleType " + type);
		}
		entries[index].format = format;
		entries[index].dxfId = dxfId;
	}

	/**
	 * Element order follows the HashMap's key iteration order. Every element gets dxfId 0.
	 */
	public void setElements(HashMap<TableStyleType, FormatProperties> h) {
		styleCount = h.size();
		entries = new StyleEntry[styleCount];
		int k = -1;
		Iterator<TableStyleType> it = h.keySet().iterator();
		while (it.hasNext()) {
			k++;
			TableStyleType tst = it.next();
			FormatProperties fp = h.get(tst);
			entries[k] = new StyleEntry();
			entries[k].type = tst;
			entries[k].format = fp;
			entries[k].dxfId = 0;
		}
	}
}
