package com.selnotia.util;

/**
 * Basic interface of a data structure that can be cloned, compared and
 * disposed within a copy context.
 */
public interface Const {
	static final ConstArrayStrategy s_arrayStrategy = new ConstArrayStrategy();

	/**
	 * Return a clone of this object, using the <code>copy</code> context.
	 * 
	 * @param copy
	 *            the copy context to transfer data between objects during the
	 *            clone process
	 */
	Const clone(Context copy);

	int compare(Const obj);

	int compare(Const obj, CompareOptions options);

	boolean isEmpty();

	boolean equals(Const obj);

	boolean equals(Const obj, Context context);

	void dispose();

	static class ConstArrayStrategy extends StrategyBase.Base implements
			StrategyBase.Copier {

		/**
		 * Non-null elements are cloned through the copy context and null slots stay null. Only the
		 * first size slots of _out are written.
		 */
		@Override
		public void copyContents(Object[] in, Object[] _out, int size, CopyStrategy strategy, int retainID, Context copy) {
			final Const[] src = (Const[]) in;
			for (int i = 0; i < size; ++i) {
				final Const ob = src[i];
				_out[i] = ob != null ? ob.clone(copy) : null;
			}
		}

	}

}
