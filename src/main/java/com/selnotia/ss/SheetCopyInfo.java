package com.selnotia.ss;

import com.selnotia.util.CopyInfo;

/**
 * A copy pass between sheets of the view layer. The sheet the copies go to may be left out; the
 * copies then stay with the sheets of their sources.
 */
public class SheetCopyInfo extends CopyInfo {

	private final SheetContext2 targetSheet;
	private final SheetContext2 sourceSheet;

	public SheetCopyInfo(SheetContext2 targetSheet, SheetContext2 sourceSheet) {
		this.targetSheet = targetSheet;
		this.sourceSheet = sourceSheet;
	}

	public boolean hasTargetSheet() {
		return targetSheet != null;
	}

	public SheetContext2 getTargetSheet() {
		return targetSheet;
	}

	public SheetContext2 getSourceSheet() {
		return sourceSheet;
	}
}
