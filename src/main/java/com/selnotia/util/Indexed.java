package com.selnotia.util;

import java.util.Arrays;

public interface Indexed extends Mutable {
	static final public IndexedStrategy s_arrayStrategy = new IndexedStrategy();

	/**
	 * Array copier for indexed elements. A destination slot is reused when its class equals the
	 * source's; otherwise the source's one copy in the copy operation (copyShared) replaces it, or
	 * newInstance for an element that is not shared.
	 */
	static public class IndexedStrategy extends MutableArray.BaseArrayCopier implements IndexArray.IndexArrayOptions {

		@Override
		public ObjectArray.ArrayStrategy asShared() {
			return new Indexed.IndexedStrategy();
		}

		protected boolean usesDirectCopy() {
			return true;
		}

		@Override
		public void allocateElements(Object[] src, Object[] dst, int pos, ObjectArray srcArray, int length, CopyInfo ci) {
			Indexed[] srcIndexed = (Indexed[]) src;
			Indexed[] dstIndexed = (Indexed[]) dst;

			IndexArray srcIndexedArray = (IndexArray) srcArray;

			final IndexedStrategy instance = (IndexedStrategy) srcIndexedArray.getStrategy();

			// With direct copy off, clearCopies runs first. By default it nulls the whole
			// destination, so every non-null source then gets its copy.
			if (!usesDirectCopy()) {
				clearCopies(srcIndexed, dstIndexed, pos, ci);
			}

			for (int i = 0; i < pos; ++i) {
				final Indexed si = srcIndexed[i];
				if (si == null)
					dstIndexed[i] = null;
				else {
					final Indexed dstIndexedi = dstIndexed[i];
					// prepareForCopy runs before allocation, so each source element sees its array
					// and index for this copy.
					si.prepareForCopy(srcIndexedArray, i, ci);
					if (dstIndexedi == null || dstIndexedi.getClass() != si.getClass()) {
						dstIndexed[i] = (Indexed) (si instanceof SharedConst ? ((SharedConst) si).copyShared(ci) : si.newInstance(ci));
					}
				}
			}
		}

		protected void clearCopies(Indexed[] src, Indexed[] dst, int len, CopyInfo ci) {
			Arrays.fill(dst, null);
		}

		/**
		 * Two passes: allocate or reuse destination instances, then copy state into them. Null
		 * sources leave null destinations.
		 */
		@Override
		public void copyElements(Object[] src, Object[] dst, int pos, ObjectArray srcArray, int length, CopyInfo ci) {
			final Indexed[] srcIndexed = (Indexed[]) src;
			final Indexed[] dstIndexed = (Indexed[]) dst;

			// allocate destination instances before copying into them
			allocateElements(src, dst, pos, srcArray, length, ci);

			for (int i = 0; i < pos; ++i) {
				final Indexed si = srcIndexed[i];

				if (si != null) {
					dstIndexed[i].copy(si, ci);
				}
			}
		}
	}

	public void setUsedIndexFlag();

	public boolean isUnusedIndexFlag();

	public void setUnusedIndexFlag();

	public boolean isCopyIndex();

	public int getCopyIndex();

	public void setCopyIndex(int index, CopyInfo ci);

	public void setCopyIndex(int index, Const c, CopyInfo ci);

	public void prepareForCopy(IndexArray srcArray, int index, CopyInfo ci);

	public void prepareForCopy(IndexArray srcArray, CopyInfo ci);

	public int getLegacyNewIndex();

	public void setLegacyNewIndex(int index);

}
