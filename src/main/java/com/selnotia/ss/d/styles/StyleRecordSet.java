/*
 * Builds a fixed list of default styled selections under the standard category of the inherited
 * base record. The constructor calls each builder once, and each builder makes a CellStyle through
 * the base helpers, sets light or dark borders, binds it to a Selection on owner() with start,
 * end, compact, exclusive or row and column settings and often a ConditionRange, then passes it to
 * add(). The builders share nothing but the base record, so the constructor's call order alone
 * sets the entry order. Most ranges appear in start and end pairs that use matching styles, so
 * changing one side of a pair usually calls for checking the other.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.graphics.Palette;
import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class StyleRecordSet extends BaseStyleRecord {

    /**
     * Each call adds one entry, so this sequence sets the entry order. The shadow entry is added
     * last, even though its builder sits earlier in the file.
     */
    public StyleRecordSet(WorkbookContext ctx) {
        super(ctx,Category.STANDARD);
        addDefaultLineStyle();
        addDefaultFillStyle();
        addDefaultTextStyle();
        addDefaultBorderStyle();
        addDefaultAlignStyle();
        addDefaultNumberStyle();
        addDefaultProtectStyle();
        addDefaultSheetStyle();
        addDefaultPrintStyle();
        addDefaultHeaderFooterStyle();
        addDefaultMarginStyle();
        addDefaultPrintStyleB();
        addDefaultHeaderStyle();
        addDefaultGridStyle();
        addDefaultColorStyle();
        addDefaultLocaleStyle();
        addDefaultIndentStyle();
        addDefaultRotationStyle();
        addDefaultHiddenStyle();
        addDefaultLockedStyle();
        addDefaultWrapStyle();
        addDefaultMergeStyle();
        addDefaultSpanStyle();
        addDefaultOutlineStyle();
        addDefaultPatternStyle();
        addDefaultFooterStyle();
        addDefaultShadowStyle();
    }

    private void addDefaultLineStyle() {
        CellStyle cs = filledStyle(Shade.LIGHT, Tint.DEEP, Pattern.SOLID,FontStyle.BOLD);
        setLeftBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        setRightBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        // Stripe 1 gets a deep solid fill, bold text and medium light borders on both sides.
        // Stripe 2, built next, uses a plain newStyle with thin dark side borders.
        Selection sel = Selection.createStripe(owner(), (short)1,15);
        sel.setStyle(cs);
        add(sel);
    }

    private void addDefaultFillStyle() {
        CellStyle border = newStyle();
        setLeftBorder(border, LineStyle.THIN, LineColor.DARK);
        setRightBorder(border, LineStyle.THIN, LineColor.DARK);
        Selection sel = Selection.createStripe(owner(), (short)2,15);
        sel.setStyle(border);
        add(sel);
    }

    private void addDefaultTextStyle() {
        // Text and border share a medium, pale, solid fill with a double left border and a medium
        // top border, and both are exclusive. Text marks start and adds a medium right border;
        // border clears start and sets end.
        CellStyle cs = filledStyle(Shade.MEDIUM, Tint.PALE, Pattern.SOLID, FontStyle.REGULAR);
        setLeftBorder(cs, LineStyle.DOUBLE, LineColor.LIGHT);
        setRightBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        setTopBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setExclusive(true);
        sel.setStyle(cs);
        add(sel);
    }

    private void addDefaultBorderStyle() {
        CellStyle cs = filledStyle(Shade.MEDIUM, Tint.PALE, Pattern.SOLID, FontStyle.REGULAR);
        setLeftBorder(cs, LineStyle.DOUBLE, LineColor.LIGHT);
        setTopBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setExclusive(true);
        sel.setStyle(cs);
        add(sel);
    }

    private void addDefaultAlignStyle() {
        // Align and protect use the same bold text style with medium right and bottom borders and
        // the compact flag. They differ only in start versus end.
        CellStyle cs = textStyle(Shade.LIGHT,FontStyle.BOLD);
        setRightBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        setBottomBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setCompact(true);
        sel.setStyle(cs);
        add(sel);
    }

    private void addDefaultNumberStyle() {
        // The number entry is the only one here with top, bottom, left and right borders. It is
        // created with its first two flags true and pinned to start row and column 0.
        CellStyle cs = coloredTextStyle(Shade.DARK,FontStyle.BOLD, Palette.LIGHT_TEXT);
        setLeftBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        setRightBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        setTopBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        setBottomBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), true,true,false);
        sel.setStart(true);
        sel.setCompact(true);
        sel.setStyle(cs);
        sel.setStartRow(0);
        sel.setStartColumn(0);
        add(sel);
    }

    private void addDefaultProtectStyle() {
        CellStyle cs = textStyle(Shade.LIGHT, FontStyle.BOLD);
        setRightBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        setBottomBorder(cs, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setCompact(true);
        sel.setStyle(cs);
        add(sel);
    }

    private void addDefaultShadowStyle() {
        CellStyle cs = newStyle();
        setLeftBorder(cs, LineStyle.THIN, LineColor.LIGHT);
        setRightBorder(cs, LineStyle.THIN, LineColor.LIGHT);
        setBottomBorder(cs, LineStyle.THIN, LineColor.LIGHT);
        setVerticalBorder(cs, LineStyle.THIN, LineColor.LIGHT);
        // Shadow uses createSingle and thin light borders on the left, right, bottom and vertical
        // edges, with no top border.
        Selection sel = Selection.createSingle(owner(), false);
        sel.setStart(true);
        sel.setStyle(cs);
        add(sel);
    }

    private void addDefaultHeaderStyle() {
        CellStyle base = coloredTextStyle(Shade.DARK,FontStyle.BOLD, Palette.LIGHT_TEXT);
        setLeftBorder(base, LineStyle.MEDIUM, LineColor.LIGHT);
        setRightBorder(base, LineStyle.MEDIUM, LineColor.LIGHT);
        setBottomBorder(base, LineStyle.MEDIUM, LineColor.LIGHT);
        // Header is chosen by type 2 through createForType and has no ConditionRange.
        Selection sel = Selection.createForType(owner(), (short)2);
        sel.setStart(true);
        sel.setStyle(base);
        add(sel);        
    }

    private void addDefaultFooterStyle() {
        CellStyle base = coloredTextStyle(Shade.DARK,FontStyle.BOLD, Palette.LIGHT_TEXT);
        setRightBorder(base, LineStyle.MEDIUM, LineColor.DARK);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setStyle(base);
        // Footer is the only range in this set whose second value is 0, and its medium right
        // border is dark rather than light.
        sel.setRange(new ConditionRange((short)2,0,15,1));
        add(sel);
    }

    private void addDefaultGridStyle() {
        // Grid, color and pattern share the range 2, 1, 15, 1. Grid and color both mark start, and
        // color is created with its first flag true and pins the end row and column to 0. Pattern
        // closes the range as the end entry.
        CellStyle base = filledTextStyle(Shade.DARK, Tint.PALE, Pattern.SOLID, FontStyle.BOLD, Palette.LIGHT_TEXT);
        setLeftBorder(base, LineStyle.MEDIUM, LineColor.LIGHT);
        setRightBorder(base, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setStyle(base);
        sel.setRange(new ConditionRange((short)2,1,15,1));
        add(sel);
    }

    private void addDefaultColorStyle() {
        CellStyle cs = filledTextStyle(Shade.DARK, Tint.STRONG, Pattern.SOLID, FontStyle.BOLD, Palette.LIGHT_TEXT);
        Selection sel = Selection.create(owner(), true,false,false);
        sel.setStart(true);
        sel.setStyle(cs);
        sel.setEndRow(0);
        sel.setEndColumn(0);
        sel.setRange(new ConditionRange((short)2,1,15,1));
        add(sel);
    }

    private void addDefaultPatternStyle() {
        CellStyle base = newStyle();
        setRightBorder(base, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setStyle(base);
        sel.setRange(new ConditionRange((short)2,1,15,1));
        add(sel);
    }

    private void addDefaultLocaleStyle() {
        CellStyle base = newStyle();
        setRightBorder(base, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setStyle(base);
        // Locale, indent and rotation repeat that grouping on 2, 1, 15, 8190. Locale starts with a
        // medium right border, indent pins the start row and column to 0 with its first two flags
        // true, and rotation is the end entry.
        sel.setRange(new ConditionRange((short)2,1,15,8190));
        add(sel);
    }

    private void addDefaultIndentStyle() {
        CellStyle base = coloredTextStyle(Shade.DARK,FontStyle.BOLD, Palette.LIGHT_TEXT);
        Selection sel = Selection.create(owner(), true,true,false);
        sel.setStart(true);
        sel.setStyle(base);
        sel.setStartRow(0);
        sel.setStartColumn(0);
        sel.setRange(new ConditionRange((short)2,1,15,8190));
        add(sel);
    }

    private void addDefaultRotationStyle() {
        CellStyle style = newStyle();
        setRightBorder(style, LineStyle.MEDIUM, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setStyle(style);
        sel.setRange(new ConditionRange((short)2,1,15,8190));
        add(sel);
    }

    private void addDefaultHiddenStyle() {
        CellStyle cs = newStyle();
        // Hidden and locked form a pair on 2, 2, 15, 1 with dotted light right borders, one as the
        // start entry and one as the end entry.
        setRightBorder(cs, LineStyle.DOTTED, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setStyle(cs);
        sel.setRange(new ConditionRange((short)2,2,15,1));
        add(sel);
    }

    private void addDefaultLockedStyle() {
        CellStyle cs = newStyle();
        setRightBorder(cs, LineStyle.DOTTED, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false, false, false);
        sel.setStart(false);
        sel.setEnd(true);        
        sel.setStyle(cs);
        sel.setRange(new ConditionRange((short)2,2,15,1));
        add(sel);
    }

    private void addDefaultWrapStyle() {
        CellStyle cs = newStyle();
        // Wrap and merge form a pair in the same way on 2, 4, 15, 1 with medium-dashed right
        // borders.
        setRightBorder(cs, LineStyle.MEDIUM_DASHED, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);        
        sel.setStyle(cs);
        sel.setRange(new ConditionRange((short)2,4,15,1));
        add(sel);
    }

    private void addDefaultMergeStyle() {
        CellStyle cs = newStyle();
        setRightBorder(cs, LineStyle.MEDIUM_DASHED, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false, false, false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setStyle(cs);
        sel.setRange(new ConditionRange((short)2,4,15,1));
        add(sel);
    }

    private void addDefaultSpanStyle() {
        // Span is the only entry here whose range ends in 8191. Its end partner, outline, uses the
        // blank style on 2, 8, 15, 1.
        CellStyle cs = shadedStyle(Shade.LIGHT, FontStyle.BOLD_ITALIC);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setStyle(cs);
        sel.setRange(new ConditionRange((short)2,8,15,8191));
        add(sel);
    }

    private void addDefaultOutlineStyle() {
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setStyle(blankStyle());
        sel.setRange(new ConditionRange((short)2,8,15,1));
        add(sel);
    }

    private void addDefaultSheetStyle() {
        // Sheet and header-footer share a pale diagonal fill on 1, 1, 15, 8190. Sheet starts,
        // clears end and adds a thin vertical border; header-footer ends and adds a thin right
        // border.
        CellStyle cs = filledStyle(Shade.LIGHT, Tint.PALE, Pattern.DIAGONAL, FontStyle.REGULAR);
        setVerticalBorder(cs, LineStyle.THIN, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setEnd(false);
        sel.setStyle(cs);
        sel.setRange(new ConditionRange((short)1,1,15,8190));
        add(sel);
    }

    private void addDefaultHeaderFooterStyle() {
        CellStyle cs = filledStyle(Shade.LIGHT, Tint.PALE, Pattern.DIAGONAL, FontStyle.REGULAR);
        setRightBorder(cs, LineStyle.THIN, LineColor.LIGHT);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setStyle(cs);
        sel.setRange(new ConditionRange((short)1,1,15,8190));
        add(sel);
    }

    private void addDefaultMarginStyle() {
        // Margin and addDefaultPrintStyleB carry only the inherited style on 1, 2, 15, 8190,
        // margin as the start entry and the other as the end entry.
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setEnd(false);
        sel.setStyle(inheritedStyle());
        sel.setRange(new ConditionRange((short)1,2,15,8190));
        add(sel);
    }

    private void addDefaultPrintStyle() {
        CellStyle cs = filledStyle(Shade.LIGHT, Tint.PALE, Pattern.DIAGONAL, FontStyle.REGULAR);
        setLeftBorder(cs, LineStyle.THIN, LineColor.LIGHT);
        setRightBorder(cs, LineStyle.THIN, LineColor.LIGHT);
        // Print is created with its first two flags true, sets start, clears end and pins the end
        // row and column to 0, on the same range as the sheet entry.
        Selection sel = Selection.create(owner(), true,true,false);
        sel.setStart(true);
        sel.setEnd(false);
        sel.setStyle(cs);
        sel.setEndRow(0);
        sel.setEndColumn(0);
        sel.setRange(new ConditionRange((short)1,1,15,8190));
        add(sel);
    }

    private void addDefaultPrintStyleB() {
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setStyle(inheritedStyle());
        sel.setRange(new ConditionRange((short)1,2,15,8190));
        add(sel);
    }
}
