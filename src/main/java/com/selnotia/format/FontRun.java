package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SortableBase;

/**
 * A run of a formatted text: the font of the characters from start up to the next run.
 */
public class FontRun extends SortableBase {
	public FontSpec font;
	public int start;

	public FontRun() {
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new FontRun();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		FontRun run = (FontRun) source;
		font = run.font;
		start = run.start;
	}

	/**
	 * Whether the run starts at the same character with an equal font.
	 */
	public boolean sameAs(FontRun other) {
		return start == other.start && (font == null ? other.font == null : font.equals(other.font));
	}
}
