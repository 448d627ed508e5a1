/*
 * Assembles the default record set: the constructor hands the context and RecordSetKind.DEFAULT to
 * BaseStyleRecord, then runs each private init method once. Every init method follows the same
 * steps. It builds a CellStyle with an inherited create helper and adds borders with the inherited
 * set helpers. It then takes a Selection from a Selection factory, narrows it with flags, a field
 * or item span, or a ConditionRange, attaches the style and passes it to addSelection. The class
 * declares no fields, so all state lives in the base class, and the constructor's call order is
 * the order in which addSelection receives the selections.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

/**
 * Registers the styled selections of the default record set, in a fixed order.
 */
public class DefaultRecordSet extends BaseStyleRecord {
	/**
	 * The init calls run after super(...), as Java requires, so getContext() and the style helpers
	 * act on an initialised base. Their order here, not the declaration order below, decides the
	 * registration order, so moving a call reorders the registered selections.
	 */
	public DefaultRecordSet(WorkbookContext context) {
		super(context, RecordSetKind.DEFAULT);
		initHeaderRecord();
		initWindowRecord();
		initSheetRecord();
		initFormatRecordO();
		initFormatRecordP();
		initFormatRecordQ();
		initFormatRecordB();
		initFormatRecordJ();
		initFormatRecordF();
		initFormatRecordG();
		initFormatRecordK();
		initFormatRecordL();
		initFormatRecordI();
		initFormatRecordH();
		initFormatRecordM();
		initFormatRecordN();
		initFormatRecordA();
		initGridRecordA();
		initGridRecordB();
		initGridRecordC();
		initFlagRecordA();
		initFlagRecordB();
		initFormatRecordC();
		initFormatRecordD();
		initFormatRecordE();
	}

	/**
	 * This is the only whole-table selection in this set. createStyle takes no fill or font
	 * arguments, and only the top and bottom get medium accent borders.
	 */
	private void initHeaderRecord() {
		CellStyle style = createStyle();
		setTopBorder(style, BorderLine.MEDIUM, BorderColor.ACCENT);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.ACCENT);
		Selection selection = Selection.forWholeTable(getContext());
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * An axis range built from (short) 1 and 15, given thin dark left and top borders;
	 * initSheetRecord passes (short) 2 with the same 15.
	 */
	private void initWindowRecord() {
		CellStyle style = createStyle();
		setLeftBorder(style, BorderLine.THIN, BorderColor.DARK);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forAxisRange(getContext(), (short) 1, 15);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * The axis range for (short) 2 gets a medium TEXT fill with a thin dark bottom border.
	 */
	private void initSheetRecord() {
		CellStyle style = createFilledStyle(BaseColor.TEXT, Tint.NONE, Intensity.MEDIUM, FontStyle.REGULAR);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forAxisRange(getContext(), (short) 2, 15);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Grand-total data cells. initFlagRecordB builds the same style, a double light top and a
	 * medium light horizontal border, and differs only by swapping dataOnly and labelOnly.
	 */
	private void initFlagRecordA() {
		CellStyle style = createFilledStyle(BaseColor.BACKGROUND, Tint.NONE, Intensity.NONE, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.DOUBLE, BorderColor.LIGHT);
		setHorizontalBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setLabelOnly(false);
		selection.setGrandTotal(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Grand-total label counterpart of initFlagRecordA: dataOnly is false and labelOnly is true,
	 * with the style otherwise identical.
	 */
	private void initFlagRecordB() {
		CellStyle style = createFilledStyle(BaseColor.BACKGROUND, Tint.NONE, Intensity.NONE, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.DOUBLE, BorderColor.LIGHT);
		setHorizontalBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setGrandTotal(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * An outline data selection with accent bold italic text and medium light bottom and left
	 * borders; initGridRecordC gives the label side the same borders in TEXT color.
	 */
	private void initGridRecordA() {
		CellStyle style = createTextStyle(BaseColor.ACCENT, FontStyle.BOLD_ITALIC);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		setLeftBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setOutline(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Also an outline data selection, but taken from forArea with its first flag true and limited
	 * by setFirstField and setLastField to the span 0 to 0. It has a strong darker accent fill and
	 * a thin dark top border.
	 */
	private void initGridRecordB() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.DARKER, Intensity.STRONG, FontStyle.BOLD_ITALIC);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), true, false, false);
		selection.setDataOnly(true);
		selection.setOutline(true);
		selection.setStyle(style);
		selection.setFirstField(0);
		selection.setLastField(0);
		addSelection(selection);
	}

	/**
	 * Label counterpart of initGridRecordA: the same borders in TEXT color, with dataOnly false
	 * and labelOnly true.
	 */
	private void initGridRecordC() {
		CellStyle style = createTextStyle(BaseColor.TEXT, FontStyle.BOLD_ITALIC);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		setLeftBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setOutline(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * The only forLabels selection here: data-only cells boxed by thin dark bottom, left and right
	 * borders over a medium TEXT fill.
	 */
	private void initFormatRecordA() {
		CellStyle style = createFilledStyle(BaseColor.TEXT, Tint.NONE, Intensity.MEDIUM, FontStyle.REGULAR);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		setLeftBorder(style, BorderLine.THIN, BorderColor.DARK);
		setRightBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forLabels(getContext(), false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * The data-only header of axis (short) 2, with a strong darker TEXT fill in bold italic,
	 * underlined by a medium dark border.
	 */
	private void initFormatRecordB() {
		CellStyle style = createFilledStyle(BaseColor.TEXT, Tint.DARKER, Intensity.STRONG, FontStyle.BOLD_ITALIC);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.DARK);
		Selection selection = Selection.forAxisHeader(getContext(), (short) 2);
		selection.setDataOnly(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Shares ConditionRange((short) 2, 0, 15, 1) with initFormatRecordD. This method styles the
	 * data cells with a fill and top, bottom and right borders; D styles the label cells.
	 */
	private void initFormatRecordC() {
		CellStyle style = createFilledStyle(BaseColor.TEXT, Tint.DARKER, Intensity.STRONG, FontStyle.BOLD_ITALIC);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		setRightBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 0, 15, 1));
		addSelection(selection);
	}

	/**
	 * Label cells for the same condition as initFormatRecordC, given only a thin dark right
	 * border.
	 */
	private void initFormatRecordD() {
		CellStyle style = createTextStyle(BaseColor.TEXT, FontStyle.BOLD_ITALIC);
		setRightBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 0, 15, 1));
		addSelection(selection);
	}

	/**
	 * Built like initFormatRecordI, with forArea's first flag true and the field span 0 to 0. It
	 * differs in the condition's second argument, 0 instead of 1, and adds a thin dark bottom
	 * border.
	 */
	private void initFormatRecordE() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.DARKER, Intensity.STRONG, FontStyle.REGULAR);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), true, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setFirstField(0);
		selection.setLastField(0);
		selection.setCondition(new ConditionRange((short) 2, 0, 15, 8190));
		addSelection(selection);
	}

	/**
	 * F and G share ConditionRange((short) 2, 1, 15, 1). F fills the data cells in strong darker
	 * accent between a thin dark top and a medium light bottom border; G handles the labels.
	 */
	private void initFormatRecordF() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.DARKER, Intensity.STRONG, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 1, 15, 1));
		addSelection(selection);
	}

	/**
	 * Label side of initFormatRecordF's condition: bold italic TEXT with the same medium light
	 * bottom border.
	 */
	private void initFormatRecordG() {
		CellStyle style = createTextStyle(BaseColor.TEXT, FontStyle.BOLD_ITALIC);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 1, 15, 1));
		addSelection(selection);
	}

	/**
	 * Label cells under ConditionRange((short) 2, 1, 15, 8190), the same condition
	 * initFormatRecordI applies to data cells. It uses bold accent text over a medium dark bottom
	 * border.
	 */
	private void initFormatRecordH() {
		CellStyle style = createTextStyle(BaseColor.ACCENT, FontStyle.BOLD);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 1, 15, 8190));
		addSelection(selection);
	}

	/**
	 * Data side of initFormatRecordH's condition, limited to the field span 0 to 0 and given no
	 * borders.
	 */
	private void initFormatRecordI() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.DARKER, Intensity.STRONG, FontStyle.REGULAR);
		Selection selection = Selection.forArea(getContext(), true, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setFirstField(0);
		selection.setLastField(0);
		selection.setCondition(new ConditionRange((short) 2, 1, 15, 8190));
		addSelection(selection);
	}

	/**
	 * ConditionRange((short) 2, 15, 15, 1) with a border-only style: a thin dark top, a medium
	 * light bottom and no fill.
	 */
	private void initFormatRecordJ() {
		CellStyle style = createStyle();
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 15, 15, 1));
		addSelection(selection);
	}

	/**
	 * Data cells under ConditionRange((short) 2, 14, 15, 8190), bordered thin dark on top and
	 * bottom with no fill.
	 */
	private void initFormatRecordK() {
		CellStyle style = createStyle();
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 14, 15, 8190));
		addSelection(selection);
	}

	/**
	 * Label cells under ConditionRange((short) 2, 15, 15, 8190), with bold accent text and no
	 * borders.
	 */
	private void initFormatRecordL() {
		CellStyle style = createTextStyle(BaseColor.ACCENT, FontStyle.BOLD);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 15, 15, 8190));
		addSelection(selection);
	}

	/**
	 * M and N share ConditionRange((short) 2, 8, 15, 1). M borders the data cells thin dark on top
	 * and medium light on the bottom and right.
	 */
	private void initFormatRecordM() {
		CellStyle style = createTextStyle(BaseColor.TEXT, FontStyle.BOLD_ITALIC);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		setRightBorder(style, BorderLine.MEDIUM, BorderColor.LIGHT);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 8, 15, 1));
		addSelection(selection);
	}

	/**
	 * Label side of initFormatRecordM's condition, in bold italic TEXT without borders.
	 */
	private void initFormatRecordN() {
		CellStyle style = createTextStyle(BaseColor.TEXT, FontStyle.BOLD_ITALIC);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 8, 15, 1));
		addSelection(selection);
	}

	/**
	 * O, P and Q all use ConditionRange((short) 1, 1, 15, 8190) and are registered right after the
	 * first three records. O covers data cells with a medium accent fill and thin dark left and
	 * right borders.
	 */
	private void initFormatRecordO() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.NONE, Intensity.MEDIUM, FontStyle.REGULAR);
		setRightBorder(style, BorderLine.THIN, BorderColor.DARK);
		setLeftBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setLabelOnly(false);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 8190));
		addSelection(selection);
	}

	/**
	 * A data variant using forArea(context, true, true, false) and the item span 0 to 0 from
	 * setFirstItem and setLastItem, the only item span in this set. It has a thin dark top border.
	 */
	private void initFormatRecordP() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.NONE, Intensity.MEDIUM, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), true, true, false);
		selection.setDataOnly(true);
		selection.setLabelOnly(false);
		selection.setStyle(style);
		selection.setFirstItem(0);
		selection.setLastItem(0);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 8190));
		addSelection(selection);
	}

	/**
	 * Label cells for the same condition, in bold on the medium accent fill with thin dark bottom
	 * and right borders.
	 */
	private void initFormatRecordQ() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.NONE, Intensity.MEDIUM, FontStyle.BOLD);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		setRightBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 8190));
		addSelection(selection);
	}

}
