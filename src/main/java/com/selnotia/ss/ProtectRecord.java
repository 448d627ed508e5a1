package com.selnotia.ss;

/**
 * The protection part of a format pool: whether the cell is locked and whether its formula is
 * hidden, each with whether it was set.
 */
public class ProtectRecord {

	private boolean hidden;
	private boolean locked;
	private boolean hiddenSet;
	private boolean lockedSet;

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		hiddenSet = true;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		lockedSet = true;
	}

	public boolean isHiddenSet() {
		return hiddenSet;
	}

	public boolean isLockedSet() {
		return lockedSet;
	}

	/**
	 * Whether either value was set.
	 */
	public boolean isDefined() {
		return hiddenSet || lockedSet;
	}
}
