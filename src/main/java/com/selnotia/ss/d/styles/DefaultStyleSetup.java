/*
 * Builds the default style set's selections in the same way as the alternate set. The constructor
 * runs twenty-three builders in a fixed order. Each builder creates one Selection, sets its flags,
 * its style and an optional ConditionRange, and passes it to the inherited addSelection.
 * Unconditioned entries mostly take the FIRST SOLID PLAIN style through styleRef. Several
 * conditioned entries come in visible/hidden pairs that share a condition, with the hidden one
 * also marked fixed. No fields are kept here.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

// Registers the predefined selections and their styles for this style set.
public class DefaultStyleSetup extends BaseStyleRecord {

	/**
	 * Passes true, true to the base record, whereas AlternateStyleSetup passes true, false. Each
	 * builder then registers one selection, so this call order is the registration order.
	 */
	public DefaultStyleSetup(WorkbookContext context) {
		super(context, true, true, Layer.PRIMARY);
		addBorderedFormat();
		addPlainFormat();
		addLevelOneFormat();
		addLevelTwoFormat();
		addFlagFormat();
		addCaptionFormat();
		addTerminalFormat();
		addShadedFormat();
		addHiddenFormat();
		addWideFormat();
		addCompactFormat();
		addFilledFormat();
		addIndexedFormat();
		addLinkedFormatA();
		addLinkedFormatB();
		addAlignedFormat();
		addReferencedFormat();
		addSpannedFormat();
		addTintedFormat();
		addStripedFormat();
		addGriddedFormat();
		addMarkedFormat();
		addOutlinedFormat();
	}

	/**
	 * Style for the plain, level, flag, hidden, shaded, wide and compact entries: FIRST slot,
	 * SOLID tone and PLAIN mode, with only the Ref varying.
	 */
	private CellStyle styleRef(Ref ref) {
		return createStyle(Slot.FIRST, Tone.SOLID, Mode.PLAIN, ref);
	}

	private void addPlainFormat() {
		Selection selection = Selection.createPlain(context(), false);
		selection.setStyle(styleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	/**
	 * A bare CellStyle gets a row edge and border on the top side before it is attached to a
	 * selection from the context-only overload.
	 */
	private void addBorderedFormat() {
		CellStyle style = new CellStyle(context());
		addEdge(style, Span.ROW, Side.TOP);
		addBorder(style, Span.ROW, Side.TOP);
		Selection selection = Selection.create(context());
		selection.setStyle(style);
		addSelection(selection);
	}

	private void addLevelOneFormat() {
		Selection selection = Selection.create(context(), (short) 1, 15);
		selection.setStyle(styleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	private void addLevelTwoFormat() {
		Selection selection = Selection.create(context(), (short) 2, 15);
		selection.setStyle(styleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	private void addFlagFormat() {
		Selection selection = Selection.createFlagged(context(), false);
		selection.setStyle(styleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	private void addHiddenFormat() {
		Selection selection = Selection.create(context(), (short) 2);
		selection.setVisible(true);
		selection.setStyle(styleRef(Ref.BOLD));
		addSelection(selection);
	}

	/**
	 * A DARK BOLD style gets all four decorations (edge, border, fill and rule) on the bottom row
	 * side. The selection is hidden yet wrapped.
	 */
	private void addFilledFormat() {
		CellStyle style = createStyle(Slot.FIRST, Tone.DARK, Mode.PLAIN, Ref.BOLD);
		addEdge(style, Span.ROW, Side.BOTTOM);
		addBorder(style, Span.ROW, Side.BOTTOM);
		addFill(style, Span.ROW, Side.BOTTOM);
		addRule(style, Span.ROW, Side.BOTTOM);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setWrapped(true);
		selection.setStyle(style);
		addSelection(selection);
	}

	/**
	 * The only entry here built with the true, true, false factory flags. It is visible and
	 * wrapped, with top and bottom set to 0.
	 */
	private void addIndexedFormat() {
		CellStyle style = createStyle(Slot.FIRST, Tone.DARK, Mode.PLAIN, Ref.ALT);
		Selection selection = Selection.create(context(), true, true, false);
		selection.setVisible(true);
		selection.setWrapped(true);
		selection.setStyle(style);
		selection.setTop(0);
		selection.setBottom(0);
		addSelection(selection);
	}

	private void addShadedFormat() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setEnabled(true);
		selection.setStyle(styleRef(Ref.DEFAULT));
		addSelection(selection);
	}

	/**
	 * Uses condition (2, 15, 15, 8191). addTerminalFormat uses the same first three values with
	 * 8190, and it is hidden and fixed with an empty default style.
	 */
	private void addWideFormat() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(styleRef(Ref.DEFAULT));
		selection.setCondition(new ConditionRange((short) 2, 15, 15, 8191));
		addSelection(selection);
	}

	/**
	 * Shares condition (2, 8, 15, 1) with addCaptionFormat. This entry is visible and uses
	 * Ref.ALT, while the caption entry is hidden and fixed.
	 */
	private void addCompactFormat() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(styleRef(Ref.ALT));
		selection.setCondition(new ConditionRange((short) 2, 8, 15, 1));
		addSelection(selection);
	}

	/**
	 * LinkedFormatA and LinkedFormatB are identical except for setLocked(true) on B. Both use
	 * plainStyle and condition (1, 15, 15, 24575).
	 */
	private void addLinkedFormatA() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(plainStyle());
		selection.setCondition(new ConditionRange((short) 1, 15, 15, 24575));
		addSelection(selection);
	}

	private void addLinkedFormatB() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(plainStyle());
		selection.setLocked(true);
		selection.setCondition(new ConditionRange((short) 1, 15, 15, 24575));
		addSelection(selection);
	}

	/**
	 * Visible, locked entry on condition (1, 1, 15, 1). addGriddedFormat repeats the SECOND LIGHT
	 * SHADED createStyle arguments with Ref.DEFAULT instead of ALT, and it is hidden and fixed.
	 */
	private void addAlignedFormat() {
		CellStyle style = createStyle(Slot.SECOND, Tone.LIGHT, Mode.SHADED, Ref.ALT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 1));
		addSelection(selection);
	}

	/**
	 * Starts from baseStyle and adds a column fill on the left side. Its condition (1, 2, 15, 1)
	 * is shared with addMarkedFormat, which is hidden and fixed.
	 */
	private void addReferencedFormat() {
		CellStyle style = baseStyle();
		addFill(style, Span.COLUMN, Side.LEFT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setCondition(new ConditionRange((short) 1, 2, 15, 1));
		addSelection(selection);
	}

	/**
	 * The only conditioned entry here built from the true, false, false factory, so it alone sets
	 * top and bottom to 0. addOutlinedFormat is its hidden, fixed partner on condition (1, 4, 15,
	 * 1).
	 */
	private void addSpannedFormat() {
		CellStyle style = createStyle(Slot.SECOND, Tone.DARK, Mode.PLAIN, Ref.ALT);
		addFill(style, Span.ROW, Side.RIGHT);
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
	 * The makeStyle result gets a centred BLOCK border and is visible on condition (1, 8, 15, 1).
	 * addStripedFormat uses Ref.DEFAULT with a centred BLOCK rule instead, and it is hidden and
	 * fixed.
	 */
	private void addTintedFormat() {
		CellStyle style = makeStyle(Slot.SECOND, Tone.DARK, Mode.PLAIN, Ref.ALT);
		addBorder(style, Span.BLOCK, Side.CENTER);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 8, 15, 1));
		addSelection(selection);
	}

	private void addStripedFormat() {
		CellStyle style = makeStyle(Slot.SECOND, Tone.DARK, Mode.PLAIN, Ref.DEFAULT);
		addRule(style, Span.BLOCK, Side.CENTER);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 1, 8, 15, 1));
		addSelection(selection);
	}

	private void addGriddedFormat() {
		CellStyle style = createStyle(Slot.SECOND, Tone.LIGHT, Mode.SHADED, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setCondition(new ConditionRange((short) 1, 1, 15, 1));
		addSelection(selection);
	}

	private void addMarkedFormat() {
		CellStyle style = createStyle(Slot.SECOND, Tone.LIGHT, Mode.BORDERED, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setCondition(new ConditionRange((short) 1, 2, 15, 1));
		addSelection(selection);
	}

	private void addOutlinedFormat() {
		CellStyle style = createStyle(Slot.SECOND, Tone.DARK, Mode.PLAIN, Ref.DEFAULT);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setLocked(true);
		selection.setCondition(new ConditionRange((short) 1, 4, 15, 1));
		addSelection(selection);
	}

	private void addCaptionFormat() {
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(captionStyle());
		selection.setCondition(new ConditionRange((short) 2, 8, 15, 1));
		addSelection(selection);
	}

	private void addTerminalFormat() {
		CellStyle style = makeDefaultStyle(null, Ref.EMPTY);
		Selection selection = Selection.create(context(), false, false, false);
		selection.setVisible(false);
		selection.setFixed(true);
		selection.setStyle(style);
		selection.setCondition(new ConditionRange((short) 2, 15, 15, 8190));
		addSelection(selection);
	}

}
