package com.selnotia.drawing;

/**
 * Flag keys for shape insets.
 *
 * <p>Each key is a {@link FlagKey}; its {@link FlagKey#nextIndex()}
 * hands out sequential integers.</p>
 *
 * @see ShapeInsets
 */
public interface ShapeFlags extends com.selnotia.util.ValueBase {
	/**
	 * Key kind whose indices come from a shared incrementing counter.
	 */
	final class FlagKey extends ValueKind {
		private static int nextValue = 0;

		@Override
		public int nextIndex() {
			// The counter is static, so indices are unique across every FlagKey, handed out 0, 1,
			// 2 and so on in call order.
			return nextValue++;
		}
	}

	public final static FlagKey RIGHT   = new FlagKey();
	public final static FlagKey LEFT    = new FlagKey();
	public final static FlagKey BOTTOM  = new FlagKey();
	public final static FlagKey TOP     = new FlagKey();
}
