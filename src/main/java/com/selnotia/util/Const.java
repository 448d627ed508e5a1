/*
 * Defines values that can be cloned within a copy operation, compared, tested for emptiness and
 * disposed. CloneStrategy copies an array of them by cloning each element.
 */
package com.selnotia.util;

public interface Const {
	static final public CloneStrategy s_arrayStrategy = new CloneStrategy();

	public Const clone(CopyInfo ci);

	public int compare(Const other, CollateInfo ci);
	
	public int compare(Const other);
	
	public boolean equals(Const other);
	
	public boolean equals(Const other, CopyInfo ci);

	public boolean isEmpty();

	public void dispose();

	static class CloneStrategy extends ObjectArray.StrategyBase {

		@Override
		public void copyElements(Object[] src, Object[] dst, int pos, ObjectArray srcArray, int length, CopyInfo ci) {
			Const[] consts = (Const[]) src;
			// Null slots stay null; every other slot gets a fresh clone, so no destination object
			// is reused.
			for (int i = 0; i < pos; ++i)
				dst[i] = consts[i] == null ? null : consts[i].clone(ci);
		}
	}
}
