package com.selnotia.util;

/**
 * An entry of an indexed table of records, such as a cell format: copies take its state through
 * assign, and a copy operation renumbers it through its legacy index.
 */
public class BaseEntry extends CopyableBase {

	public BaseEntry() {
	}

	protected BaseEntry(BaseEntry source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * Takes the state of item; the base entry holds none.
	 */
	public void assign(Const item, CopyInfo copyInfo) {
	}

	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		assign(source, copyInfo);
	}

	/**
	 * Whether a copy operation gave the entry its new index.
	 */
	public boolean hasLegacyNewIndex() {
		return isCopyIndex();
	}

	/**
	 * A new entry holding the state of this one.
	 */
	public Const duplicate(CopyInfo copyInfo) {
		return clone(copyInfo);
	}
}
