/*
 * Assembles the extended record set the same way. The constructor gives the context and
 * RecordSetKind.EXTENDED to BaseStyleRecord and runs each private init method once. Each method
 * makes or fetches a CellStyle, adds borders, shapes a Selection from a factory with flags or a
 * ConditionRange, and registers it with addSelection. Several records take their style from
 * getBaseStyle or getEmphasisStyle instead of building one. Many come in pairs that share a
 * ConditionRange or axis header, one with dataOnly true for data cells and one with labelOnly true
 * for labels. No fields are declared here, so the constructor's call order alone sets the order in
 * which addSelection receives the selections.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

/**
 * Registers the styled selections of the extended record set, in a fixed order.
 */
public class ExtendedRecordSet extends BaseStyleRecord {
	/**
	 * As in the default set, these calls follow super(...), and their sequence, unrelated to the
	 * declaration order, fixes the registration order. initDefaultRecord runs first, so its
	 * all-data selection is registered before any narrower one.
	 */
	public ExtendedRecordSet(WorkbookContext context) {
		super(context, RecordSetKind.EXTENDED);
		initDefaultRecord();
		initHeaderRecord();
		initWindowRecord();
		initSheetRecord();
		initFlagRecordA();
		initFlagRecordB();
		initGridRecordA();
		initGridRecordB();
		initFormatRecordX();
		initFormatRecordB();
		initFormatRecordC();
		initFormatRecordD();
		initFormatRecordE();
		initFormatRecordF();
		initFormatRecordG();
		initFormatRecordH();
		initFormatRecordI();
		initFormatRecordJ();
		initFormatRecordP();
		initFormatRecordL();
		initFormatRecordM();
		initFormatRecordN();
		initFormatRecordO();
		initFormatRecordK();
		initFormatRecordQ();
		initFormatRecordR();
		initFormatRecordS();
		initFormatRecordT();
		initFormatRecordU();
		initFormatRecordV();
		initFormatRecordW();
	}

	/**
	 * Covers the data area via forAllData(context, false) and takes its style from getBaseStyle()
	 * rather than creating one; initFormatRecordD, E and F use the same getter.
	 */
	private void initDefaultRecord() {
		Selection selection = Selection.forAllData(getContext(), false);
		selection.setStyle(getBaseStyle());
		addSelection(selection);
	}

	/**
	 * An axis range built from (short) 1 and 15, with a faint lighter accent fill in italic and
	 * only a thin dark left border.
	 */
	private void initHeaderRecord() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTER, Intensity.FAINT, FontStyle.ITALIC);
		setLeftBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forAxisRange(getContext(), (short) 1, 15);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Built from the same (short) 1 as initHeaderRecord but with 1 as the second argument, marked
	 * only by a double dark bottom border on an unfilled style.
	 */
	private void initWindowRecord() {
		CellStyle style = createStyle();
		setBottomBorder(style, BorderLine.DOUBLE, BorderColor.DARK);
		Selection selection = Selection.forAxisRange(getContext(), (short) 1, 1);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * The axis range for (short) 2 uses createShadedStyle, which takes no arguments, between thin
	 * dark top and bottom borders.
	 */
	private void initSheetRecord() {
		CellStyle style = createShadedStyle();
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forAxisRange(getContext(), (short) 2, 15);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Grand-total data cells in a soft lightest accent fill, dotted dark on the top, bottom and
	 * horizontal edges. initFlagRecordB leaves out the bottom border and targets labels.
	 */
	private void initFlagRecordA() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTEST, Intensity.SOFT, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		setHorizontalBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setGrandTotal(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Label counterpart of initFlagRecordA, with dataOnly false and labelOnly true, and only
	 * dotted top and horizontal borders.
	 */
	private void initFlagRecordB() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTEST, Intensity.SOFT, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		setHorizontalBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setGrandTotal(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Outline data cells use createHighlightedTextStyle, its only call here, with a thin top
	 * border and dotted bottom and left borders.
	 */
	private void initGridRecordA() {
		CellStyle style = createHighlightedTextStyle(BaseColor.ACCENT, FontStyle.BOLD_ITALIC);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		setLeftBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setOutline(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Outline label cells in bold italic TEXT, with the same dotted bottom and left borders as
	 * initGridRecordA but no top border.
	 */
	private void initGridRecordB() {
		CellStyle style = createTextStyle(BaseColor.TEXT, FontStyle.BOLD_ITALIC);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		setLeftBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setOutline(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * The only forLabels selection in this set, registered last. It applies a shaded style boxed
	 * on all four sides by thin dark borders to data-only cells.
	 */
	private void initFormatRecordW() {
		CellStyle style = createShadedStyle();
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		setLeftBorder(style, BorderLine.THIN, BorderColor.DARK);
		setRightBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forLabels(getContext(), false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	private void initFormatRecordH() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTER, Intensity.FAINT, FontStyle.ITALIC);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		setLeftBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forAxisHeader(getContext(), (short) 2);
		selection.setDataOnly(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	private void initFormatRecordI() {
		CellStyle style = createTextStyle(BaseColor.TEXT, FontStyle.BOLD_ITALIC);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		setLeftBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forAxisHeader(getContext(), (short) 2);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * The only record here whose ConditionRange has 0 as its second argument. Its data cells get a
	 * faint accent bold italic fill between thin dark top and bottom borders.
	 */
	private void initFormatRecordV() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTER, Intensity.FAINT, FontStyle.BOLD_ITALIC);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 0, 15, 1));
		addSelection(selection);
	}

	/**
	 * R and U share ConditionRange((short) 2, 1, 15, 1). R fills the data cells in soft lightest
	 * accent with a thin top and a dotted bottom; U gives the labels only a dotted bottom.
	 */
	private void initFormatRecordR() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTEST, Intensity.SOFT, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 1, 15, 1));
		addSelection(selection);
	}

	/**
	 * Label half of initFormatRecordR's condition, unfilled, with one dotted dark bottom border.
	 */
	private void initFormatRecordU() {
		CellStyle style = createStyle();
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 1, 15, 1));
		addSelection(selection);
	}

	/**
	 * S and T share ConditionRange((short) 2, 1, 15, 8190), which differs from R's condition only
	 * in the last argument. S shades the data cells with a thin top and a dotted bottom.
	 */
	private void initFormatRecordS() {
		CellStyle style = createShadedStyle();
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 1, 15, 8190));
		addSelection(selection);
	}

	/**
	 * Label half for initFormatRecordS's condition, styled the same way as initFormatRecordU.
	 */
	private void initFormatRecordT() {
		CellStyle style = createStyle();
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 1, 15, 8190));
		addSelection(selection);
	}

	/**
	 * O and Q share ConditionRange((short) 2, 2, 15, 1), and K uses the same first three arguments
	 * with 8190; all three use createShadedStyle.
	 */
	private void initFormatRecordO() {
		CellStyle style = createShadedStyle();
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 2, 15, 1));
		addSelection(selection);
	}

	/**
	 * Data cells under the 8190 variant of initFormatRecordO's condition, shaded with thin dark
	 * top and bottom borders.
	 */
	private void initFormatRecordK() {
		CellStyle style = createShadedStyle();
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 2, 15, 8190));
		addSelection(selection);
	}

	/**
	 * Label half of initFormatRecordO's condition, shaded with a dotted bottom border.
	 */
	private void initFormatRecordQ() {
		CellStyle style = createShadedStyle();
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 2, 15, 1));
		addSelection(selection);
	}

	/**
	 * L, M and N repeat the condition pattern of O, K and Q with 4 as the second argument. L gives
	 * the data cells only a thin dark top border.
	 */
	private void initFormatRecordL() {
		CellStyle style = createShadedStyle();
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 4, 15, 1));
		addSelection(selection);
	}

	/**
	 * The 8190 variant for the data cells, thin dark on top and bottom like initFormatRecordK.
	 */
	private void initFormatRecordM() {
		CellStyle style = createShadedStyle();
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 4, 15, 8190));
		addSelection(selection);
	}

	/**
	 * Label half of initFormatRecordL's condition, shaded with a thin dark bottom border.
	 */
	private void initFormatRecordN() {
		CellStyle style = createShadedStyle();
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 4, 15, 1));
		addSelection(selection);
	}

	/**
	 * Data cells under a ConditionRange whose second argument is 8, with a faint lighter accent
	 * bold italic fill over a thin dark bottom border.
	 */
	private void initFormatRecordJ() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTER, Intensity.FAINT, FontStyle.BOLD_ITALIC);
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 8, 15, 8191));
		addSelection(selection);
	}

	/**
	 * Label cells under ConditionRange((short) 2, 8, 15, 1) take getEmphasisStyle(), the only use
	 * of that getter. No local style is built, so no borders are added.
	 */
	private void initFormatRecordP() {
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(getEmphasisStyle());
		selection.setCondition(new ConditionRange((short) 2, 8, 15, 1));
		addSelection(selection);
	}

	/**
	 * The first record registered here whose ConditionRange starts with (short) 1, placed right
	 * after the grid records. It shades data cells with a dotted dark bottom border.
	 */
	private void initFormatRecordX() {
		CellStyle style = createShadedStyle();
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setLabelOnly(false);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 1));
		addSelection(selection);
	}

	/**
	 * B and C share ConditionRange((short) 1, 1, 15, 8190) and the same soft lightest accent fill.
	 * B's data cells get thin top and right borders and a dotted bottom; C's labels get the thin
	 * top and right borders only.
	 */
	private void initFormatRecordB() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTEST, Intensity.SOFT, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setBottomBorder(style, BorderLine.DOTTED, BorderColor.DARK);
		setRightBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setLabelOnly(false);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 8190));
		addSelection(selection);
	}

	private void initFormatRecordC() {
		CellStyle style = createFilledStyle(BaseColor.ACCENT, Tint.LIGHTEST, Intensity.SOFT, FontStyle.REGULAR);
		setTopBorder(style, BorderLine.THIN, BorderColor.DARK);
		setRightBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 8190));
		addSelection(selection);
	}

	/**
	 * D, E and F attach getBaseStyle() with no added borders, under conditions starting with
	 * (short) 1 and 2. D covers data cells with 1 as the last argument; E covers data cells and F
	 * label cells with 8190.
	 */
	private void initFormatRecordD() {
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setLabelOnly(false);
		selection.setStyle(getBaseStyle());
		selection.setCondition(new ConditionRange((short) 1, 2, 15, 1));
		addSelection(selection);
	}

	private void initFormatRecordE() {
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setLabelOnly(false);
		selection.setStyle(getBaseStyle());
		selection.setCondition(new ConditionRange((short) 1, 2, 15, 8190));
		addSelection(selection);
	}

	private void initFormatRecordF() {
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(getBaseStyle());
		selection.setCondition(new ConditionRange((short) 1, 2, 15, 8190));
		addSelection(selection);
	}

	/**
	 * Data cells under ConditionRange((short) 1, 8, 15, 1), unfilled, with thin dark bottom and
	 * left borders.
	 */
	private void initFormatRecordG() {
		CellStyle style = createStyle();
		setBottomBorder(style, BorderLine.THIN, BorderColor.DARK);
		setLeftBorder(style, BorderLine.THIN, BorderColor.DARK);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setLabelOnly(false);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 8, 15, 1));
		addSelection(selection);
	}

}
