package com.selnotia.util;

/**
 * A mutable object that copies itself in two steps, createCopy and copyFrom, and that an
 * IndexArray can hold: it keeps the index it has in its array, and whether it is used, so that a
 * copy operation can renumber and drop entries.
 */
public class CopyableBase extends MutableBase implements Indexed {
	/**
	 * -9 not indexed yet, -5 used, -1 unused; else the index shifted left by 2.
	 */
	private int packedState = -9;

	public CopyableBase() {
	}

	protected CopyableBase(CopyableBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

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
