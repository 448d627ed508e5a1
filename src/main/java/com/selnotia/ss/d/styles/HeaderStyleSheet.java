/*
 * Builds the header sheet's formats in the constructor through twenty init methods. Each one
 * configures a Selection from the workbook context, gives it a CellStyle, optionally adds one
 * ConditionRange, and passes it to the inherited addPlainFormat, in constructor call order. Unlike
 * DefaultStyleSheet, this class keeps one style in a field, an inactive dark horizontal plain
 * style, and hands that same object to eight selections. Entries with a condition mostly pair a
 * whole selection with a not whole, fixed one on the same range.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class HeaderStyleSheet extends BaseStyleRecord {
    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so newStyle can be called here and baseStyle is already set when initBase reads it.
     * The same object is passed to setStyle by initBase, initFontBold, initFontItalic,
     * initPlainBase, initOutline, initInset, initNoFill and initBorderAll.
     */
    private final CellStyle baseStyle = newStyle(Scope.INACTIVE, Orientation.HORIZONTAL, Pattern.DARK, Tone.PLAIN);

    public HeaderStyleSheet( WorkbookContext context )
    {
        // Passes true as the second boolean where DefaultStyleSheet passes false; the other
        // arguments match.
        super( context, true, true, Kind.STANDARD );
        // Call order here, not declaration order, sets the sequence addPlainFormat sees. For
        // example, initOutline and initInset run before initLinked even though they are declared
        // after it.
        initBase();
        initFontBold();
        initFontItalic();
        initPlainBase();
        initOutline();
        initInset();
        initNoFill();
        initLinked();
        initBorderAll();
        initCentered();
        initFilled();
        initGradient();
        initStrike();
        initSubtle();
        initHighlightAll();
        initErrorStyle();
        initInputStyle();
        initCheckStyle();
        initLinkFont();
        initAltStyle();
    }

    private void initBase() {
        Selection style = Selection.createDefault(context(), false);
        style.setStyle(baseStyle);
        addPlainFormat(style);
    }

    private void initFontBold() {
        // Identical to initFontItalic apart from the short value, 1 here and 2 there; both reuse
        // baseStyle.
        Selection style = Selection.create(context(), (short)1, 15);
        style.setStyle(baseStyle);
        addPlainFormat(style);
    }

    private void initFontItalic() {
        Selection style = Selection.create(context(), (short)2, 15);
        style.setStyle(baseStyle);
        addPlainFormat(style);
    }

    private void initPlainBase() {
        Selection style = Selection.create(context(), false);
        style.setStyle(baseStyle);
        addPlainFormat(style);
    }

    private void initLinked() {
        // Same scope, orientation and pattern as baseStyle but with the emphasis tone, so it is
        // built separately rather than reusing the field.
        CellStyle as = newStyle(Scope.INACTIVE, Orientation.HORIZONTAL, Pattern.DARK, Tone.EMPHASIS);
        Selection style = Selection.create(context(), (short)2);
        style.setWhole(true);
        style.setStyle(as);
        addPlainFormat(style);
    }

    private void initOutline() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        // Whole and extended on a create(context, false, false, false) selection. initInset passes
        // false, true, false instead and is fixed and not whole.
        style.setExtended(true);
        style.setStyle(baseStyle);
        addPlainFormat(style);
    }

    private void initInset() {
        Selection style = Selection.create(context(), false, true, false);
        style.setFixed(true);
        style.setWhole(false);
        style.setExtended(true);
        style.setStyle(baseStyle);
        addPlainFormat(style);
    }

    private void initNoFill() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setFlag(true);
        style.setStyle(baseStyle);
        addPlainFormat(style);
    }

    private void initBorderAll() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(baseStyle);
        // Differs from initAltStyle's range only in its last value, 8191 against 8190.
        style.addCondition(new ConditionRange((short)2, 15, 15, 8191));
        addPlainFormat(style);
    }

    private void initCentered() {
        // Active and emphasis where baseStyle is inactive and plain. initLinkFont shares this
        // range, using fallbackStyle and being fixed and not whole.
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.HORIZONTAL, Pattern.DARK, Tone.EMPHASIS);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)2, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initFilled() {
        // initErrorStyle builds a style from the same four arguments, sets enabled and uses this
        // range. It differs only in being fixed and not whole.
        CellStyle as = newStyle(Scope.INACTIVE, Orientation.HORIZONTAL, Pattern.DOTTED, Tone.MUTED);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 1, 15, 1));
        addPlainFormat(style);
    }

    private void initGradient() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.VERTICAL, Pattern.HATCHED, Tone.MUTED);
        // This thin bottom border separates the entry from initInputStyle, which uses the same
        // style arguments and range without it and is fixed and not whole.
        applyBorder(as, Side.BOTTOM, Line.THIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 2, 15, 1));
        addPlainFormat(style);
    }

    private void initStrike() {
        // Three entries share this range: this whole one on outlinedStyle, initSubtle, and the
        // fixed initCheckStyle. Only this one applies a bottom border with the outer line.
        CellStyle as = outlinedStyle();
        applySide(as, Side.RIGHT, Line.THIN);
        applyBorder(as, Side.BOTTOM, Line.OUTER);
        applyLine(as, Side.RIGHT, Line.THIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 4, 15, 1));
        addPlainFormat(style);
    }

    private void initSubtle() {
        CellStyle as = newStyleFor(Scope.ACTIVE, Orientation.HORIZONTAL, Pattern.DARK, Tone.MUTED);
        // The only selection in this sheet created with a leading true, and the only one given top
        // and bottom values, both zero.
        Selection style = Selection.create(context(), true, true, false);
        style.setWhole(true);
        style.setStyle(as);
        style.setTop(0);
        style.setBottom(0);
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 4, 15, 1));
        addPlainFormat(style);
    }

    private void initHighlightAll() {
        // The only entry on this range, styled by the inherited highlightStyle.
        CellStyle as = highlightStyle();
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initLinkFont() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(fallbackStyle());
        style.addCondition(new ConditionRange((short)2, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initAltStyle() {
        CellStyle plain = newStyleFor(null, Tone.MUTED);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(plain);
        style.addCondition(new ConditionRange((short)2, 15, 15, 8190));
        addPlainFormat(style);
    }

    private void initErrorStyle() {
        CellStyle as = newStyle(Scope.INACTIVE, Orientation.HORIZONTAL, Pattern.DOTTED, Tone.MUTED);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 1, 15, 1));
        addPlainFormat(style);
    }

    private void initInputStyle() {
        CellStyle as = newStyle(Scope.ACTIVE, Orientation.VERTICAL, Pattern.HATCHED, Tone.MUTED);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 2, 15, 1));
        addPlainFormat(style);
    }

    private void initCheckStyle() {
        // This newStyleFor call takes only the scope. The side, line and frame are then all set on
        // the right before the selection receives the style.
        CellStyle as = newStyleFor(Scope.ACTIVE);
        applySide(as, Side.RIGHT, Line.THIN);
        applyLine(as, Side.RIGHT, Line.THIN);
        applyFrame(as, Side.RIGHT, Line.THIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.setEnabled(true);
        style.addCondition(new ConditionRange((short)1, 4, 15, 1));
        addPlainFormat(style);
    }
}
