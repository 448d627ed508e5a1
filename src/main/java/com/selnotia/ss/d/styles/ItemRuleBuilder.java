/*
 * Builds one outlined font selection for every font the workbook reports, each with its own style
 * from newStyle(true). A workbook with zero fonts yields a record with no selections.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.FontInfo;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class ItemRuleBuilder extends BaseStyleRecord {
	public ItemRuleBuilder(WorkbookContext workbook) {
		super(workbook, false, false, BaseStyleRecord.Kind.BASIC);

		for (int i = 0; i < workbook.getFontCount(); ++i)
			addRule(workbook.getFont(i));
	}

	private void addRule(FontInfo fontInfo) {
		CellStyle cellStyle = newStyle(true);
		Selection rule = Selection.forFont(getContext(), fontInfo);
		rule.setOutline(true);
		rule.setStyle(cellStyle);
		addSelection(rule);
	}
}
