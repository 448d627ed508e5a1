/*
 * Keeps per-kind bits in three long masks and holds the workbook that owns the object. Every
 * method here keeps each valid bit matched by its changed bit. Setting a valid bit also sets its
 * changed bit, and clearing a changed bit also clears its valid bit. The query methods that first
 * call setAlignment return false when it throws XlsException. The raw bit tests skip that check.
 */
package com.selnotia.util;

import com.selnotia.util.ValueBase.ValueKind;

/**
 * Keeps three 64-bit masks: set, changed and valid. Each ValueKind selects its bits through getMask.
 */
public abstract class FlagBase extends AbstractValue implements Flagged {
	private long validFlags;

	private long setFlags;

	private long changedFlags;
	protected final WorkbookHolder owner;

	protected FlagBase(FlagBase org, CopyInfo ci) {
		super(org, ci);
		// The owner is resolved through DeepCopy within ci rather than taken over as it is.
		owner = (WorkbookHolder) DeepCopy.copyOf(org.owner, ci);
	}

	public FlagBase(WorkbookHolder owner) {

		this.owner = owner;
	}

	public void resetFlags() {
		setFlags = 0;
		changedFlags = 0;
		validFlags = 0;
	}

	/**
	 * Writes the changed mask, and on false the valid mask as well; it never touches the set mask,
	 * which setFlagBit writes.
	 */
	public void setFlag(ValueKind flag, boolean changed) {
		setChangedFlag(flag, changed);
	}

	/**
	 * Fills the changed and set masks; the valid mask is left as it was.
	 */
	public void markAll() {
		setAllChanged(true);
		setAllSet(true);
	}

	/**
	 * @return true if any flags are set
	 */
	public boolean isAnyFlagSet() {
		return setFlags != 0;
	}

	/**
	 * Returns false when setAlignment rejects the kind, where hasSetFlag would test the bit
	 * anyway.
	 */
	public boolean isFlagSet(ValueKind flag) {
		try {
			setAlignment(flag);
			return hasSetFlag(flag);
		} catch (XlsException impar) {
			return false;
		}
	}

	public boolean hasSetFlag(ValueKind flag) {
		return (setFlags & flag.getMask()) != 0;
	}

	/**
	 * @return true if flag is set and is valid
	 */
	public boolean isFlagEnabled(ValueKind flag) {
		return isFlagSet(flag) && isFlagValid(flag);
	}
	public void setFlagBit(ValueKind flag, boolean enable) {
		long mask = flag.getMask();
		if((enable))
			setFlags |= mask;
		else
			setFlags &= ~mask;
	}
	public void setAllSet(boolean setAll) {
		if (setAll)
			setFlags = Long.MAX_VALUE;
		else
			setFlags = 0;
	}

	/**
	 * @return true if any valid flag is set
	 */
	public boolean hasValidFlags() {
		return validFlags != 0;
	}

	public boolean isFlagValid(ValueKind flag) {
		try {
			setAlignment(flag);
			return isValidBit(flag);
		} catch (XlsException impar) {
			return false;
		}
	}

	public boolean isValidBit(ValueKind flag) {
		return (validFlags & flag.getMask()) != 0;
	}

	@Override
	public boolean hasChangedFlags() {
		return changedFlags != 0;
	}

	public boolean isChangedBit(ValueKind flag) {
		return (changedFlags & flag.getMask()) != 0;
	}

	
	public void setAllValid(boolean setAll) {
		if (setAll)
			changedFlags = validFlags = Long.MAX_VALUE;
		else
			validFlags = 0;
	}

	public void setAllChanged(boolean setAll) {
		if (setAll)
			changedFlags = Long.MAX_VALUE;
		else
			changedFlags = validFlags = 0L;
	}

	/**
	 * An XlsException from setAlignment leaves all three masks unchanged.
	 */
	public void setValidFlag(ValueKind flag, boolean enable) throws XlsException {
		setAlignment(flag);
		setFlagBoth(flag, enable);
	}

	/**
	 * Enabling sets both the changed and the valid bit; disabling clears only the valid bit.
	 */
	public void setFlagBoth(ValueKind flag, boolean enable) {
		long mask = flag.getMask();
		if (enable) {
			changedFlags |= mask;
			validFlags |= mask;
		} else
			validFlags &= ~mask;
	}

	public void setChangedFlag(ValueKind flag, boolean enable) {
		long mask = flag.getMask();
		if (enable)
			changedFlags |= mask;
		else {
			changedFlags &= ~mask;
			// Clearing a changed bit also drops its valid bit.
			validFlags &= ~mask;
		}
	}

	/**
	 * Checks that flag applies to this object. Subclasses reject a flag with XlsException by
	 * overriding this, validateKind or validateValueKind; the base accepts every flag.
	 */
	public void setAlignment(ValueKind flag) throws XlsException {
		validateKind(flag);
	}

	public void validateKind(ValueKind flag) throws XlsException {
		validateValueKind(flag);
	}

	public void validateValueKind(ValueKind flag) throws XlsException {
	}

	@Override
	public void copy(Const psrc, CopyInfo ci) {
		FlagBase src = (FlagBase) psrc;

		// All three masks are taken from the source before super.copy runs.
		changedFlags = src.changedFlags;
		validFlags = src.validFlags;
		setFlags = src.setFlags;
		
		super.copy(psrc, ci);
	}


	@Override
	public int compare(Const pother, CopyInfo ci) {
		FlagBase other = (FlagBase) pother;
		// Yields only 0 or 1, so it tells equality and not order; the owner is not compared.
		return changedFlags == other.changedFlags && validFlags == other.validFlags && setFlags == other.setFlags ? 0 : 1;
	}

}
