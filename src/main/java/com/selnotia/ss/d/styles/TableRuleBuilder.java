/*
 * Builds a table-kind record from nineteen rules, each a Selection paired with a CellStyle and
 * handed to addSelection. One dark, medium, solid, borderless style is made once in the
 * constructor and shared by rules one, two, three, four, nine and ten. Every other rule obtains
 * its style from an inherited helper such as filledStyle, borderedStyle, coloredStyle,
 * boldBorderedStyle, shadedStyle, boldStyle or defaultStyle. Several rules come in pairs over the
 * same range or grand-column target, one outlined and one label-only.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class TableRuleBuilder extends BaseStyleRecord {
	/**
	 * Final and assigned before any addSetupRule call runs, since six of those rules read it.
	 */
	private final CellStyle sharedStyle;

	public TableRuleBuilder(WorkbookContext workbook) {
		super(workbook, true, true, Kind.TABLE);
		this.sharedStyle = filledStyle(BaseStyleRecord.Color.DARK, BaseStyleRecord.Tint.MEDIUM,
				BaseStyleRecord.Fill.SOLID, BaseStyleRecord.Border.NONE);

		// Calls run in this exact order, which is not numeric: rule 5 is added between rules 9 and
		// 10. Reordering or sorting these lines changes the sequence passed to addSelection.
		addSetupRule1();
		addSetupRule2();
		addSetupRule3();
		addSetupRule4();
		addSetupRule6();
		addSetupRule7();
		addSetupRule8();
		addSetupRule9();
		addSetupRule5();
		addSetupRule10();
		addSetupRule11();
		addSetupRule12();
		addSetupRule13();
		addSetupRule14();
		addSetupRule15();
		addSetupRule16();
		addSetupRule17();
		addSetupRule18();
		addSetupRule19();
	}

	private void addSetupRule1() {
		Selection selection = Selection.createCorner(getContext(), false);
		selection.setStyle(this.sharedStyle);
		addSelection(selection);
	}

	private void addSetupRule2() {
		Selection selection = Selection.forField(getContext(), (short) 1, 15);
		selection.setStyle(this.sharedStyle);
		addSelection(selection);
	}

	private void addSetupRule3() {
		Selection selection = Selection.forField(getContext(), (short) 2, 15);
		selection.setStyle(this.sharedStyle);
		addSelection(selection);
	}

	private void addSetupRule4() {
		Selection selection = Selection.createAll(getContext(), false);
		selection.setStyle(this.sharedStyle);
		addSelection(selection);
	}

	/**
	 * Same dark, medium, solid, thick arguments as rule 11, but from its own filledStyle call,
	 * applied to the axis-2 selection from forAxis.
	 */
	private void addSetupRule5() {
		CellStyle cellStyle = filledStyle(BaseStyleRecord.Color.DARK,
				BaseStyleRecord.Tint.MEDIUM, BaseStyleRecord.Fill.SOLID,
				BaseStyleRecord.Border.THICK);

		Selection rule = Selection.forAxis(getContext(), (short) 2);
		rule.setOutline(true);
		rule.setStyle(cellStyle);
		addSelection(rule);
	}

	/**
	 * Outlined counterpart of rule 8: both select the grand column with a double top border, and
	 * this one adds a thin-bordered light style.
	 */
	private void addSetupRule6() {
		CellStyle cellStyle = borderedStyle(BaseStyleRecord.Color.LIGHT, BaseStyleRecord.Border.THIN);
		addBorder(cellStyle, BaseStyleRecord.Edge.TOP,
				BaseStyleRecord.Line.DOUBLE);
		Selection rule = Selection.create(getContext(), false, true, false);
		rule.setOutline(true);
		rule.setGrandColumn(true);
		rule.setStyle(cellStyle);
		addSelection(rule);
	}

	/**
	 * Differs from rule 6 in its create flags and in pinning the first and last column to 0.
	 */
	private void addSetupRule7() {
		CellStyle cellStyle = filledStyle(BaseStyleRecord.Color.LIGHT,
				BaseStyleRecord.Tint.MEDIUM, BaseStyleRecord.Fill.SOLID,
				BaseStyleRecord.Border.THIN);

		Selection rule = Selection.create(getContext(), true, true, false);
		rule.setOutline(true);
		rule.setGrandColumn(true);
		rule.setFirstColumn(0);
		rule.setLastColumn(0);
		rule.setStyle(cellStyle);
		addSelection(rule);
	}

	private void addSetupRule8() {
		CellStyle cellStyle = coloredStyle(BaseStyleRecord.Color.LIGHT);
		addBorder(cellStyle, BaseStyleRecord.Edge.TOP,
				BaseStyleRecord.Line.DOUBLE);
		Selection rule = Selection.create(getContext(), false, true, false);
		// Label-only and not outlined, unlike rule 6, which shares its grand-column target and
		// double top border.
		rule.setLabelOnly(true);
		rule.setOutline(false);
		rule.setGrandColumn(true);
		rule.setStyle(cellStyle);
		addSelection(rule);
	}

	private void addSetupRule9() {
		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setGrandRow(true);
		rule.setStyle(this.sharedStyle);
		addSelection(rule);
	}

	private void addSetupRule10() {
		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(this.sharedStyle);
		// Field-2 counterpart of rule 12's field-1 range, but drawn with the shared style rather
		// than defaultStyle.
		rule.addRange(new ConditionRange((short) 2, 15, 15, 8191));
		addSelection(rule);
	}

	private void addSetupRule11() {
		CellStyle cellStyle = filledStyle(BaseStyleRecord.Color.DARK, BaseStyleRecord.Tint.MEDIUM,
				BaseStyleRecord.Fill.SOLID, BaseStyleRecord.Border.THICK);

		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(cellStyle);
		// Range (2, 8, 15, 1) mirrors rule 16's (1, 8, 15, 1); this one uses filledStyle and that
		// one defaultStyle.
		rule.addRange(new ConditionRange((short) 2, 8, 15, 1));
		addSelection(rule);
	}

	private void addSetupRule12() {
		CellStyle cellStyle = defaultStyle();

		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(cellStyle);
		rule.addRange(new ConditionRange((short) 1, 15, 15, 24575));
		addSelection(rule);
	}

	/**
	 * Rules 13, 14 and 15 are the outlined subtotal rules for ranges with second value 1, 2 and 4.
	 * Rules 17, 18 and 19 repeat those same ranges label-only and not outlined.
	 */
	private void addSetupRule13() {
		CellStyle cellStyle = borderedStyle(BaseStyleRecord.Color.LIGHT, BaseStyleRecord.Border.THIN);
		addBorder(cellStyle, BaseStyleRecord.Edge.TOP,
				BaseStyleRecord.Line.DOUBLE);
		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(cellStyle);
		rule.setSubtotals(true);
		rule.addRange(new ConditionRange((short) 1, 1, 15, 1));
		addSelection(rule);
	}

	private void addSetupRule14() {
		CellStyle cellStyle = boldBorderedStyle(BaseStyleRecord.Color.LIGHT,
				BaseStyleRecord.Border.THIN);

		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(cellStyle);
		rule.setSubtotals(true);
		rule.addRange(new ConditionRange((short) 1, 2, 15, 1));
		addSelection(rule);
	}

	private void addSetupRule15() {
		CellStyle cellStyle = shadedStyle(BaseStyleRecord.Color.DARK,
				BaseStyleRecord.Tint.NONE, BaseStyleRecord.Fill.GRADIENT,
				BaseStyleRecord.Border.THIN);

		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(cellStyle);
		rule.setSubtotals(true);
		rule.addRange(new ConditionRange((short) 1, 4, 15, 1));
		addSelection(rule);
	}

	private void addSetupRule16() {
		CellStyle cellStyle = defaultStyle();

		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(true);
		rule.setStyle(cellStyle);
		rule.addRange(new ConditionRange((short) 1, 8, 15, 1));
		addSelection(rule);
	}

	/**
	 * Same light color and double top border as rule 8, here applied to subtotal labels of range
	 * (1, 1, 15, 1), the range of rule 13.
	 */
	private void addSetupRule17() {
		CellStyle cellStyle = coloredStyle(BaseStyleRecord.Color.LIGHT);
		addBorder(cellStyle, BaseStyleRecord.Edge.TOP,
				BaseStyleRecord.Line.DOUBLE);
		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(false);
		rule.setLabelOnly(true);
		rule.setStyle(cellStyle);
		rule.setSubtotals(true);
		rule.addRange(new ConditionRange((short) 1, 1, 15, 1));
		addSelection(rule);
	}

	/**
	 * Label-only partner of rule 14 over range (1, 2, 15, 1), using boldStyle without the thin
	 * border.
	 */
	private void addSetupRule18() {
		CellStyle cellStyle = boldStyle(BaseStyleRecord.Color.LIGHT);

		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(false);
		rule.setLabelOnly(true);
		rule.setStyle(cellStyle);
		rule.setSubtotals(true);
		rule.addRange(new ConditionRange((short) 1, 2, 15, 1));
		addSelection(rule);
	}

	/**
	 * Gradient partner of rule 15 without borders, built with filledStyle rather than shadedStyle.
	 */
	private void addSetupRule19() {
		CellStyle cellStyle = filledStyle(BaseStyleRecord.Color.DARK,
				BaseStyleRecord.Tint.NONE, BaseStyleRecord.Fill.GRADIENT,
				BaseStyleRecord.Border.NONE);

		Selection rule = Selection.create(getContext(), false, false, false);
		rule.setOutline(false);
		rule.setLabelOnly(true);
		rule.setStyle(cellStyle);
		rule.setSubtotals(true);
		rule.addRange(new ConditionRange((short) 1, 4, 15, 1));
		addSelection(rule);
	}
}
