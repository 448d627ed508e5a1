package com.selnotia.text;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

import java.util.ArrayList;

/**
 * The runs of a rich text, in order of their start.
 */
public class RichTextRuns extends MutableBase {

	private final ArrayList<RichTextRun> runs = new ArrayList<RichTextRun>();

	public int size() {
		return runs.size();
	}

	public RichTextRun get(int index) {
		return runs.get(index);
	}

	/**
	 * Adds a run; runs are kept in order of their start.
	 */
	public void add(RichTextRun run) {
		int i = runs.size();
		while (i > 0 && runs.get(i - 1).getStart() > run.getStart())
			i--;
		runs.add(i, run);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new RichTextRuns();
	}

	/**
	 * Takes the runs of the source; the runs themselves do not change, so they are shared.
	 */
	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		runs.clear();
		runs.addAll(((RichTextRuns) source).runs);
	}
}
