/*
 * Adds clear, new-instance, in-place copy and shrink to Const. MutableStrategy copies arrays of
 * these values and reuses each destination object whose class matches its source.
 */
package com.selnotia.util;

public interface Mutable extends Const {
	static final public MutableStrategy s_arrayStrategy = new MutableStrategy();

	static class MutableStrategy extends MutableArray.BaseArrayCopier {

		@Override
		public ObjectArray.ArrayStrategy asShared() {
			return new MutableStrategy();
		}

		@Override
		public void allocateElements(Object[] src, Object[] dst, int count, ObjectArray array, int start, CopyInfo ci) {
			Mutable[] psrc = (Mutable[]) src;
			Mutable[] pdst = (Mutable[]) dst;

			final MutableArray ca = (MutableArray) array;
			final MutableStrategy strategy = (MutableStrategy) ca.getStrategy();

			// Only prepares the slots. Null sources null the slot, a destination of the exact same
			// class is kept, and any other slot gets newInstance. No state is copied here.
			for (int first = 0; first < count; ++first) {
				Mutable oldValue = psrc[first];
				if (oldValue == null) {
					pdst[first] = null;
					continue;
				}

				Mutable value = pdst[first];
				if (value == null || value.getClass() != oldValue.getClass()) {
					pdst[first] = oldValue.newInstance(ci);
				}
			}
		}

		@Override
		public void copyElements(Object[] src, Object[] dst, int count, ObjectArray array, int start, CopyInfo ci) {
			Mutable[] psrc = (Mutable[]) src;
			Mutable[] pdst = (Mutable[]) dst;

			for (int first = 0; first < count; ++first) {
				Mutable srcValue = psrc[first];
				if (srcValue == null) {
					pdst[first] = null;
					continue;
				}

				Mutable dstValue = pdst[first];
				// Copies state in place into a same-class destination, otherwise puts a clone in
				// the slot, so it needs no prior allocateElements. Example: src [A, null] and dst
				// [A2, B], with A2 the same class as A: A2 takes A's state and slot 1 becomes
				// null.
				if (dstValue != null && dstValue.getClass() == srcValue.getClass()) {
					dstValue.copy(srcValue, ci);
				} else {
					dst[first] = srcValue.clone(ci);
				}
			}
		}
	}

	public void clear();

	public Mutable newInstance(CopyInfo ci);

	public void copy(Const src, CopyInfo ci);

	public void shrink();
}
