/*
 * Wraps a PivotSourceBase. Copying resolves it through CopyInfo, wrapping the result in a new
 * reference when it is still a PivotSourceBase and otherwise falling back to the superclass copy.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.PivotSourceBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class PivotSourceRef extends com.selnotia.util.ContextBase {
	private final PivotSourceBase source;

	public PivotSourceRef(PivotSourceBase source) {
		this.source = source;
	}

	@Override
	public Mutable copy(CopyInfo copyInfo) {
		SharedConst resolved = this.source.resolve(copyInfo);
		// Any other resolved type falls back to the superclass copy instead of a new wrapper.
		return resolved instanceof PivotSourceBase?new PivotSourceRef((PivotSourceBase)resolved):super.copy(copyInfo);
	}

	@Override
	public void copyFrom(Const source, CopyInfo copyInfo) {
		super.copyFrom(source, copyInfo);
	}
}
