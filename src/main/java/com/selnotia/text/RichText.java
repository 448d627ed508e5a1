package com.selnotia.text;

import com.selnotia.style.FormatRuns;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;

/**
 * Text with formatting runs: the characters, the font runs of a cell text and the runs of a
 * drawing text paragraph.
 */
public class RichText extends MutableCharBuffer {

	public RichTextRuns runs;

	public FormatRuns run;

	public RichText() {
	}

	/**
	 * The characters of text with the given runs.
	 */
	public RichText(MutableCharBuffer text, RichTextRuns runs) {
		super(text);
		this.runs = runs;
	}

	protected RichText(RichText from, CopyInfo scope) {
		super(from, scope);
		this.runs = from.runs;
		this.run = from.run;
	}

	@Override
	public Mutable newInstance(CopyInfo scope) {
		return new RichText(this, scope);
	}

	public RichTextRuns getRuns() {
		return runs;
	}

	public void setRuns(RichTextRuns runs) {
		this.runs = runs;
	}

	public void append(String s) {
		if (s != null)
			appendChars(s.toCharArray());
	}
}
