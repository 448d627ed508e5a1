/*
 * Builds a style-kind record whose selections, up to eight, are added only when advanced is true,
 * in the fixed order of the constructor. Rules two, five and seven use a cached plain style, and
 * rules one, three, four and six use a cached centered style. The eighth rule gets a fresh bold
 * style.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class StyleRuleBuilder extends BaseStyleRecord {
	private CellStyle plainStyle;
	private CellStyle centeredStyle;

	public StyleRuleBuilder(WorkbookContext workbook, boolean advanced, boolean keepXPExcellStyleRecord) {
		super(workbook, false, false, BaseStyleRecord.Kind.STYLE);

		// With advanced false the record is built with no selections at all.
		if (advanced) {
			addFirstRule();
			addSecondRule();
			addThirdRule();
			addFourthRule();
			addFifthRule();
			addSixthRule();

			// The seventh rule is left out when keepXPExcellStyleRecord is true, so that case
			// yields seven selections instead of eight.
			if (!(keepXPExcellStyleRecord)) {
				addSeventhRule();
			}

			addEighthRule();
		}
	}

	/**
	 * Created on first use and reused afterwards, so a change to the instance reaches every rule
	 * holding it.
	 */
	private CellStyle getPlainStyle() {
		if (this.plainStyle == null) {
			this.plainStyle = new CellStyle(getContext());
			this.plainStyle.setApplyFont(true);
			this.plainStyle.setApplyFill(true);
			this.plainStyle.setFontScheme(2);
		}

		return this.plainStyle;
	}

	/**
	 * Unlike the cached styles, this returns a new instance on every call. It has the plain
	 * settings plus an applied border, with underline off.
	 */
	private CellStyle createBoldStyle() {
		CellStyle style = new CellStyle(getContext());
		style.setApplyFont(true);
		style.setApplyFill(true);
		style.setFontScheme(2);
		style.setApplyBorder(true);
		style.setUnderline(false);
		return style;
	}

	/**
	 * Cached the same way as the plain style; it differs from it in font scheme 1, an applied
	 * border and underline on.
	 */
	private CellStyle getCenteredStyle() {
		if (this.centeredStyle == null) {
			this.centeredStyle = new CellStyle(getContext());
			this.centeredStyle.setApplyFont(true);
			this.centeredStyle.setApplyFill(true);
			this.centeredStyle.setFontScheme(1);
			this.centeredStyle.setApplyBorder(true);
			this.centeredStyle.setUnderline(true);
		}

		return this.centeredStyle;
	}

	private void addFirstRule() {
		// Rules one and four are identical except for the first argument of their range: 1 here
		// and 2 there.
		ConditionRange first = new ConditionRange((short) 1, 15, 15, 65535);
		Selection rule = Selection.create(getContext(), true, true, false);
		rule.setOutline(true);
		rule.setStyle(getCenteredStyle());
		rule.addRange(first);
		rule.setFirstRow(0);
		rule.setFirstColumn(0);
		rule.setLastRow(0);
		rule.setLastColumn(0);
		addSelection(rule);
	}

	private void addSecondRule() {
		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(getPlainStyle());
		rule.setGrandColumn(true);
		addSelection(rule);
	}

	private void addThirdRule() {
		Selection rule = Selection.create(getContext(), true, true, false);
		rule.setOutline(true);
		rule.setStyle(getCenteredStyle());
		rule.setFirstColumn(0);
		rule.setLastColumn(0);
		rule.setGrandColumn(true);
		addSelection(rule);
	}

	private void addFourthRule() {
		ConditionRange first = new ConditionRange((short) 2, 15, 15, 65535);
		Selection rule = Selection.create(getContext(), true, true, false);
		rule.setOutline(true);
		rule.setStyle(getCenteredStyle());
		rule.addRange(first);
		rule.setFirstRow(0);
		rule.setFirstColumn(0);
		rule.setLastRow(0);
		rule.setLastColumn(0);
		addSelection(rule);
	}

	private void addFifthRule() {
		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(getPlainStyle());
		rule.setGrandRow(true);
		addSelection(rule);
	}

	private void addSixthRule() {
		Selection rule = Selection.create(getContext(), true, true, false);
		rule.setOutline(true);
		rule.setStyle(getCenteredStyle());
		rule.setGrandRow(true);
		rule.setFirstRow(0);
		rule.setLastRow(0);
		addSelection(rule);
	}

	private void addSeventhRule() {
		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(getPlainStyle());
		// Same range as the eighth rule, which differs in being built with forAxis and a bold
		// style.
		rule.addRange(new ConditionRange((short) 2, 0, 15, 1));
		addSelection(rule);
	}

	private void addEighthRule() {
		Selection rule = Selection.forAxis(getContext(), (short) 2);
		rule.setOutline(true);
		rule.setStyle(createBoldStyle());
		rule.addRange(new ConditionRange((short) 2, 0, 15, 1));
		addSelection(rule);
	}
}
