package com.selnotia.format;

import com.selnotia.util.Listener;

/**
 * A reference that a rich text hands out to a user of its text, who learns through its listener
 * when the text changes.
 */
public class EntryRef {
	private final RichText owner;
	private Listener listener;
	private Object data;
	private int lastChange;

	public EntryRef(RichText owner, Listener listener, Object data) {
		this.owner = owner;
		this.listener = listener;
		this.data = data;
	}

	public RichText getOwner() {
		return owner;
	}

	public Object getData() {
		return data;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The last change the text told of.
	 */
	public int getLastChange() {
		return lastChange;
	}

	/**
	 * Tells the reference that the text changed by operation op.
	 */
	public void onChange(int op) {
		lastChange = op;
		if (listener != null)
			listener.onChange();
	}
}
