package com.selnotia.util;

public abstract class FlaggedObject extends BaseObject implements FlagHolder {

	public FlaggedObject(SharedConstHolder _sheet) {
		this.sheet = _sheet;
	}

	protected FlaggedObject(final FlaggedObject other, CopyInfo copy) {
		super(other, copy);

		// The copied sheet must be a com.selnotia.ss.Sheet, or the cast throws.
		this.sheet = (com.selnotia.ss.Sheet) CopyUtil.copy(other.sheet, copy);
	}

	public abstract void validateFlag(FlagHolder.BitMask bitmask)
			throws FormatException;

	/**
	 * Checks only the C mask. isAnyFlagSet checks B and hasAnyFlagA checks A.
	 */
	public boolean hasAnyFlag() {
		return flagsC != 0;
	}

	/**
	 * A flag that fails validation reads as unset instead of propagating FormatException.
	 */
	public boolean isFlagSetChecked(FlagHolder.BitMask flag) {
		try {
			validateFlag(flag);
			return isFlagSetInC(flag);
		} catch (FormatException justignore) {
		}
		return false;
	}

	public boolean isFlagSetAndValid(FlagHolder.BitMask flag) {
		// True only when the flag validates and is set in both the C and A masks.
		return isFlagSetChecked(flag) && isFlagSetInA(flag);
	}

	public boolean isFlagSetInC(FlagHolder.BitMask flag) {
		return (flagsC & flag.getMask()) != 0;
	}

	public void setFlagC(FlagHolder.BitMask flag, boolean set) {
		final long mask = flag.getMask();
		if (set)
			flagsC |= mask;
		else
			flagsC &= ~mask;
	}

	/**
	 * Setting all sets bits 0 to 62, and bit 63 is left clear.
	 */
	public void setAllC(boolean set) {
		if (set)
			flagsC = 0x7fffffffffffffffL;
		else
			flagsC = 0;
	}

	/**
	 * Delegates to setFlagB, so clearing also removes the flag from A.
	 */
	public void setFlag(FlagHolder.BitMask flag, boolean set) {
		setFlagB(flag, set);
	}

	public void reset() {
		flagsC = 0;
		flagsB = 0;
		flagsA = 0;
	}

	public void setAllFlags() {
		setAllFlagsB(true);
		setAllC(true);
	}

	public boolean hasAnyFlagA() {
		return flagsA != 0;
	}

	public boolean isFlagSetInA(FlagHolder.BitMask flag) {
		try {
			validateFlag(flag);
			return isFlagSetBitA(flag);
		} catch (FormatException justignore) {
		}
		return false;
	}

	public boolean isFlagSetBitA(FlagHolder.BitMask flag) {
		return (flagsA & flag.getMask()) != 0;
	}

	@Override
	public boolean isAnyFlagSet() {
		return flagsB != 0;
	}

	public boolean isFlagSetInB(FlagHolder.BitMask flag) {
		return (flagsB & flag.getMask()) != 0;
	}

	/**
	 * Setting fills both A and B, while clearing resets only A and leaves B unchanged.
	 */
	public void setAllFlagsAB(boolean set) {
		if (set)
			flagsA = flagsB = 0x7fffffffffffffffL;
		else
			flagsA = 0;
	}

	/**
	 * Clearing resets A together with B, so no bit stays in A without B.
	 */
	public void setAllFlagsB(boolean set) {
		if (set)
			flagsB = 0x7fffffffffffffffL;
		else
			flagsB = flagsA = 0;
	}

	/**
	 * Validate the flag, then set it in both the A and the B masks.
	 */
	public void setFlagAndValidate(FlagHolder.BitMask flag, boolean set)
			throws FormatException {
		// A flag that fails validation throws before either mask changes.
		validateFlag(flag);
		setFlagBoth(flag, set);
	}

	/**
	 * Set a flag in both the A and the B masks; clearing only affects the A mask.
	 */
	public void setFlagBoth(FlagHolder.BitMask flag, boolean set) {
		final long mask = flag.getMask();
		if (set) {
			flagsB |= mask;
			flagsA |= mask;
		} else
			flagsA &= ~mask;
	}

	/**
	 * Set a flag in the B mask; clearing removes it from both masks.
	 */
	public void setFlagB(FlagHolder.BitMask flag, boolean set) {
		final long mask = flag.getMask();
		if (set)
			flagsB |= mask;
		else {
			flagsB &= ~mask;
			flagsA &= ~mask;
		}
	}

	/**
	 * Sets, or clears, every flag as enabled: all bits of the A and B masks.
	 */
	public void enableAllFlags(boolean enabled) {
		setAllFlagsAB(enabled);
	}

	/**
	 * Sets, or clears, every flag as disabled: all bits of the C mask.
	 */
	public void disableAllFlags(boolean disabled) {
		setAllC(disabled);
	}

	/**
	 * Whether any setting is present: any flag of the B mask.
	 */
	public boolean isPresent() {
		return isAnyFlagSet();
	}

	/**
	 * Whether the flag is set, as setFlagAndDirty leaves it.
	 */
	public boolean checkDirtyBit(FlagHolder.BitMask flag) {
		return isFlagSetBitA(flag);
	}

	/**
	 * Sets or clears the flag, as setFlagBoth does.
	 */
	public void setFlagAndDirty(FlagHolder.BitMask flag, boolean set) {
		setFlagBoth(flag, set);
	}

	/*
	 * =====================================================================
	 * ============================ Mutable basic meths ====================
	 * =====================================================================
	 */
	@Override
	public void copy(Const other, CopyInfo copy) {
		// Throws ClassCastException if other is not a FlaggedObject. All three masks are copied
		// before the base state.
		final FlaggedObject fo = (FlaggedObject) other;
		this.flagsB = fo.flagsB;
		this.flagsA = fo.flagsA;
		this.flagsC = fo.flagsC;

		super.copy(other, copy);
	}

	@Override
	public int compare(Const obj, CollateInfo copy) {
		// Returns 0 when all three masks match and 1 otherwise, which gives equality but no
		// ordering.
		final FlaggedObject fo = (FlaggedObject) obj;
		return flagsB == fo.flagsB && flagsA == fo.flagsA && flagsC == fo.flagsC ? 0 : 1;
	}

	protected final SharedConstHolder sheet;

	private long flagsC;

	/**
	 * Every setter here keeps each bit set in flagsA also set in flagsB.
	 */
	private long flagsA;

	private long flagsB;

}
