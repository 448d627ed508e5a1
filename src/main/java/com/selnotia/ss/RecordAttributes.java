package com.selnotia.ss;

import com.selnotia.border.CellRef;

/**
 * The attributes of a format record, one per slot: an index and a colour.
 */
public class RecordAttributes {

	private final short[] indexes = new short[AttributeSlot.values().length];
	private final CellRef[] refs = new CellRef[AttributeSlot.values().length];

	public void setIndex(AttributeSlot slot, short index) {
		indexes[slot.ordinal()] = index;
	}

	public void setRef(AttributeSlot slot, CellRef ref) {
		refs[slot.ordinal()] = ref;
	}
}
