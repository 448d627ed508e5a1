/*
 * Builds the number sheet's formats in the constructor through twenty-eight init methods. Each one
 * configures a Selection from the workbook context, gives it a CellStyle, optionally adds one
 * ConditionRange, and passes it to the inherited addPlainFormat in constructor call order, which
 * differs from declaration order. Styles mostly come from inherited font helpers such as plainFont
 * and italicFont or from the local createStyle, and a few also get border helpers applied before
 * use. Selections created with a leading true also get explicit row and column values.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class NumberStyleSheet extends BaseStyleRecord {
    
    public NumberStyleSheet( WorkbookContext context )
    {
        // Passes only the context, unlike the other two sheets, which also pass two booleans and
        // Kind.STANDARD.
        super( context );
        initNumberBase();
        initDateFormat();
        initCurrencyFormat();
        initLockedNumber();
        initPercentFormat();
        initScientific();
        initFractionFormat();
        initTextFormat();
        initNegativeFormat();
        initDateAlt();
        initTimeFormat();
        initAccountFormat();
        initNumberAlt();
        initWideBorder();
        initLeftNumber();
        initRepeatStyle();
        initBorderedNumber();
        initNoteFormat();
        initTopBorder();
        initBottomBorder();
        initLeftPadded();
        initRightPadded();
        initCenterNumber();
        initCodeFormat();
        initIntegerFormat();
        initDecimalFormat();
        initRightNumber();
        initBorderNumber();
    }

    // Dark horizontal style with the given scope and tone.
    private CellStyle createStyle(Scope anchor, Tone font) {
        // Fixes orientation to horizontal and pattern to dark. Eight init methods call it, varying
        // only the scope and tone.
        return newStyle(anchor, Orientation.HORIZONTAL, Pattern.DARK, font);
    }

    private void initNumberBase() {
        Selection style = Selection.createDefault(context(), false);
        style.setStyle(plainFont());
        addPlainFormat(style);
    }

    private void initDateFormat() {
        Selection style = Selection.create(context(), (short)1, 15);
        // The only use of currencyFont in this sheet; the next entry uses the same create form
        // with 2 and plainFont.
        style.setStyle(currencyFont());
        addPlainFormat(style);
    }

    private void initCurrencyFormat() {
        Selection style = Selection.create(context(), (short)2, 15);
        style.setStyle(plainFont());
        addPlainFormat(style);
    }

    private void initLockedNumber() {
        Selection style = Selection.create(context(), false, false, false);
        // Whole and extended. initPercentFormat is the same but not whole, and neither one sets
        // fixed.
        style.setWhole(true);
        style.setExtended(true);
        style.setStyle(plainFont());
        addPlainFormat(style);
    }

    private void initPercentFormat() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setExtended(true);
        style.setStyle(plainFont());
        addPlainFormat(style);
    }

    private void initScientific() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setFlag(true);
        style.setStyle(accentFont());
        addPlainFormat(style);
    }

    private void initFractionFormat() {
        CellStyle as = createStyle(Scope.ACTIVE, Tone.QUIET);
        // Sets the flag and uses the quiet tone. This is one of five entries created with
        // create(context, true, false, false), and each of them sets row and column to zero after
        // its style.
        Selection style = Selection.create(context(), true, false, false);
        style.setWhole(true);
        style.setFlag(true);
        style.setStyle(as);
        style.setRow(0);
        style.setCol(0);
        addPlainFormat(style);
    }

    private void initTextFormat() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        // Not whole, fixed and flagged, with secondaryFont. initDecimalFormat uses the same font
        // and the same whole and fixed settings, but adds a condition instead of the flag.
        style.setFixed(true);
        style.setFlag(true);
        style.setStyle(secondaryFont());
        addPlainFormat(style);
    }

    private void initLeftNumber() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        // Fixed is set to false explicitly here, as in initWideBorder, initRepeatStyle and
        // initNumberAlt. initNoteFormat shares this range and font but is fixed and not whole.
        style.setFixed(false);
        style.setStyle(plainFont());
        style.addCondition(new ConditionRange((short)1, 2, 15, 8190));
        addPlainFormat(style);
    }

    private void initRightNumber() {
        CellStyle as = plainFont();
        // Two-argument create with false, marked whole, with no condition.
        Selection style = Selection.create(context(), false);
        style.setWhole(true);
        style.setStyle(as);
        addPlainFormat(style);
    }

    private void initBorderNumber() {
        CellStyle as = newStyle(Scope.ACTIVE);
        // Starts from newStyle with only a scope and adds a medium bottom border. This is the only
        // entry here that uses the single-boolean create with true.
        applyBorder(as, Side.BOTTOM, Line.MEDIUM);
        Selection style = Selection.create(context(), true);
        style.setWhole(true);
        style.setStyle(as);
        style.setRow(0);
        style.setCol(0);
        style.setRow(-1);
        style.setCol(-1);
        addPlainFormat(style);
    }

    private void initBorderedNumber() {
        CellStyle as = createStyle(Scope.ACTIVE, Tone.PLAIN);
        // Four helpers stack on the top side. initNumberAlt applies the first two plus a double
        // edge instead of a medium one and no frame; it shares this range and is whole rather than
        // fixed.
        applySide(as, Side.TOP, Line.THIN);
        applyBorder(as, Side.TOP, Line.THIN);
        applyEdge(as, Side.TOP, Line.MEDIUM);
        applyFrame(as, Side.TOP, Line.THIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 1, 15, 8190));
        addPlainFormat(style);
    }

    private void initTopBorder() {
        // initBottomBorder builds the same secondary quiet style but uses a three-boolean create
        // with a range, whereas this one uses create(context, (short)2) and no condition.
        CellStyle as = createStyle(Scope.SECONDARY, Tone.QUIET);
        Selection style = Selection.create(context(), (short)2);
        style.setWhole(true);
        style.setStyle(as);
        addPlainFormat(style);
    }

    private void initBottomBorder() {
        CellStyle as = createStyle(Scope.SECONDARY, Tone.QUIET);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)2, 0, 15, 1));
        addPlainFormat(style);
    }

    private void initLeftPadded() {
        // Same style arguments as initCenterNumber. That entry differs by a leading true in
        // create, zero row and column, and 8190 as the range's last value.
        CellStyle as = createStyle(Scope.ACTIVE, Tone.PLAIN);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)2, 1, 15, 1));
        addPlainFormat(style);
    }

    private void initRightPadded() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(plainFont());
        style.addCondition(new ConditionRange((short)2, 15, 15, 8190));
        addPlainFormat(style);
    }

    private void initCenterNumber() {
        CellStyle as = createStyle(Scope.ACTIVE, Tone.PLAIN);
        Selection style = Selection.create(context(), true, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.setRow(0);
        style.setCol(0);
        style.addCondition(new ConditionRange((short)2, 1, 15, 8190));
        addPlainFormat(style);
    }

    private void initWideBorder() {
        // Starts from outlinedStyle with a thin top border and a double top edge. Its range ends
        // in 16384, the only such value in this sheet.
        CellStyle as = outlinedStyle();
        applyBorder(as, Side.TOP, Line.THIN);
        applyEdge(as, Side.TOP, Line.DOUBLE);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setFixed(false);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 1, 15, 16384));
        addPlainFormat(style);
    }

    private void initRepeatStyle() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setFixed(false);
        style.setStyle(italicFont());
        style.addCondition(new ConditionRange((short)1, 4, 15, 8190));
        addPlainFormat(style);
    }

    private void initCodeFormat() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(plainFont());
        // This range and initIntegerFormat's differ only in the second value, 6 against 8; both
        // end in 8191 and both entries are whole.
        style.addCondition(new ConditionRange((short)2, 6, 15, 8191));
        addPlainFormat(style);
    }

    private void initIntegerFormat() {
        CellStyle as = newStyle(Scope.SECONDARY, Tone.QUIET);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)2, 8, 15, 8191));
        addPlainFormat(style);
    }

    private void initDecimalFormat() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        // Same range as initIntegerFormat except for the last value, 1 against 8191, and fixed
        // rather than whole.
        style.setStyle(secondaryFont());
        style.addCondition(new ConditionRange((short)2, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initNegativeFormat() {
        CellStyle as = createStyle(Scope.ACTIVE, Tone.PLAIN);
        Selection style = Selection.create(context(), true, false, false);
        style.setWhole(true);
        style.setStyle(as);
        style.setRow(0);
        style.setCol(0);
        // initNegativeFormat, initDateAlt and initTimeFormat share this shape and step the second
        // range value through 1, 2 and 4. initAccountFormat continues with 8, but without the
        // leading true or the row and column values.
        style.addCondition(new ConditionRange((short)1, 1, 15, 1));
        addPlainFormat(style);
    }

    private void initDateAlt() {
        Selection style = Selection.create(context(), true, false, false);
        style.setWhole(true);
        style.setStyle(plainFont());
        style.setRow(0);
        style.setCol(0);
        style.addCondition(new ConditionRange((short)1, 2, 15, 1));
        addPlainFormat(style);
    }

    private void initTimeFormat() {
        Selection style = Selection.create(context(), true, false, false);
        style.setWhole(true);
        style.setStyle(italicFont());
        style.setRow(0);
        style.setCol(0);
        style.addCondition(new ConditionRange((short)1, 4, 15, 1));
        addPlainFormat(style);
    }

    private void initAccountFormat() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setStyle(italicFont());
        style.addCondition(new ConditionRange((short)1, 8, 15, 1));
        addPlainFormat(style);
    }

    private void initNoteFormat() {
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(false);
        style.setFixed(true);
        style.setStyle(plainFont());
        style.addCondition(new ConditionRange((short)1, 2, 15, 8190));
        addPlainFormat(style);
    }

    private void initNumberAlt() {
        CellStyle as = createStyle(Scope.ACTIVE, Tone.PLAIN);
        applySide(as, Side.TOP, Line.THIN);
        applyBorder(as, Side.TOP, Line.THIN);
        applyEdge(as, Side.TOP, Line.DOUBLE);
        Selection style = Selection.create(context(), false, false, false);
        style.setWhole(true);
        style.setFixed(false);
        style.setStyle(as);
        style.addCondition(new ConditionRange((short)1, 1, 15, 8190));
        addPlainFormat(style);
    }
}
