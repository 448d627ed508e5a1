/*
 * MutableHolder is a Mutable that can also assign, merge or update from another value and produce
 * a snapshot, each within a CopyInfo.
 */
package com.selnotia.util;

public interface MutableHolder extends Mutable {
	Mutable newMutable(CopyInfo copy);

	void assign(Const _in, CopyInfo copy);

	void merge(Const _in, CopyInfo copy);

	void update(Const _in, CopyInfo copy);

	Const snapshot(CopyInfo copy);

}
