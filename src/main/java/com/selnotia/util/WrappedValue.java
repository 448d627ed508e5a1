package com.selnotia.util;

/**
 * The value that a lazy wrapper holds. A value derived for a shared const belongs to it and is
 * shared with the copies of that const.
 */
public abstract class WrappedValue extends MutableBase {
	private SharedConst sharedConst;

	protected WrappedValue() {
	}

	protected WrappedValue(WrappedValue source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * The shared const this value belongs to, or null.
	 */
	public SharedConst getSharedConst() {
		return sharedConst;
	}

	public boolean isShared(CopyInfo copyInfo) {
		return sharedConst != null;
	}

	/**
	 * The value that a copy uses: this value where it is shared, else a new copy of it.
	 */
	public Const sharedCopy(CopyInfo copyInfo) {
		if (isShared(copyInfo))
			return this;
		return clone(copyInfo);
	}

	/**
	 * Takes the state of source.
	 */
	public void assignFrom(WrappedValue source, CopyInfo copyInfo) {
		copy(source, copyInfo);
	}

	/**
	 * A copy of this value that belongs to owner.
	 */
	public Const deriveFrom(SharedConst owner, CopyInfo copyInfo) {
		WrappedValue derived = (WrappedValue) clone(copyInfo);
		derived.sharedConst = owner;
		return derived;
	}
}
