/*
 * Declares the operations of flaggable shared objects: a kind code, clearing, border access,
 * locking and unlocking, and refresh or invalidation.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.SharedConst;

public interface Flaggable extends SharedConst {

	public short getKind();

	public void clear();

	public RangeApplier getBorder();

	public void lock();

	public void unlock();

	public void refreshState();

	public void invalidate();
}
