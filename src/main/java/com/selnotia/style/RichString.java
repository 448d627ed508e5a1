package com.selnotia.style;

import com.selnotia.util.TextBuffer;

/**
 * A text with format runs: each run gives the font from its start position on.
 */
public class RichString extends TextBuffer {

	/** The format runs of the text, or null for a plain text. */
	public FormatRuns runs;

	public RichString() {
	}

	public RichString(int capacity) {
		super(capacity);
	}

	public RichString(String text, FormatRuns runs) {
		super(text);
		this.runs = runs;
	}

	public RichString(TextBuffer text, FormatRuns runs) {
		super(text);
		this.runs = runs;
	}

	/**
	 * The format runs of a text, or null where it has none.
	 */
	public static FormatRuns runsOf(TextBuffer text) {
		return text instanceof RichString ? ((RichString) text).runs : null;
	}

	public static FormatRuns extractRuns(TextBuffer text) {
		return runsOf(text);
	}

	public static FormatRuns parseRuns(TextBuffer text) {
		return runsOf(text);
	}

	/**
	 * Whether the characters are those of the other text, whatever their runs.
	 */
	public boolean equalsText(TextBuffer other) {
		return equalsContent(other);
	}
}
