/*
 * Builds a basic style record with two field selections, for fields 1 and 2 each with 15, that
 * both point at one empty style.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class PairRuleBuilder extends BaseStyleRecord {
	public PairRuleBuilder(WorkbookContext workbook) {
		super(workbook, false, false, Kind.BASIC);
		// One instance serves both selections, so a change to it affects both.
		CellStyle style = new CellStyle(getContext());
		style.setEmpty(true);

		Selection selection1 = Selection.forField(getContext(), (short) 1, 15);
		selection1.setStyle(style);

		Selection selection2 = Selection.forField(getContext(), (short) 2, 15);
		selection2.setStyle(style);

		addSelection(selection1);
		addSelection(selection2);
	}
}
