/*
 * Joins indexed and shared behaviour. Its strategy fills array slots with each element's shared
 * copy within the copy operation. It keeps the slots of elements that already carry a copy index.
 */
package com.selnotia.util;

public interface SharedIndexed extends Indexed, Shared {
	static final public SharedIndexedStrategy s_arrayStrategy = new SharedIndexedStrategy();

	static public class SharedIndexedStrategy extends IndexedStrategy {

		@Override
		public ObjectArray.ArrayStrategy asShared() {
			return new SharedIndexedStrategy();
		}

		@Override
		public void shareElements(Object[] src, Object[] dst, int pos, ObjectArray bigMatrixWrapper, int length, CopyInfo ci) {
			SharedIndexed[] srcCF = (SharedIndexed[]) src;

			// Null sources stay null; every other slot gets the source's shared copy, so repeated
			// referrers reach one object.
			for (int i = 0; i < pos; ++i) {
				SharedIndexed oldCF = srcCF[i];
				dst[i] = oldCF != null ? oldCF.copyShared(ci) : null;
			}
		}

		@Override
		protected void clearCopies(Indexed[] src, Indexed[] dst, int len2, CopyInfo ci) {
			SharedIndexed[] srcPRT = (SharedIndexed[]) src;

			// Every source slot below len2 must be non-null, because isCopyIndex is called on it
			// directly. Slots of elements without a copy index are cleared, so allocateElements
			// builds their copy afresh.
			for (int i = 0; i < len2; ++i) {
				final SharedIndexed srcBase = srcPRT[i];
				if (srcBase.isCopyIndex()) {
					// a copied element must already hold its shared copy
					if (srcBase.copyShared(ci) != dst[i]) {
						throw new AssertionError();
					}
				} else {
					dst[i] = null;
				}
			}
		}
	}
}
