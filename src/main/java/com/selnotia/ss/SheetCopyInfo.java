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

	private SheetCopyInfo(Object content, CopyInfo parent, SheetContext2 targetSheet, SheetContext2 sourceSheet) {
		super(content, parent);
		this.targetSheet = targetSheet;
		this.sourceSheet = sourceSheet;
	}

	/**
	 * A pass that shares the copies of parent and is tied to the given content, so that what is
	 * copied under it resolves its references the way the content does. The sheets are those of
	 * parent when it is a sheet copy pass.
	 */
	public static SheetCopyInfo forChild(CopyInfo parent, Object content) {
		SheetCopyInfo sheets = parent instanceof SheetCopyInfo ? (SheetCopyInfo) parent : null;
		return new SheetCopyInfo(content, parent, sheets == null ? null : sheets.targetSheet,
				sheets == null ? null : sheets.sourceSheet);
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
