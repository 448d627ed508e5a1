package com.selnotia.border;

/**
 * The stream the records of a bound layout entry are read through. It caches what it reads until
 * caching is turned off, and reads in the mode it is switched to.
 */
public class RecordStream {

	private boolean cached = true;
	private int mode;

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
