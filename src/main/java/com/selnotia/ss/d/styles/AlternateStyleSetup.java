/*
 * Builds the alternate style set's selections when the object is constructed. The constructor runs
 * a fixed sequence of thirty private builders. Each builder creates one Selection through a
 * factory overload and sometimes builds and decorates a CellStyle first. It then sets visibility,
 * fixed, wrapped, locked or enabled flags and sometimes a ConditionRange, and passes the result to
 * the inherited addSelection. Styles come from the inherited factories, either directly or through
 * two local helpers that fix slot, tone and mode and vary only the Ref. No fields are kept here,
 * and each builder calls addSelection once, so selections are registered in constructor order.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

// Registers the predefined selections and their styles for this style set.
public class AlternateStyleSetup extends BaseStyleRecord {

	/**
	 * Passes true, false and Layer.PRIMARY to the base record, whereas DefaultStyleSetup passes
	 * true, true. Because each builder registers exactly one selection, moving a call here moves
	 * its selection within the registration sequence.
	 */
	public AlternateStyleSetup(WorkbookContext context) {
		super(context, true, false, Layer.PRIMARY);
		addAltBorderedFormat();
		addAltPlainFormat();
		addAltSetFormat();
		addAltLevelOneFormat();
		addAltLevelTwoFormat();
		addAltBareFormat();
		addAltFlagFormat();
		addAltTerminalFormat();
		addAltMarkedFormat();
		addAltListFormat();
		addAltSpannedFormat();
		addAltLinkedFormat();
		addAltShadedFormat();
		addAltWideFormat();
		addAltReferencedFormat();
		addAltTintedFormat();
		addAltGriddedFormat();
		addAltPlainMarked();
		addAltBorderedGrid();
		addAltBorderedCaption();
		addAltLinkedPlain();
		addAltCaptionRow();
		addAltSolidFormat();
		addAltRowTwo();
		addAltWideBlock();
		addAltDenseFormat();
		addAltStatusFormat();
		addAltStatusWide();
		addAltCaptionFormat();
		addAltCompactFormat();
	}

	/**
	 * Style for most unconditioned entries and some conditioned ones: FIRST slot, LIGHT tone and
	 * LINKED mode, with only the Ref varying. Ref.DEFAULT serves the plain, level, bare, flag and
	 * marked entries, and Ref.BOLD serves the linked and referenced entries.
	 */
	private CellStyle altStyleRef(Ref ref) {
		return createStyle(Slot.FIRST, Tone.LIGHT, Mode.LINKED, ref);
	}

	/**
	 * Same as altStyleRef but on the THIRD slot, and only addAltTintedFormat calls it.
	 * addAltSolidFormat and addAltDenseFormat spell out the identical createStyle arguments with
	 * Ref.DEFAULT instead of calling this helper.
	 */
	private CellStyle altBoldRef(Ref ref) {
		return createStyle(Slot.THIRD, Tone.LIGHT, Mode.LINKED, ref);
	}

	/**
	 * Starts from a bare CellStyle rather than a factory style. It adds a column border and rule
	 * on the top side before the style is attached to a selection from the context-only overload.
	 */
	private void addAltBorderedFormat() {
		CellStyle style = new CellStyle(context());
		addBorder(style, Span.COLUMN, Side.TOP);
		addRule(style, Span.COLUMN, Side.TOP);
		Selection selection = Selection.create(context());
		selection.setStyle(style);
		addSelection(selection);
	}

	private void addAltPlainFormat() {
		Selection selection = Selection.createPlain(context(), false);
		selection.setStyle(altStyleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	/**
	 * Uses the same context-only overload as the bordered entry, but the selection is hidden and
	 * fixed and uses the base record's caption style.
	 */
	private void addAltSetFormat() {
		Selection selection = Selection.create(context());
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(captionStyle());
		addSelection(selection);
	}

	/**
	 * The level-one and level-two entries differ only in the short passed to the factory. Both
	 * pass 15 and both use the DEFAULT linked style.
	 */
	private void addAltLevelOneFormat() {
		Selection selection = Selection.create(context(), (short) 1, 15);
		selection.setStyle(altStyleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	private void addAltLevelTwoFormat() {
		Selection selection = Selection.create(context(), (short) 2, 15);
		selection.setStyle(altStyleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	private void addAltBareFormat() {
		Selection selection = Selection.createFlagged(context(), false);
		selection.setStyle(altStyleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	/**
	 * Uses the short-only overload with 2 and is made visible. addAltCaptionFormat uses the same
	 * overload but is hidden and fixed, with makeDefaultStyle(null, Ref.EMPTY).
	 */
	private void addAltLinkedFormat() {
		CellStyle style = altStyleRef(Ref.BOLD);
		Selection selection = Selection.create(context(), (short) 2);
		selection.setVisible(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	private void addAltCaptionFormat() {
		CellStyle style = makeDefaultStyle(null, Ref.EMPTY);
		Selection selection = Selection.create(context(), (short) 2);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Decorates a THIRD-slot style with a row edge and fill on the top side. addAltCompactFormat
	 * applies the same decoration to the Ref.BOLD variant but makes its selection fixed and
	 * hidden.
	 */
	private void addAltShadedFormat() {
		CellStyle style = slotStyle(Slot.THIRD);
		addEdge(style, Span.ROW, Side.TOP);
		addFill(style, Span.ROW, Side.TOP);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setWrapped(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * The only entry here built with the true, true, false factory flags. It is visible and
	 * wrapped, and its top and bottom are set to 0 after the style is attached.
	 */
	private void addAltWideFormat() {
		CellStyle style = slotStyle(Slot.THIRD, Ref.ALT);
		Selection selection = Selection.create(context(), true, true, false);
		selection.setVisible(true);
		selection.setWrapped(true);
		selection.setStyle(style);
		selection.setTop(0);
		selection.setBottom(0);
		addSelection(selection);
	}

	private void addAltCompactFormat() {
		CellStyle style = slotStyle(Slot.THIRD, Ref.BOLD);
		addEdge(style, Span.ROW, Side.TOP);
		addFill(style, Span.ROW, Side.TOP);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setFixed(true);
		selection.setVisible(false);
		selection.setWrapped(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Visible and enabled. addAltTerminalFormat is the other enabled entry, but it is hidden,
	 * fixed and styled with makeDefaultStyle(null, Ref.EMPTY).
	 */
	private void addAltFlagFormat() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setEnabled(true);
		selection.setStyle(altStyleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	private void addAltTerminalFormat() {
		CellStyle style = makeDefaultStyle(null, Ref.EMPTY);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setEnabled(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * Uses condition (2, 15, 15, 8191). addAltSpannedFormat shares the first three values but ends
	 * in 8190, and it is hidden and fixed instead of visible.
	 */
	private void addAltMarkedFormat() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(altStyleRef(Ref.DEFAULT));
		selection.setCondition(new ConditionRange((short) 2, 15, 15, 8191));
		addSelection(selection);
	}

	/**
	 * Hidden, fixed caption entry on condition (2, 8, 15, 1). addAltReferencedFormat uses this
	 * exact condition but is visible and uses the BOLD linked style.
	 */
	private void addAltListFormat() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(captionStyle());
		selection.setCondition(new ConditionRange((short) 2, 8, 15, 1));
		addSelection(selection);
	}

	private void addAltSpannedFormat() {
		CellStyle style = makeDefaultStyle(null, Ref.EMPTY);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 15, 15, 8190));
		addSelection(selection);
	}

	private void addAltReferencedFormat() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(altStyleRef(Ref.BOLD));
		selection.setCondition(new ConditionRange((short) 2, 8, 15, 1));
		addSelection(selection);
	}

	/**
	 * Locked entry from the true, false, false factory with top and bottom set to 0, like the
	 * gridded and bordered-grid entries. The three differ in style and in the condition's second
	 * value: 1 here, 2 for gridded and 4 for bordered grid.
	 */
	private void addAltTintedFormat() {
		Selection selection = Selection.create(context(), true, false, false);
		selection.setVisible(true);
		selection.setStyle(altBoldRef(Ref.DEFAULT));
		selection.setLocked(true);
		selection.setTop(0);
		selection.setBottom(0);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 1));
		addSelection(selection);
	}

	/**
	 * The MUTED GRID style from makeStyle gets a column border and fill on the top side before it
	 * is attached.
	 */
	private void addAltGriddedFormat() {
		CellStyle style = makeStyle(Slot.SECOND, Tone.MUTED, Mode.GRID, Ref.DEFAULT);
		addBorder(style, Span.COLUMN, Side.TOP);
		addFill(style, Span.COLUMN, Side.TOP);
		Selection selection = Selection.create(context(), true, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setTop(0);
		selection.setBottom(0);
		selection.setCondition(new ConditionRange((short) 1, 2, 15, 1));
		addSelection(selection);
	}

	/**
	 * Shares the BRIGHT PLAIN createStyle arguments and condition (1, 4, 15, 1) with
	 * addAltBorderedGrid and addAltLinkedPlain. This entry is visible and locked with no
	 * decoration, while addAltLinkedPlain is its hidden, fixed copy.
	 */
	private void addAltPlainMarked() {
		CellStyle style = createStyle(Slot.SECOND, Tone.BRIGHT, Mode.PLAIN, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setCondition(new ConditionRange((short) 1, 4, 15, 1));
		addSelection(selection);
	}

	private void addAltBorderedGrid() {
		CellStyle style = createStyle(Slot.SECOND, Tone.BRIGHT, Mode.PLAIN, Ref.DEFAULT);
		addBorder(style, Span.COLUMN, Side.TOP);
		addFill(style, Span.COLUMN, Side.TOP);
		Selection selection = Selection.create(context(), true, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setTop(0);
		selection.setBottom(0);
		selection.setCondition(new ConditionRange((short) 1, 4, 15, 1));
		addSelection(selection);
	}

	/**
	 * Shares condition (1, 8, 15, 1) with addAltCaptionRow. Here the makeStyle result gets a BLOCK
	 * border plus a column fill and stays visible, while the caption row gets only the fill and is
	 * hidden and fixed.
	 */
	private void addAltBorderedCaption() {
		CellStyle style = makeStyle(Slot.SECOND, Tone.BRIGHT, Mode.PLAIN, Ref.DEFAULT);
		addBorder(style, Span.BLOCK, Side.TOP);
		addFill(style, Span.COLUMN, Side.TOP);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 8, 15, 1));
		addSelection(selection);
	}

	private void addAltCaptionRow() {
		CellStyle style = makeStyle(Slot.SECOND, Tone.BRIGHT, Mode.PLAIN, Ref.DEFAULT);
		addFill(style, Span.COLUMN, Side.TOP);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 8, 15, 1));
		addSelection(selection);
	}

	private void addAltLinkedPlain() {
		CellStyle style = createStyle(Slot.SECOND, Tone.BRIGHT, Mode.PLAIN, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setCondition(new ConditionRange((short) 1, 4, 15, 1));
		addSelection(selection);
	}

	/**
	 * Uses condition (1, 1, 15, 8190) with the THIRD LIGHT LINKED style. addAltDenseFormat repeats
	 * both but is hidden and fixed.
	 */
	private void addAltSolidFormat() {
		CellStyle style = createStyle(Slot.THIRD, Tone.LIGHT, Mode.LINKED, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 8190));
		addSelection(selection);
	}

	/**
	 * The 8190 conditions continue with second values 2 and 4. Row two uses the MUTED GRID style,
	 * and the wide block uses BRIGHT PLAIN with the false, true, false factory flags. The two
	 * status builders repeat these pairs hidden and fixed, with Ref.ALT.
	 */
	private void addAltRowTwo() {
		CellStyle style = makeStyle(Slot.SECOND, Tone.MUTED, Mode.GRID, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 2, 15, 8190));
		addSelection(selection);
	}

	private void addAltWideBlock() {
		CellStyle style = createStyle(Slot.SECOND, Tone.BRIGHT, Mode.PLAIN, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, true, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 4, 15, 8190));
		addSelection(selection);
	}

	private void addAltDenseFormat() {
		CellStyle style = createStyle(Slot.THIRD, Tone.LIGHT, Mode.LINKED, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 8190));
		addSelection(selection);
	}

	private void addAltStatusFormat() {
		CellStyle style = makeStyle(Slot.SECOND, Tone.MUTED, Mode.GRID, Ref.ALT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 2, 15, 8190));
		addSelection(selection);
	}

	private void addAltStatusWide() {
		CellStyle style = createStyle(Slot.SECOND, Tone.BRIGHT, Mode.PLAIN, Ref.ALT);
		Selection selection = Selection.create(context(), false, true, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 4, 15, 8190));
		addSelection(selection);
	}

}
