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

				// Each slot holds the source's shared copy, the one copy that every referrer reaches.
				dst[first] = oldValue.copyShared(ci);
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

	/**
	 * The copy hooks of an ObjectArrayList of shareds: each target slot keeps the source's shared
	 * copy or gets a new instance, then takes the source's state.
	 */
	static class SharedArrayStrategy implements ObjectArrayList.Strategy {

		public ObjectArrayList.Strategy forInstance() {
			return this;
		}

		public int growCapacity(int requestedCapacity, int oldCapacity, CopyInfo ci) {
			return requestedCapacity;
		}

		/**
		 * Copies each source's state into the target already in its slot; empty slots stay empty.
		 */
		public void copyInPlace(Object[] src, Object[] dst, int count, ObjectArrayList list, int size, CopyInfo ci) {
			for (int i = 0; i < count; ++i)
				if (src[i] != null && dst[i] != null)
					((Shared) dst[i]).copy((Shared) src[i], ci);
		}

		public void copyBackward(Object[] src, Object[] dst, int count, ObjectArrayList list, int size, CopyInfo ci) {
			s_arrayStrategy.copyElements(src, dst, count, null, 0, ci);
		}

		public void copyForward(Object[] src, Object[] dst, int count, ObjectArrayList list, int size, CopyInfo ci) {
			s_arrayStrategy.copyElements(src, dst, count, null, 0, ci);
		}
	}

}
