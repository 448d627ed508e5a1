package com.selnotia.text;

import com.selnotia.font.Font;

/**
 * A run of a rich text: the position of its first char and the font of its chars up to the next
 * run.
 */
public class RichTextRun {

	private final int start;

	private final Font font;

	private boolean used;

	public RichTextRun(int start, Font font) {
		this.start = start;
		this.font = font;
	}

	public int getStart() {
		return start;
	}

	public Font getFont() {
		return font;
	}

	/**
	 * Marks the run's font as in use, so that saving keeps it.
	 */
	public void setUsed() {
		used = true;
	}

	public boolean isUsed() {
		return used;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RichTextRun))
			return false;
		RichTextRun other = (RichTextRun) o;
		return start == other.start && (font == null ? other.font == null : font.equals(other.font));
	}

	@Override
	public int hashCode() {
		return start * 31 + (font == null ? 0 : font.hashCode());
	}
}
