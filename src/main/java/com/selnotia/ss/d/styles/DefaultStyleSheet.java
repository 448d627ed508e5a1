/*
 * Builds this sheet's cell formats entirely in the constructor. Thirty init methods run in
 * sequence, and each one creates a Selection from the workbook context, sets its flags, gives it a
 * CellStyle, optionally adds one ConditionRange, and hands the finished selection to the inherited
 * addPlainFormat. Selections reach addPlainFormat in the constructor's call order, which is not
 * the order the methods are declared in. Most entries that carry a ConditionRange come in pairs
 * sharing the same range: one is marked whole and the other is marked not whole but fixed. The
 * class declares no fields, so each method works only on values it builds or gets from inherited
 * helpers.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class DefaultStyleSheet extends BaseStyleRecord {
    
    /**
     * The superclass constructor runs before any init method, so context() and the style helpers
     * already work when the body starts. Of the three arguments after the context, only the second
     * boolean differs from HeaderStyleSheet's call: it is false here and true there.
     */
    public DefaultStyleSheet( WorkbookContext context )
    {
        super( context, true, false, Kind.STANDARD );
        // Each call below ends in addPlainFormat, so reordering or inserting calls changes the
        // sequence of selections addPlainFormat receives. Every init method is private and is
        // called exactly once, from here.
        initDefault();
        initProtected();
        initFontOne();
        initFontTwo();
        initPlain();
        initHighlight();
        initNoteStyle();
        initWrapStyle();
        initShadedStyle();
        initTotalStyle();
        initAltFont();
        initBorderedStyle();
        initBorderedAlt();
        initItalic();
        initBoldStyle();
        initUnderline();
        initCenter();
        initRightAlign();
        initLeftAlign();
        initTopAlign();
        initSmallStyle();
        initMediumStyle();
        initBottomAlign();
        initCodeStyle();
        initHeaderBand();
        initFooterBand();
        initFormula();
        initRowTotal();
        initColumnTotal();
        initFinalStyle();
    }

    // Solid horizontal style in the active scope with the given tone.
    private CellStyle buildStyle(Tone tone) {
        // Calls newStyle afresh on each use, so each caller gets the result of its own call
        // instead of sharing one stored style, as HeaderStyleSheet does with baseStyle.
        return newStyle(Scope.ACTIVE, Orientation.HORIZONTAL, Pattern.SOLID, tone);
    }

    private void initDefault() {
        // createDefault here and createEmpty in initProtected are the only factories in this sheet
        // other than the create overloads. This entry sets no flags before its style.
        Selection style = Selection.createDefault(context(), false);
        style.setStyle(buildStyle(Tone.PLAIN));
        addPlainFormat(style);
    }

    private void initProtected() {
        Selection style = Selection.createEmpty(context());
        // Marked not whole and fixed, and styled by the inherited fallbackStyle instead of a style
        // built in this class. initShadedStyle sets the same flags and style on a create call and
        // also adds a condition.
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(fallbackStyle());
        addPlainFormat(style);
    }

    private void initFontOne() {
        // Identical to initFontTwo apart from the short value, 1 here and 2 there; both use the
        // plain tone and no condition.
        Selection style = Selection.create(context(), (short)1, 15);
        style.setStyle(buildStyle(Tone.PLAIN));
        addPlainFormat(style);
    }

    private void initFontTwo() {
        Selection style = Selection.create(context(), (short)2, 15);
        style.setStyle(buildStyle(Tone.PLAIN));
        addPlainFormat(style);
    }

    private void initPlain() {
        // Same plain tone as initDefault, but the selection comes from create rather than
        // createDefault.
        Selection style = Selection.create(context(), false);
        style.setStyle(buildStyle(Tone.PLAIN));
        addPlainFormat(style);
    }

    private void initAltFont() {
        CellStyle plain = buildStyle(Tone.EMPHASIS);
        // Shares create(context, (short)2) with initFinalStyle. This one is whole with the
        // emphasis tone; the other is not whole, fixed and muted.
        Selection style = Selection.create(context(), (short)2);
        style.setWhole(true);
        style.setStyle(plain);
        addPlainFormat(style);
    }

    private void initFinalStyle() {
        // newStyleFor gets null where other calls pass a Scope. initNoteStyle and initTotalStyle
        // build their styles the same way.
        CellStyle as = newStyleFor(null, Tone.MUTED);
        Selection style = Selection.create(context(), (short)2);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        addPlainFormat(style);
    }

    private void initBorderedStyle() {
        CellStyle as = newStyle(Scope.ACTIVE, Tone.STRONG);
        // The left side and right line are applied to the style before the selection receives it.
        // initBorderedAlt repeats both calls and differs only in being fixed and not whole.
        applySide(as, Side.LEFT, Line.THIN);
        applyLine(as, Side.RIGHT, Line.THIN);
        Selection style = Selection.create(context(), false, true, false);
        style.setWhole(true);
        style.setExtended(true);
        style.setStyle(as);
        addPlainFormat(style);
    }

    private void initBorderedAlt() {
        CellStyle as = newStyle(Scope.ACTIVE, Tone.STRONG);
        applySide(as, Side.LEFT, Line.THIN);
        applyLine(as, Side.RIGHT, Line.THIN);
        Selection style = Selection.create(context(), false, true, false);
        style.setFixed(true);
        style.setWhole(false);
        style.setExtended(true);
        style.setStyle(as);
        addPlainFormat(style);
    }

    private void initHighlight() {
        // Whole, with the flag set. initNoteStyle uses the same create call and flag but is not
        // whole, is fixed and has the muted tone.
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setFlag(true);
        style.setStyle(buildStyle(Tone.PLAIN));
        addPlainFormat(style);
    }

    private void initNoteStyle() {
        CellStyle plain = newStyleFor(null, Tone.MUTED);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setFlag(true);
        style.setStyle(plain);
        addPlainFormat(style);
    }

    private void initWrapStyle() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(buildStyle(Tone.PLAIN));
        // This range differs from initTotalStyle's only in its last value, 8191 against 8190; the
        // other three values match.
        style.addCondition(new ConditionRange((short)2, 15, 15, 8191));
        addPlainFormat(style);
    }

    private void initShadedStyle() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(fallbackStyle());
        // Same range as initItalic. The two differ in flags and style: this one is fixed and not
        // whole with fallbackStyle, while initItalic is whole with the emphasis tone.
        style.addCondition(new ConditionRange((short)2, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initTotalStyle() {
        CellStyle as = newStyleFor(null, Tone.MUTED);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)2, 15, 15, 8190));
        addPlainFormat(style);
    }

    private void initItalic() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(buildStyle(Tone.EMPHASIS));
        style.addCondition(new ConditionRange((short)2, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initBoldStyle() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        // initUnderline builds the same selection with the same boldFont and range and adds only
        // setEnabled(true), which is the one difference between them.
        style.setStyle(boldFont());
        style.addCondition(new ConditionRange((short)1, 15, 15, 24575));
        addPlainFormat(style);
    }

    private void initUnderline() {
        Selection style = Selection.create(context(), false, false, false);
        style.setEnabled(true);
        style.setWhole(true);
        style.setStyle(boldFont());
        style.addCondition(new ConditionRange((short)1, 15, 15, 24575));
        addPlainFormat(style);
    }

    private void initCenter() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.HORIZONTAL, Pattern.GRAY, Tone.STRONG);
        // The only selection in this sheet created with a leading true, and the only one given
        // explicit top and bottom values, both zero, after its style.
        Selection style = Selection.create(context(), true, true, false);
        style.setWhole(true);
        style.setStyle(as);
        style.setEnabled(true);
        style.setTop(0);
        style.setBottom(0);
        style.addCondition(new ConditionRange((short)1, 1, 15, 1));
        addPlainFormat(style);
    }

    private void initRightAlign() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(plainFont());
        style.setEnabled(true);
        // Same range as initSmallStyle, and both use plainFont with setEnabled(true). They differ
        // only in being whole here versus not whole and fixed there.
        style.addCondition(new ConditionRange((short)1, 2, 15, 1));
        addPlainFormat(style);
    }

    private void initLeftAlign() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.DIAGONAL, Pattern.LIGHT, Tone.STRONG);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.setEnabled(true);
        // Shares its range with initMediumStyle. Both are diagonal and light, with the strong tone
        // here and the plain tone there; this one is whole and that one is fixed.
        style.addCondition(new ConditionRange((short)1, 4, 15, 1));
        addPlainFormat(style);
    }

    private void initTopAlign() {
        // Uses the four-argument newStyleFor instead of newStyle. initBottomAlign does the same
        // with the plain tone, and both share this range.
        CellStyle as = newStyleFor(Scope.ACTIVE, Orientation.DIAGONAL, Pattern.LIGHT, Tone.STRONG);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initBottomAlign() {
        CellStyle as = newStyleFor(Scope.ACTIVE, Orientation.DIAGONAL, Pattern.LIGHT, Tone.PLAIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initSmallStyle() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(plainFont());
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 2, 15, 1));
        addPlainFormat(style);
    }

    private void initMediumStyle() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.DIAGONAL, Pattern.LIGHT, Tone.PLAIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 4, 15, 1));
        addPlainFormat(style);
    }

    private void initCodeStyle() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.HORIZONTAL, Pattern.GRAY, Tone.STRONG);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        // Same range as initFormula. Both are gray horizontal styles: strong and whole here, plain
        // and fixed there.
        style.addCondition(new ConditionRange((short)1, 1, 15, 8190));
        addPlainFormat(style);
    }

    private void initHeaderBand() {
        CellStyle as = newStyle(Scope.ACTIVE, Tone.STRONG);
        // Side and line are both set on the right here, whereas initBorderedStyle sets a left side
        // and a right line. initRowTotal applies the same right-hand pair to tintedStyle and
        // shares this range.
        applySide(as, Side.RIGHT, Line.THIN);
        applyLine(as, Side.RIGHT, Line.THIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 2, 15, 8190));
        addPlainFormat(style);
    }

    private void initFooterBand() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.DIAGONAL, Pattern.LIGHT, Tone.STRONG);
        // Left side and left line on a create(context, false, true, false) selection.
        // initColumnTotal repeats the style, the create call and the range, but is fixed and not
        // whole.
        applySide(as, Side.LEFT, Line.THIN);
        applyLine(as, Side.LEFT, Line.THIN);
        Selection style = Selection.create(context(), false, true, false);
        style.setWhole(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 4, 15, 8190));
        addPlainFormat(style);
    }

    private void initFormula() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.HORIZONTAL, Pattern.GRAY, Tone.PLAIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 1, 15, 8190));
        addPlainFormat(style);
    }

    private void initRowTotal() {
        // Starts from the inherited tintedStyle; the right side and line are added to it before it
        // reaches the selection.
        CellStyle as = tintedStyle();
        applySide(as, Side.RIGHT, Line.THIN);
        applyLine(as, Side.RIGHT, Line.THIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 2, 15, 8190));
        addPlainFormat(style);
    }

    private void initColumnTotal() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.DIAGONAL, Pattern.LIGHT, Tone.STRONG);
        applySide(as, Side.LEFT, Line.THIN);
        applyLine(as, Side.LEFT, Line.THIN);
        Selection style = Selection.create(context(), false, true, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 4, 15, 8190));
        addPlainFormat(style);
    }
}
