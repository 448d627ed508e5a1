package com.selnotia.format;

import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatException;
import com.selnotia.util.Modifiable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.SharedConstHolder;

/**
 * A table of style slots that marks, for each slot, whether it was changed and whether it was
 * given, one bit for each slot by the index of its key.
 */
public abstract class SlotTableBase extends MutableBase implements Modifiable {
	private final SharedConstHolder owner;
	private long modified;
	private long specified;

	protected SlotTableBase(SharedConstHolder owner) {
		this.owner = owner;
	}

	protected SlotTableBase(SlotTableBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
		this.owner = source.owner;
	}

	/**
	 * Checks that the key belongs to this table.
	 */
	public abstract void validateKey(Modifiable.Key key) throws FormatException;

	public void setModified(Modifiable.Key key, boolean set) {
		modified = set ? modified | (1L << key.getIndex()) : modified & ~(1L << key.getIndex());
	}

	public boolean isModified(Modifiable.Key key) {
		return (modified & (1L << key.getIndex())) != 0;
	}

	public void setSpecified(Modifiable.Key key, boolean set) {
		specified = set ? specified | (1L << key.getIndex()) : specified & ~(1L << key.getIndex());
	}

	public boolean isSpecified(Modifiable.Key key) {
		return (specified & (1L << key.getIndex())) != 0;
	}

	/**
	 * Called for a slot value before it is read; the base table leaves the value as it is.
	 */
	protected void touch(Formula value) {
	}

	/**
	 * No slot is changed or given after clear.
	 */
	@Override
	public void clear() {
		super.clear();
		modified = 0;
		specified = 0;
	}

	@Override
	public void copy(Const c, CopyInfo copyInfo) {
		SlotTableBase other = (SlotTableBase) c;
		modified = other.modified;
		specified = other.specified;
		super.copy(c, copyInfo);
	}

	/**
	 * 0 when the same slots are changed and given, 1 otherwise.
	 */
	public int compare(Const other, CopyInfo copyInfo) {
		SlotTableBase that = (SlotTableBase) other;
		return modified == that.modified && specified == that.specified ? 0 : 1;
	}
}
