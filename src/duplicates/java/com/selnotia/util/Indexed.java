/*
 * Indexed elements are Mutable values that also carry a copy index and used/unused flags.
 * IndexedArrayStrategy copies arrays of them in two phases. copyShareds creates or reuses a
 * destination for each source and, outside delta copies, calls prepareForCopy with the slot
 * position. copyContents then copies each source's state into its destination. During a delta
 * copy, the first source array is saved in copies, and isCopyIndexStale checks later sources
 * against it by identity.
 */
package com.selnotia.util;

import java.util.Arrays;

public interface Indexed extends Mutable {
	static final IndexedArrayStrategy s_arrayStrategy = new IndexedArrayStrategy();

	void setUsedIndexFlag();

	boolean isUnusedIndexFlag();

	void setUnusedIndexFlag();

	boolean isCopyIndex();

	int getCopyIndex();

	void setCopyIndex(int idx, Context copy);

	void setCopyIndex(int idx, Const src, Context copy);

	void prepareForCopy(CopyStrategyContext strategy, Context copy);

	void prepareForCopy(CopyStrategyContext strategy, int pos, Context copy);

	int getLegacyNewIndex();

	void setLegacyNewIndex(int idx);

	static class IndexedArrayStrategy extends ArrayStrategy.Base implements CopyStrategyContext.Listener {
		protected Indexed[] copies;

		@Override
		public CopyStrategy.Handler createStrategy() {
			return new IndexedArrayStrategy();
		}

		/**
		 * Overloadable way to control the "copyIndex" usage; when disabled,
		 * the destination slots are cleared before the copy.
		 */
		protected boolean isCopyIndexEnabled() {
			return true;
		}

		/** Creates or reuses the destination instances without copying contents. */
		@Override
		public void copyShareds(Object[] _in, Object[] _out, int size, CopyStrategy s, int retainID, Context copy) {
			final Indexed[] src = (Indexed[]) _in;
			final Indexed[] dest = (Indexed[]) _out;
			final CopyStrategyContext out_stra = (CopyStrategyContext) s;
			// An extended copy takes its destinations from the copies array of this strategy, so
			// an earlier delta copy must already have saved it.
			final IndexedArrayStrategy in_stra = (IndexedArrayStrategy) out_stra.getArrayStrategy();

			final boolean is_extended = null != copy && copy.isExtended();

			final boolean ignore_copy_index = null != copy && copy.isDelta();

			// The slots are cleared only when a subclass disables the copy index and the copy is
			// neither extended nor delta; this base class always keeps it enabled.
			if (!isCopyIndexEnabled() && !is_extended && !ignore_copy_index) {
				clearCopies(src, dest, size, copy);
			}
			for (int i = 0; i < size; ++i)
				if (src[i] == null)
					dest[i] = null;
				else if (is_extended)
					// reuse the saved copy
					dest[i] = in_stra.copies[i];
				else {
					final Indexed _new = dest[i];

					if (!ignore_copy_index)
						src[i].prepareForCopy(out_stra, i, copy);
					// An existing destination is kept only if it has exactly the source's class: a
					// slot holding class A for a source of class B gets a fresh newInstance.
					if (_new == null || _new.getClass() != src[i].getClass())
						dest[i] = (Indexed) src[i].newInstance(copy);
				}

			saveCopySource(_in, _out, size, s, copy);
		}

		protected void clearCopies(Indexed[] src, Indexed[] dest, int size, Context copy) {
			Arrays.fill(dest, null);
		}

		@Override
		public void copyContents(Object[] _in, Object[] _out, int size, CopyStrategy s, int retainID, Context copy) {
			final Indexed[] src = (Indexed[]) _in;
			final Indexed[] dest = (Indexed[]) _out;

			final boolean ignore_copy_index = null != copy && copy.isDelta();

			// Every non-null source gets a destination here before its contents are copied. The
			// later saveCopySource call does nothing if copyShareds already saved the array.
			copyShareds(_in, _out, size, s, retainID, copy);

			for (int i = 0; i < size; ++i)
				if (src[i] != null)
					dest[i].copy(src[i], copy);

			saveCopySource(_in, _out, size, s, copy);
		}

		protected void saveCopySource(Object[] _in, Object[] _out, int size, CopyStrategy s, Context copy) {
			// only the first copy source is kept
			if (null != copy && copy.isDelta() && null == copies) {
				// The array is sized to the output, but only the first size entries are filled;
				// the rest stay null.
				copies = new Indexed[_out.length];
				System.arraycopy(_in, 0, copies, 0, size);
			}

		}

		@Override
		public boolean isCopyIndexStale(Const src, int idx) {
			if (idx < 0)
				throw new AssertionError();

			// The index is stale when nothing was saved, when idx is past the saved array, or when
			// a different instance sits at that slot. A negative idx throws AssertionError.
			return null == copies || idx >= copies.length || src != copies[idx];
		}

	}

}
