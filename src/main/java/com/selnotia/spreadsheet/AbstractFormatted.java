/*
 * Base for Flaggable objects tied to a SelectionController. It stores the owner, forwards deferral
 * requests to it and reports whether this object is the owner's current selection. A changed flag
 * is set by clear, lock and unlock, and copyBase carries it over before the superclass copy.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;

/**
 * Base for {@link Flaggable} implementations that keeps a changed flag.
 */
public abstract class AbstractFormatted extends com.selnotia.util.SharedObject implements Flaggable {
	private SelectionController owner;

	private boolean dirtyFlag = false;

	private boolean changed = false;

	protected AbstractFormatted(SelectionController owner) {
		this.owner = owner;
	}

	@Override
	public void clear() {
		super.clear();
		changed = true;
	}

	@Override
	protected void copyBase(Const source, com.selnotia.util.CopyInfo copyinfo) {
		changed = ((AbstractFormatted) source).changed;
		super.copyBase(source, copyinfo);
	}

	/**
	 * Gets the owner.
	 * 
	 * @return The controller.
	 */
	public final SelectionController getOwner() {
		return owner;
	}

	public final void lock() {
		changed = true;
	}

	public final void flushOwner() {
		owner.markDeferred();
	}

	public final boolean isCurrent() {
		return owner.getCurrentSelection() == this;
	}

	/**
	 * Sets the same flag as lock, so both calls only mark the object changed.
	 */
	public final void unlock() {
		lock();
	}
}
