/*
 * Holds the settings of one differential format as plain fields. Each value has a boolean flag
 * that a reader sets to say whether the format carries that setting. Callers fill it one field at
 * a time, and no setter touches any other field, so a value and its flag must each be set; an
 * unflagged value still reads as the Java default (0, false or null). Group flags for alignment,
 * font, font style, fill and border sit beside the per-item flags and are set independently of
 * them. Only the border lines and the pattern code can be read back.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.format.Borders;
import com.selnotia.format.RGBColor;

/**
 * A differential format (dxf) of the style sheet, read for a sheet: the settings that a
 * conditional format or a table style changes, each with a flag that tells whether the format
 * has it.
 */
public class DifferentialFormat {
    private final SheetImpl sheet;
    /**
     * Created once with the object and never replaced, so changes made through getBorder stay in
     * this format; the per-edge flags below are kept apart from it and do not follow those
     * changes.
     */
    private final Borders border = new Borders();
    private boolean hasAlignment;
    private boolean hasVerticalAlignment;
    private int verticalAlignment;
    private boolean hasHorizontalAlignment;
    private int horizontalAlignment;
    private boolean hasWrapText;
    private boolean wrapText;
    private boolean hasRotation;
    /**
     * Kept as a short, as setRotation takes it, with no range check here.
     */
    private short rotation;
    private boolean hasIndent;
    private int indent;
    private boolean hasReadingOrder;
    private int readingOrder;
    private boolean hasNumberFormat;
    private com.selnotia.util.NumberFormatStyle numberFormat;
    private boolean hasFont;
    private boolean hasFontStyle;
    private boolean hasBold;
    private boolean bold;
    private boolean hasItalic;
    private boolean italic;
    private boolean hasUnderline;
    private short underline;
    private boolean hasStrikeout;
    private boolean strikeout;
    private boolean hasFontColor;
    private RGBColor fontColor;
    private boolean hasFill;
    private boolean hasPattern;
    /**
     * Pattern code as a byte; getPattern returns it whether or not hasPattern is set, and 0 when
     * it was never set.
     */
    private byte pattern;
    private boolean hasPatternForeground;
    private RGBColor patternForeground;
    private boolean hasPatternBackground;
    private RGBColor patternBackground;
    private boolean hasBorder;
    private boolean hasLeftBorder;
    private boolean hasRightBorder;
    private boolean hasTopBorder;
    private boolean hasBottomBorder;
    private boolean hasHorizontalBorder;
    private boolean hasVerticalBorder;

    /**
     * Keeps the sheet the format is read for; every flag starts false and every value at its
     * default until a setter runs.
     */
    public DifferentialFormat(SheetImpl sheet) {
        this.sheet = sheet;
    }

    /**
     * The border lines of the format.
     */
    public Borders getBorder() {
        // The same instance is returned on every call, so edits to it are edits to this format.
        return border;
    }

    public byte getPattern() {
        return pattern;
    }

    public void setHasAlignment(boolean value) {
        hasAlignment = value;
    }

    public void setHasVerticalAlignment(boolean value) {
        hasVerticalAlignment = value;
    }

    /**
     * Stored as given with no range check; the meaning of the number is left to the code that
     * reads the format.
     */
    public void setVerticalAlignment(int value) {
        verticalAlignment = value;
    }

    public void setHasHorizontalAlignment(boolean value) {
        hasHorizontalAlignment = value;
    }

    public void setHorizontalAlignment(int value) {
        horizontalAlignment = value;
    }

    public void setHasWrapText(boolean value) {
        hasWrapText = value;
    }

    public void setWrapText(boolean value) {
        wrapText = value;
    }

    public void setHasRotation(boolean value) {
        hasRotation = value;
    }

    public void setRotation(short value) {
        rotation = value;
    }

    public void setHasIndent(boolean value) {
        hasIndent = value;
    }

    public void setIndent(int value) {
        indent = value;
    }

    public void setHasReadingOrder(boolean value) {
        hasReadingOrder = value;
    }

    public void setReadingOrder(int value) {
        readingOrder = value;
    }

    public void setHasNumberFormat(boolean value) {
        hasNumberFormat = value;
    }

    /**
     * Stores the reference it is given, not a copy, and accepts null.
     */
    public void setNumberFormat(com.selnotia.util.NumberFormatStyle value) {
        numberFormat = value;
    }

    public void setHasFont(boolean value) {
        hasFont = value;
    }

    public void setHasFontStyle(boolean value) {
        hasFontStyle = value;
    }

    public void setHasBold(boolean value) {
        hasBold = value;
    }

    public void setBold(boolean value) {
        bold = value;
    }

    public void setHasItalic(boolean value) {
        hasItalic = value;
    }

    public void setItalic(boolean value) {
        italic = value;
    }

    public void setHasUnderline(boolean value) {
        hasUnderline = value;
    }

    public void setUnderline(short value) {
        underline = value;
    }

    public void setHasStrikeout(boolean value) {
        hasStrikeout = value;
    }

    public void setStrikeout(boolean value) {
        strikeout = value;
    }

    public void setHasFontColor(boolean value) {
        hasFontColor = value;
    }

    /**
     * Stores the given colour reference as is; null is accepted and hasFontColor is left
     * unchanged.
     */
    public void setFontColor(RGBColor value) {
        fontColor = value;
    }

    public void setHasFill(boolean value) {
        hasFill = value;
    }

    public void setHasPattern(boolean value) {
        hasPattern = value;
    }

    public void setPattern(byte value) {
        pattern = value;
    }

    public void setHasPatternForeground(boolean value) {
        hasPatternForeground = value;
    }

    public void setPatternForeground(RGBColor value) {
        patternForeground = value;
    }

    public void setHasPatternBackground(boolean value) {
        hasPatternBackground = value;
    }

    public void setPatternBackground(RGBColor value) {
        patternBackground = value;
    }

    /**
     * Sets only the group flag; the edge flags and the lines in the border object keep their
     * values.
     */
    public void setHasBorder(boolean value) {
        hasBorder = value;
    }

    public void setHasLeftBorder(boolean value) {
        hasLeftBorder = value;
    }

    public void setHasRightBorder(boolean value) {
        hasRightBorder = value;
    }

    public void setHasTopBorder(boolean value) {
        hasTopBorder = value;
    }

    public void setHasBottomBorder(boolean value) {
        hasBottomBorder = value;
    }

    public void setHasHorizontalBorder(boolean value) {
        hasHorizontalBorder = value;
    }

    public void setHasVerticalBorder(boolean value) {
        hasVerticalBorder = value;
    }
}
