/*
 * Builds the cell styles of predefined pivot table styles and holds the ordered selections a
 * subclass adds. The enums turn names into palette indexes, line codes, tints and pattern codes.
 * The public helpers pass those numbers to style(), which makes a CellStyle with its fill and
 * font, and to side() or applyEdges(), which set border lines and their apply flags. Each preset
 * returns a new CellStyle made with this record's context. Many presets build on others, so a
 * change to style(), side() or defaultStyle() reaches many of them. The selections list is the
 * only state that changes after construction.
 */
package com.selnotia.ss.layout;

import com.selnotia.common.ColorIndex;
import com.selnotia.graphics.Palette;
import com.selnotia.ss.d.styles.FontStyle;
import com.selnotia.ss.d.styles.Ref;
import com.selnotia.ss.d.styles.Scope;
import com.selnotia.ss.d.styles.TextJustify;
import com.selnotia.ss.d.styles.Tone;
import com.selnotia.util.Colors;

import java.util.ArrayList;

/**
 * A predefined pivot table style: the list of its selections, each pairing a part of the table
 * with the cell style that part takes. A subclass adds its selections in its constructor, in
 * order; the helpers build the cell styles from named colors, tints, fills, fonts and border
 * lines. Colors are palette indexes (8 black, 9 white, 64 automatic), border lines are line
 * style codes (1 thin, 2 medium, 3 dashed, 4 dotted, 5 thick, 6 double, 7 hair, 8 medium
 * dashed), tints lighten a color above 0 and darken it below 0.
 */
public class BaseStyleRecord {

    /** The kind of a predefined style, by which a style collection groups it. */
    public interface StyleKind {
        /** The group of the style: 0 light, 1 medium, 2 dark, 3 other. */
        int group();
    }

    /** A border line, by its line style code. */
    public interface LineKind {
        int lineCode();
    }

    /** A color, by its palette index. */
    public interface ColorKind {
        int colorIndex();
    }

    /** A tint, lightening above 0 and darkening below 0. */
    public interface TintKind {
        double tint();
    }

    /**
     * Each StyleKind enum reports its grouping through group(); PRIMARY falls in the light group,
     * 0.
     */
    public enum Layer implements StyleKind {
        PRIMARY;

        public int group() { return 0; }
    }

    /**
     * CELL reports group 3, the other group, as Category.FONT and Kind.TABLE do.
     */
    public enum RecordKind implements StyleKind {
        CELL;

        public int group() { return 3; }
    }

    /**
     * STANDARD reports the medium group, 1; FONT reports the other group, 3.
     */
    public enum Category implements StyleKind {
        STANDARD(1), FONT(3);

        private final int group;

        Category(int group) { this.group = group; }

        public int group() { return group; }
    }

    public enum StyleCategory implements StyleKind {
        MEDIUM(1), DARK(2);

        private final int group;

        StyleCategory(int group) { this.group = group; }

        public int group() { return group; }
    }

    /**
     * DEFAULT reports the light group and EXTENDED the medium group.
     */
    public enum RecordSetKind implements StyleKind {
        DEFAULT(0), EXTENDED(1);

        private final int group;

        RecordSetKind(int group) { this.group = group; }

        public int group() { return group; }
    }

    /**
     * The four constants cover groups 0 to 3 in declaration order; Kind.STANDARD is the kind the
     * one-argument constructor gives.
     */
    public enum Kind implements StyleKind {
        BASIC(0), STANDARD(1), STYLE(2), TABLE(3);

        private final int group;

        Kind(int group) { this.group = group; }

        public int group() { return group; }
    }

    public enum TableCategory implements StyleKind {
        MEDIUM;

        public int group() { return 1; }
    }

    /**
     * LineStyle is the only line enum here with codes 3 and 8, and it has no 7; BorderWeight is
     * the only one with the hair code 7.
     */
    public enum LineStyle implements LineKind {
        THIN(1), MEDIUM(2), DASHED(3), DOTTED(4), THICK(5), DOUBLE(6), MEDIUM_DASHED(8);

        private final int code;

        LineStyle(int code) { this.code = code; }

        public int lineCode() { return code; }
    }

    public enum BorderLine implements LineKind {
        THIN(1), MEDIUM(2), DOTTED(4), THICK(5), DOUBLE(6);

        private final int code;

        BorderLine(int code) { this.code = code; }

        public int lineCode() { return code; }
    }

    public enum BorderWeight implements LineKind {
        THIN(1), MEDIUM(2), THICK(5), HAIR(7);

        private final int code;

        BorderWeight(int code) { this.code = code; }

        public int lineCode() { return code; }
    }

    public enum Border implements LineKind {
        NONE(0), THIN(1), THICK(5);

        private final int code;

        Border(int code) { this.code = code; }

        public int lineCode() { return code; }
    }

    public enum Line implements LineKind {
        /**
         * OUTER carries the thick code 5.
         */
        THIN(1), MEDIUM(2), OUTER(5), DOUBLE(6);

        private final int code;

        Line(int code) { this.code = code; }

        public int lineCode() { return code; }
    }

    /**
     * AUTOMATIC here is the palette index 64, passed through color() like any other index; the
     * helpers that take a bare int pass ColorIndex.AUTOMATIC instead.
     */
    public enum LineColor implements ColorKind {
        AUTOMATIC(64), DARK(8), LIGHT(22);

        private final int index;

        LineColor(int index) { this.index = index; }

        public int colorIndex() { return index; }
    }

    public enum BorderColor implements ColorKind {
        AUTO(64), DARK(8), LIGHT(22), ACCENT(62);

        private final int index;

        BorderColor(int index) { this.index = index; }

        public int colorIndex() { return index; }
    }

    public enum BorderShade implements ColorKind {
        LIGHT(22), MEDIUM(23), DARK(8);

        private final int index;

        BorderShade(int index) { this.index = index; }

        public int colorIndex() { return index; }
    }

    /**
     * LIGHT is palette 9 (white) and DARK palette 8 (black), by the numbering in the class
     * comment.
     */
    public enum Color implements ColorKind {
        LIGHT(9), DARK(8);

        private final int index;

        Color(int index) { this.index = index; }

        public int colorIndex() { return index; }
    }

    public enum BaseColor implements ColorKind {
        TEXT(64), BACKGROUND(65), ACCENT(62);

        private final int index;

        BaseColor(int index) { this.index = index; }

        public int colorIndex() { return index; }
    }

    public enum ColorSet implements ColorKind {
        TEXT(64), BACKGROUND(65), DARK(8), LIGHT(9), ACCENT(62);

        private final int index;

        ColorSet(int index) { this.index = index; }

        public int colorIndex() { return index; }
    }

    /**
     * STRIPE is 22, the palette index that the band, rule and tinted helpers use for their fills
     * and light lines.
     */
    public enum ColorSlot implements ColorKind {
        TEXT(64), BACKGROUND(65), BORDER(23), HEADER(55), HIGHLIGHT(13), STRIPE(22), ACCENT(62);

        private final int index;

        ColorSlot(int index) { this.index = index; }

        public int colorIndex() { return index; }
    }

    public enum ThemeColor implements ColorKind {
        DARK2(56), ACCENT1(30), ACCENT3(51);

        private final int index;

        ThemeColor(int index) { this.index = index; }

        public int colorIndex() { return index; }
    }

    /** Where a style takes its colors from: the theme's font scheme, or fixed colors. */
    public enum Source {
        /**
         * fontScheme is the value handed to setFontScheme: CUSTOM 0 and THEME 1, the same values
         * ColorSource holds.
         */
        CUSTOM(0), THEME(1);

        public final int fontScheme;

        Source(int fontScheme) { this.fontScheme = fontScheme; }
    }

    public enum ColorSource {
        CUSTOM(0), THEME(1);

        public final int fontScheme;

        ColorSource(int fontScheme) { this.fontScheme = fontScheme; }
    }

    public enum Emphasis {
        /**
         * STRONG makes createStyle pass the bold bit; NORMAL leaves the font style at 0.
         */
        NORMAL(false), STRONG(true);

        public final boolean bold;

        Emphasis(boolean bold) { this.bold = bold; }
    }


    /**
     * NONE and MEDIUM both hold 0, so they give the same fill; the values run from 0.8 down to
     * -0.5.
     */
    public enum Tint implements TintKind {
        NONE(0), LIGHTEST(0.8), LIGHTER(0.6), PALE(0.5), LIGHT(0.4), SOFT(0.25), MUTED(0.1),
        MEDIUM(0), STRONG(-0.1), DARK(-0.25), DARKER(-0.35), DEEP(-0.5);

        private final double tint;

        Tint(double tint) { this.tint = tint; }

        public double tint() { return tint; }
    }

    public enum Intensity implements TintKind {
        /**
         * In createFilledStyle(BaseColor, ...), Intensity.NONE does more than add a tint of 0: it
         * turns the fill off.
         */
        NONE(0), FAINT(0.8), SOFT(0.6), MEDIUM(0.4), STRONG(-0.25);

        private final double tint;

        Intensity(double tint) { this.tint = tint; }

        public double tint() { return tint; }
    }

    public enum Shade implements TintKind {
        LIGHT(0.6), MEDIUM(0.2), DARK(-0.25);

        private final double tint;

        Shade(double tint) { this.tint = tint; }

        public double tint() { return tint; }
    }

    public enum ShadeLevel implements TintKind {
        NONE(0), LIGHTEST(0.8), LIGHT(0.6), DARK(-0.25), DARKEST(-0.5);

        private final double tint;

        ShadeLevel(double tint) { this.tint = tint; }

        public double tint() { return tint; }
    }

    /**
     * FillShade.NONE turns the fill off in createFillStyle and is compared nowhere else;
     * createTextStyle(ThemeColor, ...) only takes its tint.
     */
    public enum FillShade implements TintKind {
        NONE(0), LIGHT(0.6), MEDIUM(0.4), DARK(-0.25), DARKER(-0.35), DARKEST(-0.5);

        private final double tint;

        FillShade(double tint) { this.tint = tint; }

        public double tint() { return tint; }
    }

    /**
     * TextShade is only checked against NONE: any other shade makes the font palette 9 (white),
     * whatever its tint.
     */
    public enum TextShade implements TintKind {
        NONE(0), LIGHT(0.6), MEDIUM(0.4), DARK(-0.25), DARKER(-0.35), DARKEST(-0.5);

        private final double tint;

        TextShade(double tint) { this.tint = tint; }

        public double tint() { return tint; }
    }

    /**
     * ColorTone reaches rangeStyle as the tint, halved by buildSecondaryStyle.
     */
    public enum ColorTone implements TintKind {
        BASE(0), TINT(0.6), LIGHTER(0.4), MUTED(0.2), SHADE(-0.25), DARKER(-0.5);

        private final double tint;

        ColorTone(double tint) { this.tint = tint; }

        public double tint() { return tint; }
    }

    /** Fill pattern codes: 0 none, 1 solid, 2 to 18 the shading patterns. */
    public enum Pattern {
        /**
         * By the numbering of XlsxPartReader.patternIndex, DARK is darkGray, LIGHT lightGray,
         * DIAGONAL darkUp, HATCHED lightHorizontal, GRAY gray125 and DOTTED gray0625.
         */
        SOLID(1), MEDIUM_GRAY(2), DARK(3), LIGHT(4), GRAY(17), DIAGONAL(8), HATCHED(11), DOTTED(18);

        public final int code;

        Pattern(int code) { this.code = code; }
    }

    /**
     * The code goes to style() as its pattern argument.
     */
    public enum Fill {
        SOLID(1), GRADIENT(2);

        public final int code;

        Fill(int code) { this.code = code; }
    }

    public enum FillType {
        /**
         * rangeStyle passes the code as the pattern, so NONE, code 0, sets no fill.
         */
        NONE(0), SOLID(1), PATTERN(2), GRADIENT(3);

        public final int code;

        FillType(int code) { this.code = code; }
    }

    /** The sides and inner lines of a range that a border helper sets. */
    public enum Side {
        /**
         * CENTER stands for both inner lines at once: side() writes the vertical and the
         * horizontal line, and opposite() maps CENTER to itself.
         */
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    public enum Edge {
        TOP
    }

    public enum BorderEdge {
        TOP, BOTTOM, OUTLINE
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL, DIAGONAL
    }

    /** How far a border or fill helper reaches: one row, one column, or the whole block. */
    public enum Span {
        /**
         * Only BLOCK changes what addBorder and addEdge do; addFill tells ROW apart from COLUMN
         * and BLOCK.
         */
        ROW, COLUMN, BLOCK
    }

    public enum RangeType {
        CELL, ROW, COLUMN, HEADER
    }

    /** How a style draws its parts: plain, shaded, with borders, as a grid, or linked. */
    public enum Mode {
        /**
         * createStyle(Slot, ...) fills for every mode but PLAIN, outlines for BORDERED and GRID,
         * and adds inner lines only for GRID, so SHADED and LINKED give the same style.
         */
        PLAIN, SHADED, BORDERED, GRID, LINKED
    }

    /** The color slot of a style: first, second and third accent. */
    public enum Slot {
        /**
         * colorIndex becomes the fill color of createStyle(Slot, ...) whenever the mode is not
         * PLAIN.
         */
        FIRST(62), SECOND(30), THIRD(51);

        public final int colorIndex;

        Slot(int colorIndex) { this.colorIndex = colorIndex; }
    }

    /**
     * Passed to each CellStyle this record makes.
     */
    private final WorkbookContext context;
    private final StyleKind kind;
    private final boolean showRowHeaders;
    private final boolean showColumnHeaders;
    /**
     * Raw list; every add method appends a Selection, which lets getSelection cast back.
     */
    private final ArrayList selections = new ArrayList();

    /**
     * No row or column headers, and Kind.STANDARD, whose group is 1.
     */
    public BaseStyleRecord(WorkbookContext context) {
        this(context, false, false, Kind.STANDARD);
    }

    public BaseStyleRecord(WorkbookContext context, StyleKind kind) {
        this(context, false, false, kind);
    }

    public BaseStyleRecord(WorkbookContext context, boolean showRowHeaders, boolean showColumnHeaders,
            StyleKind kind) {
        this.context = context;
        this.showRowHeaders = showRowHeaders;
        this.showColumnHeaders = showColumnHeaders;
        this.kind = kind;
    }

    public WorkbookContext getContext() {
        return context;
    }

    /**
     * context() and owner() return the same object as getContext().
     */
    public WorkbookContext context() {
        return context;
    }

    public WorkbookContext owner() {
        return context;
    }

    public StyleKind getKind() {
        return kind;
    }

    public boolean showsRowHeaders() {
        return showRowHeaders;
    }

    public boolean showsColumnHeaders() {
        return showColumnHeaders;
    }

    public int getSelectionCount() {
        return selections.size();
    }

    /**
     * index runs from 0 to getSelectionCount() - 1; outside that range the ArrayList throws
     * IndexOutOfBoundsException.
     */
    public Selection getSelection(int index) {
        return (Selection) selections.get(index);
    }

    /**
     * Appends a selection; the order of the calls is the order of the selections.
     */
    public void addSelection(Selection selection) {
        selections.add(selection);
    }

    /**
     * add, addRecord and addPlainFormat all append through addSelection, so calls to any mix of
     * them keep one order.
     */
    public void add(Selection selection) {
        addSelection(selection);
    }

    public void addRecord(Selection selection) {
        addSelection(selection);
    }

    public void addPlainFormat(Selection selection) {
        addSelection(selection);
    }

    // ─── the building blocks ───

    private static ColorIndex color(int index) {
        // A negative index means no color and gives null, as for the fill color -1 that the
        // font-only presets pass.
        return index < 0 ? null : new ColorIndex(index);
    }

    /**
     * A new style with the given fill (pattern 0 for none) and font.
     */
    protected CellStyle style(int pattern, int fillColor, double tint, int fontStyle, int fontColor) {
        CellStyle style = new CellStyle(context);
        // Pattern 0 leaves the fill unset and unapplied, so the fill color and tint are then
        // ignored.
        if (pattern != 0) {
            style.setApplyFill(true);
            style.setFill(pattern, color(fillColor), tint);
        }
        // The font is applied when there is any style bit or a non-negative font color; style 0
        // with font color -1 leaves it off.
        if (fontStyle != 0 || fontColor >= 0) {
            style.setApplyFont(true);
            style.setFont(fontStyle, color(fontColor));
        }
        return style;
    }

    private static void side(CellStyle style, Side side, int line, int colorIndex) {
        // Each call writes only the line and color fields of the chosen side, so successive calls
        // on one style add up to its border.
        CellStyle.Border border = style.getBorder();
        ColorIndex color = color(colorIndex);
        // The border flag is set for every side, CENTER included, but only the four outer sides
        // have their own apply flag.
        style.setApplyBorder(true);
        switch (side) {
            case LEFT:
                border.left = line;
                border.leftColor = color;
                style.setApplyLeft(true);
                break;
            case RIGHT:
                border.right = line;
                border.rightColor = color;
                style.setApplyRight(true);
                break;
            case TOP:
                border.top = line;
                border.topColor = color;
                style.setApplyTop(true);
                break;
            case BOTTOM:
                border.bottom = line;
                border.bottomColor = color;
                style.setApplyBottom(true);
                break;
            // Reached only by CENTER: one line and one color go to both inner lines.
            default:
                border.vertical = line;
                border.verticalColor = color;
                border.horizontal = line;
                border.horizontalColor = color;
                break;
        }
    }

    // ─── border lines ───

    public void setLeftBorder(CellStyle style, LineKind line, ColorKind color) {
        side(style, Side.LEFT, line.lineCode(), color.colorIndex());
    }

    public void setRightBorder(CellStyle style, LineKind line, ColorKind color) {
        side(style, Side.RIGHT, line.lineCode(), color.colorIndex());
    }

    public void setTopBorder(CellStyle style, LineKind line, ColorKind color) {
        side(style, Side.TOP, line.lineCode(), color.colorIndex());
    }

    public void setBottomBorder(CellStyle style, LineKind line, ColorKind color) {
        side(style, Side.BOTTOM, line.lineCode(), color.colorIndex());
    }

    /**
     * The inner vertical lines of a range.
     */
    public void setVerticalBorder(CellStyle style, LineKind line, ColorKind color) {
        // Unlike side(), this writes only the inner vertical line and its color, leaving the
        // horizontal line and the per-side flags as they were.
        style.setApplyBorder(true);
        style.getBorder().vertical = line.lineCode();
        style.getBorder().verticalColor = color(color.colorIndex());
    }

    /**
     * The inner horizontal lines of a range.
     */
    public void setHorizontalBorder(CellStyle style, LineKind line, ColorKind color) {
        style.setApplyBorder(true);
        style.getBorder().horizontal = line.lineCode();
        style.getBorder().horizontalColor = color(color.colorIndex());
    }

    /**
     * A thin automatic line on the side; a block span also sets the opposite side.
     */
    public void addBorder(CellStyle style, Span span, Side side) {
        // Example: Span.BLOCK with Side.LEFT gives thin lines on left and right; ROW or COLUMN
        // gives the left line only.
        side(style, side, 1, ColorIndex.AUTOMATIC);
        if (span == Span.BLOCK)
            side(style, opposite(side), 1, ColorIndex.AUTOMATIC);
    }

    /**
     * Only the top side is set, with the line's code and the automatic color; TOP is the only
     * value Edge has.
     */
    public void addBorder(CellStyle style, Edge edge, Line line) {
        side(style, Side.TOP, line.lineCode(), ColorIndex.AUTOMATIC);
    }

    /**
     * A medium line on the side, or on the inner lines for a block span.
     */
    public void addEdge(CellStyle style, Span span, Side side) {
        // Example: Span.ROW with Side.BOTTOM gives a medium bottom line; Span.BLOCK ignores the
        // side and sets both inner lines.
        side(style, span == Span.BLOCK ? Side.CENTER : side, 2, ColorIndex.AUTOMATIC);
    }

    /**
     * A light solid fill for the row or column band; the side is where the band starts.
     */
    public void addFill(CellStyle style, Span span, Side side) {
        style.setApplyFill(true);
        // A row band takes tint 0.8, a column or block band 0.6, both solid on palette 22; the
        // side does not change the result.
        style.setFill(1, color(22), span == Span.ROW ? 0.8 : 0.6);
    }

    /**
     * A thin light line on the side, dividing the band from the next.
     */
    public void addRule(CellStyle style, Span span, Side side) {
        // The span does not change the result: the line is thin, code 1, in palette 22.
        side(style, side, 1, 22);
    }

    public void applyBorder(CellStyle style, Side side, Line line) {
        side(style, side, line.lineCode(), ColorIndex.AUTOMATIC);
    }

    /**
     * applyBorder and applyOutlineBorder both pass on to applyEdges with the same arguments, so
     * they give the same result.
     */
    public void applyBorder(CellStyle style, BorderLine line, BorderEdge edge) {
        applyEdges(style, line.lineCode(), edge);
    }

    public void applyOutlineBorder(CellStyle style, BorderLine line, BorderEdge edge) {
        applyEdges(style, line.lineCode(), edge);
    }

    private void applyEdges(CellStyle style, int line, BorderEdge edge) {
        // TOP sets the top line only, BOTTOM the bottom line only, and OUTLINE all four sides,
        // each in the automatic color.
        if (edge != BorderEdge.BOTTOM)
            side(style, Side.TOP, line, ColorIndex.AUTOMATIC);
        if (edge != BorderEdge.TOP)
            side(style, Side.BOTTOM, line, ColorIndex.AUTOMATIC);
        if (edge == BorderEdge.OUTLINE) {
            side(style, Side.LEFT, line, ColorIndex.AUTOMATIC);
            side(style, Side.RIGHT, line, ColorIndex.AUTOMATIC);
        }
    }

    /**
     * The line on the side and its opposite side.
     */
    public void applyEdge(CellStyle style, Side side, Line line) {
        side(style, side, line.lineCode(), ColorIndex.AUTOMATIC);
        // For CENTER, opposite gives CENTER again, so the inner lines are written twice with the
        // same values.
        side(style, opposite(side), line.lineCode(), ColorIndex.AUTOMATIC);
    }

    /**
     * The line on all four sides.
     */
    public void applyFrame(CellStyle style, Side side, Line line) {
        // The side argument is not read; all four outer sides get the line.
        side(style, Side.LEFT, line.lineCode(), ColorIndex.AUTOMATIC);
        side(style, Side.RIGHT, line.lineCode(), ColorIndex.AUTOMATIC);
        side(style, Side.TOP, line.lineCode(), ColorIndex.AUTOMATIC);
        side(style, Side.BOTTOM, line.lineCode(), ColorIndex.AUTOMATIC);
    }

    public void applyLine(CellStyle style, Side side, Line line) {
        // applyLine uses palette 23 and applySide palette 8 (black); both set a single side.
        side(style, side, line.lineCode(), 23);
    }

    public void applySide(CellStyle style, Side side, Line line) {
        side(style, side, line.lineCode(), 8);
    }

    private static Side opposite(Side side) {
        // Pairs left with right and top with bottom.
        switch (side) {
            case LEFT:
                return Side.RIGHT;
            case RIGHT:
                return Side.LEFT;
            case TOP:
                return Side.BOTTOM;
            case BOTTOM:
                return Side.TOP;
            default:
                return Side.CENTER;
        }
    }

    // ─── plain presets ───

    public CellStyle newStyle() {
        return new CellStyle(context);
    }

    /**
     * An empty style, which applies the font when asked.
     */
    public CellStyle newStyle(boolean applyFont) {
        // Only the font apply flag is set; no fill, font value or border is written.
        CellStyle style = new CellStyle(context);
        style.setApplyFont(applyFont);
        return style;
    }

    public CellStyle createStyle() {
        return new CellStyle(context);
    }

    public CellStyle defaultStyle() {
        // Pattern 0 and fill color -1 give no fill and font style 0, so whether the font is
        // applied turns on style() seeing ColorIndex.AUTOMATIC as non-negative.
        return style(0, -1, 0, 0, ColorIndex.AUTOMATIC);
    }

    public CellStyle createDefaultStyle() {
        return defaultStyle();
    }

    public CellStyle plainStyle() {
        return defaultStyle();
    }

    public CellStyle baseStyle() {
        return defaultStyle();
    }

    public CellStyle inheritedStyle() {
        CellStyle style = new CellStyle(context);
        // No fill, font or border, only font scheme 1, the same value Source.THEME and
        // Scope.ACTIVE give.
        style.setFontScheme(1);
        return style;
    }

    public CellStyle getBaseStyle() {
        return inheritedStyle();
    }

    public CellStyle blankStyle() {
        CellStyle style = new CellStyle(context);
        // Marked empty instead; createStyle(Slot, ...) gives the same mark for Mode.PLAIN with
        // Ref.EMPTY.
        style.setEmpty(true);
        return style;
    }

    public CellStyle createEmptyStyle() {
        return blankStyle();
    }

    public CellStyle fallbackStyle() {
        // Differs from defaultStyle only in font color 23, which secondaryFont shares.
        return style(0, -1, 0, 0, 23);
    }

    public CellStyle plainFont() {
        return style(0, -1, 0, 0, ColorIndex.AUTOMATIC);
    }

    public CellStyle boldFont() {
        return style(0, -1, 0, FontStyle.BOLD.bits, ColorIndex.AUTOMATIC);
    }

    public CellStyle italicFont() {
        return style(0, -1, 0, FontStyle.ITALIC.bits, ColorIndex.AUTOMATIC);
    }

    public CellStyle accentFont() {
        return style(0, -1, 0, FontStyle.BOLD.bits, Colors.ACCENT.colorIndex);
    }

    public CellStyle secondaryFont() {
        return style(0, -1, 0, 0, 23);
    }

    /**
     * The plain font with the currency number format.
     */
    public CellStyle currencyFont() {
        CellStyle style = plainFont();
        style.setNumberFormat(7);
        return style;
    }

    public CellStyle captionStyle() {
        return style(0, -1, 0, FontStyle.BOLD.bits, 55);
    }

    public CellStyle highlightStyle() {
        // Solid Colors.HIGHLIGHT fill at tint 0.6 under a bold automatic font;
        // createHighlightedTextStyle uses the same fill.
        return style(1, Colors.HIGHLIGHT.colorIndex, 0.6, FontStyle.BOLD.bits, ColorIndex.AUTOMATIC);
    }

    public CellStyle outlinedStyle() {
        CellStyle style = defaultStyle();
        // applyFrame sets all four sides whatever side it gets, so LEFT here only fills the
        // argument.
        applyFrame(style, Side.LEFT, Line.THIN);
        return style;
    }

    public CellStyle tintedStyle() {
        // Solid palette 22 at tint 0.8; newAlternateStyle uses 0.6 and createShadedStyle 0.4, so
        // the three differ only in lightness.
        return style(1, 22, 0.8, 0, ColorIndex.AUTOMATIC);
    }

    public CellStyle newAlternateStyle() {
        return style(1, 22, 0.6, 0, ColorIndex.AUTOMATIC);
    }

    public CellStyle createAlternateStyle() {
        return newAlternateStyle();
    }

    public CellStyle newEmphasisStyle() {
        return style(0, -1, 0, FontStyle.BOLD.bits, ColorIndex.AUTOMATIC);
    }

    public CellStyle getEmphasisStyle() {
        return newEmphasisStyle();
    }

    public CellStyle newHeaderStyle() {
        // Solid fill on palette 55 with a bold font in palette 9 (white); captionStyle puts 55 on
        // the font instead.
        return style(1, 55, 0, FontStyle.BOLD.bits, 9);
    }

    public CellStyle createHeaderStyle() {
        return newHeaderStyle();
    }

    public CellStyle createColumnHeaderStyle() {
        CellStyle style = newHeaderStyle();
        // Adds a medium bottom line in palette 8 (black) to the header style.
        setBottomBorder(style, LineStyle.MEDIUM, LineColor.DARK);
        return style;
    }

    public CellStyle createOutlineHeaderStyle() {
        CellStyle style = newHeaderStyle();
        // Thin automatic lines on all four sides of the header style.
        applyEdges(style, 1, BorderEdge.OUTLINE);
        return style;
    }

    public CellStyle newSubtleStyle() {
        // The fill of tintedStyle with font color 23, as in secondaryFont.
        return style(1, 22, 0.8, 0, 23);
    }

    public CellStyle createShadedStyle() {
        return style(1, 22, 0.4, 0, ColorIndex.AUTOMATIC);
    }

    public CellStyle createLabelStyle() {
        return style(0, -1, 0, FontStyle.BOLD.bits, ColorIndex.AUTOMATIC);
    }

    public CellStyle createDataStyle() {
        return style(0, -1, 0, 0, ColorIndex.AUTOMATIC);
    }

    /**
     * The plain style with the short date format.
     */
    public CellStyle createDateStyle() {
        CellStyle style = createDataStyle();
        style.setNumberFormat(14);
        return style;
    }

    public CellStyle createGrandTotalStyle() {
        CellStyle style = style(0, -1, 0, FontStyle.BOLD.bits, ColorIndex.AUTOMATIC);
        // Grand totals get a double top line and subtotals a thin one, both in palette 8 (black)
        // over a bold automatic font.
        setTopBorder(style, LineStyle.DOUBLE, LineColor.DARK);
        return style;
    }

    public CellStyle createSubtotalStyle() {
        CellStyle style = style(0, -1, 0, FontStyle.BOLD.bits, ColorIndex.AUTOMATIC);
        setTopBorder(style, LineStyle.THIN, LineColor.DARK);
        return style;
    }

    public CellStyle createIndentStyle() {
        CellStyle style = createDataStyle();
        // Indent 1 on the plain style; createDataStyle builds the same style as defaultStyle.
        style.setIndent(1);
        return style;
    }

    public CellStyle createLineStyle() {
        CellStyle style = defaultStyle();
        // BorderWeight.THIN with BorderColor.LIGHT: a thin bottom line in palette 22.
        setBottomBorder(style, BorderWeight.THIN, BorderColor.LIGHT);
        return style;
    }

    public CellStyle createTallStyle() {
        CellStyle style = defaultStyle();
        style.setWrapText(true);
        return style;
    }

    public CellStyle createUnderlineStyle() {
        CellStyle style = defaultStyle();
        style.setUnderline(true);
        return style;
    }

    public CellStyle createWrapStyle() {
        CellStyle style = defaultStyle();
        style.setWrapText(true);
        // Besides wrapping, aligns left by TextJustify.LEFT's code 1; createTallStyle wraps
        // without changing the alignment.
        style.setAlignment(TextJustify.LEFT.code);
        return style;
    }

    // ─── styles from named colors and tints ───

    public CellStyle createStyle(Source source, Tint tint) {
        // The fill is always solid on palette 22, even for Tint.NONE, which only makes the tint 0;
        // the font scheme comes from source.
        CellStyle style = style(1, 22, tint.tint(), 0, ColorIndex.AUTOMATIC);
        style.setFontScheme(source.fontScheme);
        return style;
    }

    public CellStyle createStyle(Source source, Tint tint, Colors color) {
        CellStyle style = style(1, color.colorIndex, tint.tint(), 0, ColorIndex.AUTOMATIC);
        style.setFontScheme(source.fontScheme);
        return style;
    }

    public CellStyle createStyle(Source source, Emphasis emphasis, Palette palette, Tint tint) {
        // Bold only for Emphasis.STRONG; the palette's index is the fill color.
        CellStyle style = style(1, palette.colorIndex, tint.tint(), emphasis.bold ? FontStyle.BOLD.bits : 0,
                ColorIndex.AUTOMATIC);
        style.setFontScheme(source.fontScheme);
        return style;
    }

    /**
     * Like createStyle, with the font in the accent color.
     */
    public CellStyle createAccentStyle(Source source, Tint tint) {
        CellStyle style = createStyle(source, tint);
        // Keeps the font style that createStyle gave and replaces only the font color.
        style.setFont(style.getFontStyle(), new ColorIndex(Colors.ACCENT.colorIndex));
        return style;
    }

    public CellStyle createAccentStyle(Source source, Emphasis emphasis, Palette palette, Tint tint) {
        CellStyle style = createStyle(source, emphasis, palette, tint);
        style.setFont(style.getFontStyle(), new ColorIndex(Colors.ACCENT.colorIndex));
        return style;
    }

    public CellStyle createAccentStyle(Source source, Emphasis emphasis, Palette palette, Tint tint, Colors accent) {
        CellStyle style = createStyle(source, emphasis, palette, tint);
        style.setFont(style.getFontStyle(), new ColorIndex(accent.colorIndex));
        return style;
    }

    /**
     * Like createStyle, with the font in white on the fill.
     */
    public CellStyle createContrastStyle(Source source, Tint tint) {
        CellStyle style = createStyle(source, tint);
        // Font color 9 (white), with the font style unchanged.
        style.setFont(style.getFontStyle(), new ColorIndex(9));
        return style;
    }

    /**
     * Like createStyle, always bold.
     */
    public CellStyle createStrongStyle(Source source, Emphasis emphasis, Palette palette, Tint tint) {
        CellStyle style = createStyle(source, emphasis, palette, tint);
        // ORs in the bold bit, so the result is bold for either emphasis; with STRONG the bit is
        // already set and the style stays 1.
        style.setFont(style.getFontStyle() | FontStyle.BOLD.bits, style.getFontColor());
        return style;
    }

    public CellStyle createStyle(ColorSource source, ColorSlot slot, ShadeLevel shade, FontStyle font) {
        // ShadeLevel.NONE turns the fill off; any other level fills solid with the slot color at
        // its tint. Example: ColorSlot.HEADER with ShadeLevel.DARK gives palette 55 at -0.25.
        CellStyle style = style(shade == ShadeLevel.NONE ? 0 : 1, slot.colorIndex(), shade.tint(), font.bits,
                ColorIndex.AUTOMATIC);
        style.setFontScheme(source.fontScheme);
        return style;
    }

    public CellStyle createFilledStyle(ColorSource source, ColorSlot slot, ShadeLevel shade, FontStyle font) {
        // Unlike createStyle, ShadeLevel.NONE still gives a solid fill, at tint 0.
        CellStyle style = style(1, slot.colorIndex(), shade.tint(), font.bits, ColorIndex.AUTOMATIC);
        style.setFontScheme(source.fontScheme);
        return style;
    }

    public CellStyle createBasicStyle(ColorSource source, FontStyle font) {
        CellStyle style = style(0, -1, 0, font.bits, ColorIndex.AUTOMATIC);
        // A null source leaves the font scheme as the new style has it instead of throwing.
        if (source != null)
            style.setFontScheme(source.fontScheme);
        return style;
    }

    public CellStyle createFilledBasicStyle(ColorSource source, FontStyle font) {
        // Solid fill on ColorSlot.STRIPE, palette 22, at tint 0.
        CellStyle style = style(1, ColorSlot.STRIPE.colorIndex(), 0, font.bits, ColorIndex.AUTOMATIC);
        if (source != null)
            style.setFontScheme(source.fontScheme);
        return style;
    }

    public CellStyle createFilledStyle(BaseColor color, Tint tint, Intensity intensity, FontStyle font) {
        // The two tints add: Tint.SOFT 0.25 with Intensity.MEDIUM 0.4 gives 0.65.
        return style(intensity == Intensity.NONE ? 0 : 1, color.colorIndex(), tint.tint() + intensity.tint(),
                font.bits, ColorIndex.AUTOMATIC);
    }

    public CellStyle createTextStyle(BaseColor color, FontStyle font) {
        // The base color goes to the font, not to the fill.
        return style(0, -1, 0, font.bits, color.colorIndex());
    }

    public CellStyle createHighlightedTextStyle(BaseColor color, FontStyle font) {
        return style(1, Colors.HIGHLIGHT.colorIndex, 0.6, font.bits, color.colorIndex());
    }

    public CellStyle createFillStyle(ThemeColor color, FillShade fill, TextShade text, TextJustify justify) {
        // The theme color fills; the font is palette 9 (white) for any text shade but NONE, else
        // automatic.
        CellStyle style = style(fill == FillShade.NONE ? 0 : 1, color.colorIndex(), fill.tint(), 0,
                text == TextShade.NONE ? ColorIndex.AUTOMATIC : 9);
        style.setAlignment(justify.code);
        return style;
    }

    public CellStyle createTextStyle(ThemeColor color, FillShade fill, TextShade text, TextJustify justify) {
        // Here the theme color goes to the font and the fill stays on palette 22; text is not
        // read.
        CellStyle style = style(fill == FillShade.NONE ? 0 : 1, 22, fill.tint(), 0, color.colorIndex());
        style.setAlignment(justify.code);
        return style;
    }

    public CellStyle createThemeFillStyle(ThemeColor color) {
        return style(1, color.colorIndex(), 0, 0, ColorIndex.AUTOMATIC);
    }

    public CellStyle createThemeTextStyle(ThemeColor color, TextJustify justify) {
        // A null color falls back to the automatic font color; justify is dereferenced and must
        // not be null.
        CellStyle style = style(0, -1, 0, 0, color != null ? color.colorIndex() : ColorIndex.AUTOMATIC);
        style.setAlignment(justify.code);
        return style;
    }

    public CellStyle shadedStyle(Shade shade, FontStyle font) {
        return style(1, 22, shade.tint(), font.bits, ColorIndex.AUTOMATIC);
    }

    public CellStyle textStyle(Shade shade, FontStyle font) {
        // Shade.DARK gives a palette 8 (black) font, LIGHT and MEDIUM palette 23, with no fill.
        return style(0, -1, 0, font.bits, shade == Shade.DARK ? 8 : 23);
    }

    public CellStyle coloredTextStyle(Shade shade, FontStyle font, Palette palette) {
        // The palette colors the font while the fill stays on palette 22 at the shade's tint.
        return style(1, 22, shade.tint(), font.bits, palette.colorIndex);
    }

    public CellStyle filledStyle(Shade shade, Tint tint, Pattern pattern, FontStyle font) {
        // The tints add: Shade.MEDIUM 0.2 with Tint.LIGHT 0.4 gives 0.6; the pattern's code is the
        // fill pattern, so Pattern.GRAY gives 17.
        return style(pattern.code, 22, shade.tint() + tint.tint(), font.bits, ColorIndex.AUTOMATIC);
    }

    public CellStyle filledTextStyle(Shade shade, Tint tint, Pattern pattern, FontStyle font, Palette palette) {
        return style(pattern.code, 22, shade.tint() + tint.tint(), font.bits, palette.colorIndex);
    }

    public CellStyle coloredStyle(Color color) {
        return style(1, color.colorIndex(), 0, 0, ColorIndex.AUTOMATIC);
    }

    public CellStyle boldStyle(Color color) {
        return style(0, -1, 0, FontStyle.BOLD.bits, color.colorIndex());
    }

    public CellStyle borderedStyle(Color color, Border border) {
        CellStyle style = coloredStyle(color);
        applyEdges(style, border.lineCode(), BorderEdge.OUTLINE);
        return style;
    }

    public CellStyle boldBorderedStyle(Color color, Border border) {
        CellStyle style = boldStyle(color);
        applyEdges(style, border.lineCode(), BorderEdge.OUTLINE);
        return style;
    }

    public CellStyle filledStyle(Color color, Tint tint, Fill fill, Border border) {
        // fill.code goes in as the pattern, and all four outer sides get the border's line.
        CellStyle style = style(fill.code, color.colorIndex(), tint.tint(), 0, ColorIndex.AUTOMATIC);
        applyEdges(style, border.lineCode(), BorderEdge.OUTLINE);
        return style;
    }

    public CellStyle shadedStyle(Color color, Tint tint, Fill fill, Border border) {
        CellStyle style = style(fill.code, color.colorIndex(), tint.tint(), FontStyle.BOLD.bits, ColorIndex.AUTOMATIC);
        // BorderEdge.TOP sets only the top line, unlike the outline of filledStyle; the font is
        // bold.
        applyEdges(style, border.lineCode(), BorderEdge.TOP);
        return style;
    }

    // ─── styles by scope, orientation, pattern and tone ───

    public CellStyle newStyle(Scope scope) {
        CellStyle style = new CellStyle(context);
        // Only the font scheme is set: INACTIVE 0, ACTIVE 1, SECONDARY 2.
        style.setFontScheme(scope.fontScheme);
        return style;
    }

    public CellStyle newStyle(Scope scope, Tone tone) {
        // Solid palette 22 at the tone's tint, bold for SOLID, STRONG, DARK and EMPHASIS. Example:
        // Tone.DARK gives tint -0.5 and bold bits 1.
        CellStyle style = style(1, 22, tone.tint, tone.bold ? FontStyle.BOLD.bits : 0, ColorIndex.AUTOMATIC);
        style.setFontScheme(scope.fontScheme);
        return style;
    }

    /**
     * A style whose fill runs in the orientation: a diagonal orientation keeps the pattern, the
     * others take a solid fill.
     */
    public CellStyle newStyle(Scope scope, Orientation orientation, Pattern pattern, Tone tone) {
        // Example: Orientation.HORIZONTAL with Pattern.HATCHED gives pattern 1, while DIAGONAL
        // with it gives 11.
        CellStyle style = style(orientation == Orientation.DIAGONAL ? pattern.code : 1, 22, tone.tint,
                tone.bold ? FontStyle.BOLD.bits : 0, ColorIndex.AUTOMATIC);
        style.setFontScheme(scope.fontScheme);
        return style;
    }

    public CellStyle newStyleFor(Scope scope) {
        // A null scope gives a bare style with no font scheme set; the other two overloads use
        // INACTIVE instead.
        return scope != null ? newStyle(scope) : new CellStyle(context);
    }

    public CellStyle newStyleFor(Scope scope, Tone tone) {
        return newStyle(scope != null ? scope : Scope.INACTIVE, tone);
    }

    public CellStyle newStyleFor(Scope scope, Orientation orientation, Pattern pattern, Tone tone) {
        return newStyle(scope != null ? scope : Scope.INACTIVE, orientation, pattern, tone);
    }

    // ─── styles by color slot, tone, mode and font reference ───

    public CellStyle createStyle(Slot slot, Tone tone, Mode mode, Ref ref) {
        CellStyle style = new CellStyle(context);
        // Any mode but PLAIN fills solid with the slot color at the tone's tint.
        if (mode != Mode.PLAIN) {
            style.setApplyFill(true);
            style.setFill(1, new ColorIndex(slot.colorIndex), tone.tint);
        }
        // Ref.EMPTY, -1, skips the font; DEFAULT, BOLD and ALT give 0, 1 and 2, and a bold tone
        // adds bit 1. Example: Ref.ALT with Tone.STRONG gives 3.
        if (ref.fontStyle >= 0) {
            style.setApplyFont(true);
            style.setFont(ref.fontStyle | (tone.bold ? FontStyle.BOLD.bits : 0), new ColorIndex(ColorIndex.AUTOMATIC));
        } else {
            // Without a font, the style is marked empty only when the mode also leaves it
            // unfilled.
            style.setEmpty(mode == Mode.PLAIN);
        }
        if (mode == Mode.BORDERED || mode == Mode.GRID)
            applyEdges(style, 1, BorderEdge.OUTLINE);
        if (mode == Mode.GRID) {
            // GRID adds thin inner lines by code alone; their colors and the per-side flags are
            // not touched.
            style.getBorder().vertical = 1;
            style.getBorder().horizontal = 1;
        }
        return style;
    }

    public CellStyle makeStyle(Slot slot, Tone tone, Mode mode, Ref ref) {
        return createStyle(slot, tone, mode, ref);
    }

    public CellStyle makeDefaultStyle(Slot slot, Ref ref) {
        // With Mode.PLAIN no fill is set, so the slot never reaches the style; ref alone decides
        // between a font and an empty mark.
        return createStyle(slot != null ? slot : Slot.FIRST, Tone.PLAIN, Mode.PLAIN, ref);
    }

    public CellStyle slotStyle(Slot slot) {
        // Tone.SOLID is tint 0 and bold, so this is a bold automatic font over a solid slot fill;
        // Ref.DEFAULT adds no other bit.
        return createStyle(slot, Tone.SOLID, Mode.SHADED, Ref.DEFAULT);
    }

    public CellStyle slotStyle(Slot slot, Ref ref) {
        return createStyle(slot, Tone.SOLID, Mode.SHADED, ref);
    }

    // ─── styles of a range type with colors and fills ───

    private CellStyle rangeStyle(RangeType type, int colorIndex, double tint, FillType fill, boolean bold) {
        // The FillType code becomes the pattern, so NONE gives no fill. The range type adds one
        // line: a thin black bottom for a header, a thin palette 22 top for a row or left for a
        // column, none for a cell.
        CellStyle style = style(fill.code == 0 ? 0 : fill.code, colorIndex, tint, bold ? FontStyle.BOLD.bits : 0,
                ColorIndex.AUTOMATIC);
        if (type == RangeType.HEADER)
            setBottomBorder(style, BorderWeight.THIN, BorderColor.DARK);
        else if (type == RangeType.ROW)
            setTopBorder(style, BorderWeight.THIN, BorderColor.LIGHT);
        else if (type == RangeType.COLUMN)
            setLeftBorder(style, BorderWeight.THIN, BorderColor.LIGHT);
        return style;
    }

    public CellStyle buildStyle(RangeType type) {
        // No fill and no bold; only the range type's line is set.
        return rangeStyle(type, -1, 0, FillType.NONE, false);
    }

    public CellStyle buildStyle(RangeType type, FillType fill) {
        // Palette 22 at tint 0.6; buildPrimaryStyle uses 0.4 with bold and buildSecondaryStyle
        // 0.8.
        return rangeStyle(type, 22, 0.6, fill, false);
    }

    public CellStyle buildStyle(RangeType type, ColorSet color, ColorTone tone, FillType fill) {
        return rangeStyle(type, color.colorIndex(), tone.tint(), fill, false);
    }

    public CellStyle buildPrimaryStyle(RangeType type, FillType fill) {
        return rangeStyle(type, 22, 0.4, fill, true);
    }

    public CellStyle buildPrimaryStyle(RangeType type, ColorSet color, ColorTone tone, FillType fill) {
        return rangeStyle(type, color.colorIndex(), tone.tint(), fill, true);
    }

    public CellStyle buildSecondaryStyle(RangeType type, FillType fill) {
        return rangeStyle(type, 22, 0.8, fill, false);
    }

    public CellStyle buildSecondaryStyle(RangeType type, ColorSet color, ColorTone tone, FillType fill) {
        // The tone's tint is halved: ColorTone.SHADE -0.25 becomes -0.125 and TINT 0.6 becomes
        // 0.3.
        return rangeStyle(type, color.colorIndex(), tone.tint() / 2, fill, false);
    }
}
