package com.selnotia.util;

public interface Shared extends Mutable, SharedConst {
	static final public SharedStrategy s_arrayStrategy = new SharedStrategy();

	static class SharedStrategy extends SharedConst.SharedConstStrategy implements MutableArray.ArrayCopyHandler {

		@Override
		public void allocateElements(Object[] src, Object[] dst, int count, ObjectArray array, int start, CopyInfo ci) {
			Shared[] psrc = (Shared[]) src;
			Shared[] pdst = (Shared[]) dst;

			for (int first = 0; first < count; ++first) {
				Shared oldValue = psrc[first];
				if (oldValue == null) {
					pdst[first] = null;
					continue;
				}

				// A slot already holding the source's shared copy (identity compare) is kept; any
				// other slot gets a fresh instance.
				if (pdst[first] != oldValue.copyShared(ci))
					dst[first] = oldValue.newInstance(ci);
			}
		}

		@Override
		public void copyElements(Object[] src, Object[] dst, int count, ObjectArray array, int start, CopyInfo ci) {
			// Allocate first so each slot of a non-null source is filled before copy is called on
			// it.
			allocateElements(src, dst, count, array, start, ci);

			Shared[] psrc = (Shared[]) src;
			Shared[] pdst = (Shared[]) dst;

			//copy values
			for (int first = 0; first < count; ++first) {
				Shared newDstValue = psrc[first];
				if(newDstValue != null)
					pdst[first].copy(newDstValue, ci);
			}
		}
	}

}
