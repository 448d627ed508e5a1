/*
 * SheetElement is an element whose value, Dd and Db data, emptiness test and comparison all go to
 * the SharedBase supplied by the subclass through getBase. Every accessor calls getBase again, so
 * subclasses decide which base is current.
 */
package com.selnotia.util;

public abstract class SheetElement extends BaseElement {
	protected abstract SharedBase getBase();

	@Override
	protected void copyState(Const _in, Context copy) {
		super.copyState(_in, copy);
	}

	/*
	 * =====================================================================
	 * ======================= Dd/Db short cuts ============================
	 * =====================================================================
	 */
	public short getShortValue() {
		try {
			// A base without a value yields 0 rather than an exception, so 0 cannot tell a missing
			// value from a stored zero.
			return getBase().getValue().shortValue();
		} catch (NoValueException ex) {
			return 0;
		}
	}

	public void setDd(DdInfo dd) {
		getBase().setDd(dd);
	}

	public void setDdCopy(DdInfo dd) {
		getBase().setDdCopy(dd);
	}

	public DdInfo getDd() {
		return getBase().getDd();
	}

	public void setDb(CellValue db) {
		getBase().setDb(db);
	}

	/*
	 * =====================================================================
	 * ======================= Decorated methods ===========================
	 * =====================================================================
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	public boolean isNotEmpty() {
		// An element counts as non-empty when any flag of its base is set.
		return getBase().isAnyFlagSet();
	}

	@Override
	public int compare(Const _in, Context copy) {
		// The argument must be a SheetElement, or the cast throws ClassCastException.
		final SheetElement _se = (SheetElement) _in;
		return getBase().compare(_se.getBase(), copy);
	}

	protected SheetElement() {
	}

	protected SheetElement(SheetElement other, Context copy) {
		super(other, copy);
	}
}
