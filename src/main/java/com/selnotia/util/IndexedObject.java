package com.selnotia.util;

/**
 * A shared object that an IndexArray holds by index: copied once per copy operation, as a
 * ContextBase is, and carrying the flags and the index that the array uses while it copies,
 * renumbers or drops unused entries.
 */
public class IndexedObject extends ContextBase implements SharedIndexed {

	/**
	 * packedState holds a marker (-9 uninitialized, -5 used, -1 unused) or an index shifted left
	 * by 2.
	 */
	private int packedState = -9;

	public IndexedObject() {
	}

	protected IndexedObject(IndexedObject source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * A copy keeps the index of its source, the position it takes in the copied array.
	 */
	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		super.copyState(source, copyInfo);
		packedState = ((IndexedObject) source).packedState;
	}

	/**
	 * Only an unused object becomes used.
	 */
	public void setUsedIndexFlag() {
		if (packedState == -1)
			packedState = -5;
	}

	public boolean isUnusedIndexFlag() {
		return packedState == -1;
	}

	public void setUnusedIndexFlag() {
		packedState = -1;
	}

	public boolean isCopyIndex() {
		return packedState >= 0;
	}

	public int getCopyIndex() {
		return packedState >> 2;
	}

	public void setCopyIndex(int index, CopyInfo copyInfo) {
		packedState = index << 2;
	}

	public void setCopyIndex(int index, Const copy, CopyInfo copyInfo) {
		setCopyIndex(index, copyInfo);
	}

	public void prepareForCopy(IndexArray array, int index, CopyInfo copyInfo) {
		setCopyIndex(index, copyInfo);
	}

	public void prepareForCopy(IndexArray array, CopyInfo copyInfo) {
		packedState = -1;
	}

	public int getLegacyNewIndex() {
		return packedState >> 2;
	}

	public void setLegacyNewIndex(int index) {
		packedState = index << 2;
	}
}
