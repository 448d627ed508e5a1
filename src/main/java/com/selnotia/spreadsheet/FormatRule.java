/*
 * Keeps the font, border and pattern that a conditional format rule applies, with the bitmask
 * parts recording which items the rule sets. The has methods test bits of that mask, the getters
 * read the held values whatever the mask says, and toRecord and fromRecord move every field and
 * the mask to and from a RuleRecord. Copying, equality and emptiness all work off the same fields,
 * so a field added here has to be handled in each of them.
 */
package com.selnotia.spreadsheet;

import com.selnotia.font.Font;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SheetException;

/**
 * The format that a conditional format rule of a sheet applies to a cell: a font (style,
 * underline, strikeout, color), a border (the four sides) and a pattern (style, foreground,
 * background). Each item counts only where the rule sets it.
 */
public class FormatRule extends AbstractValue
{
    /**
     * Bits of parts, one for each item a rule can set; the group masks below OR them together, so
     * FONT is 15, BORDER 240 and PATTERN 1792.
     */
    static final int FONT_STYLE = 1;
    static final int UNDERLINE = 2;
    static final int STRIKEOUT = 4;
    static final int FONT_COLOR = 8;
    static final int LEFT_BORDER = 16;
    static final int RIGHT_BORDER = 32;
    static final int TOP_BORDER = 64;
    static final int BOTTOM_BORDER = 128;
    static final int PATTERN_STYLE = 256;
    static final int PATTERN_FOREGROUND = 512;
    static final int PATTERN_BACKGROUND = 1024;

    private static final int FONT = FONT_STYLE | UNDERLINE | STRIKEOUT | FONT_COLOR;
    private static final int BORDER = LEFT_BORDER | RIGHT_BORDER | TOP_BORDER | BOTTOM_BORDER;
    private static final int PATTERN = PATTERN_STYLE | PATTERN_FOREGROUND | PATTERN_BACKGROUND;

    private final SheetDrawing sheet;
    private final Font font = new Font();
    private final CellFormat.Border border = new CellFormat.Border();
    private int patternStyle;
    private int patternForeground;
    private int patternBackground;
    /**
     * Bitmask of the items the rule sets; 0 means the rule sets nothing, which isEmpty reports.
     */
    private int parts;

    public FormatRule(SheetDrawing sheet)
    {
        this.sheet = sheet;
    }

    public SheetDrawing getSheet()
    {
        return sheet;
    }

    public Sheet2 getBook()
    {
        return sheet.getBook();
    }

    /**
     * True when any bit of part is set, so a group mask passes if just one of its items is set:
     * with parts 24 (font color and left border), hasFont and hasBorder are true and hasPattern is
     * false.
     */
    private boolean has(int part)
    {
        return (parts & part) != 0;
    }

    public boolean hasFont()
    {
        return has(FONT);
    }

    public boolean hasFontStyle()
    {
        return has(FONT_STYLE);
    }

    public boolean hasUnderline()
    {
        return has(UNDERLINE);
    }

    public boolean hasStrikeout()
    {
        return has(STRIKEOUT);
    }

    public boolean hasFontColor()
    {
        return has(FONT_COLOR);
    }

    public boolean hasBorder()
    {
        return has(BORDER);
    }

    public boolean hasLeftBorder()
    {
        return has(LEFT_BORDER);
    }

    public boolean hasRightBorder()
    {
        return has(RIGHT_BORDER);
    }

    public boolean hasTopBorder()
    {
        return has(TOP_BORDER);
    }

    public boolean hasBottomBorder()
    {
        return has(BOTTOM_BORDER);
    }

    public boolean hasPattern()
    {
        return has(PATTERN);
    }

    public boolean hasPatternStyle()
    {
        return has(PATTERN_STYLE);
    }

    public boolean hasPatternForeground()
    {
        return has(PATTERN_FOREGROUND);
    }

    public boolean hasPatternBackground()
    {
        return has(PATTERN_BACKGROUND);
    }

    public int getFontWeight()
    {
        return font.weight;
    }

    public boolean getFontItalic()
    {
        return font.italic;
    }

    public int getUnderline()
    {
        return font.underline;
    }

    /**
     * 1 for a struck out font, 0 otherwise.
     */
    public int getStrikeout()
    {
        // The font keeps strikeout as a boolean; this maps it to the integer form the other
        // getters use.
        return font.strikeout ? 1 : 0;
    }

    public int getFontColor()
    {
        return font.getColor();
    }

    public CellFormat.Border getBorder()
    {
        return border;
    }

    public int getPatternStyle()
    {
        return patternStyle;
    }

    public int getPatternForeground()
    {
        return patternForeground;
    }

    public int getPatternBackground()
    {
        return patternBackground;
    }

    /**
     * The record of the rule, with the parts that it sets.
     */
    public RuleRecord toRecord()
    {
        RuleRecord record = new RuleRecord();
        // The font copy passes no CopyInfo, unlike copy, which hands one on; every field is taken
        // whether or not its bit is set in parts.
        record.font.copy(font, null);
        record.border.copyFrom(border);
        record.patternStyle = patternStyle;
        record.patternForeground = patternForeground;
        record.patternBackground = patternBackground;
        record.parts = parts;
        return record;
    }

    /**
     * Takes the parts that the record sets.
     */
    public void fromRecord(RuleRecord record) throws SheetException
    {
        // Overwrites every field and the mask, so items the record does not set still replace the
        // values held here.
        font.copy(record.font, null);
        border.copyFrom(record.border);
        patternStyle = record.patternStyle;
        patternForeground = record.patternForeground;
        patternBackground = record.patternBackground;
        parts = record.parts;
    }

    /**
     * True when the rule sets no part of the format.
     */
    @Override
    public boolean isEmpty()
    {
        return parts == 0;
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new FormatRule(sheet);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo)
    {
        // The cast requires source to be a FormatRule; the sheet is not copied, because
        // newInstance already gives the copy this rule's sheet.
        FormatRule other = (FormatRule) source;
        font.copy(other.font, copyInfo);
        border.copyFrom(other.border);
        patternStyle = other.patternStyle;
        patternForeground = other.patternForeground;
        patternBackground = other.patternBackground;
        parts = other.parts;
    }

    @Override
    public boolean equals(Const other)
    {
        // Compares the mask and every held value, including items whose bits are clear, so two
        // rules that set the same items can still differ through leftover values of unset items.
        if (!(other instanceof FormatRule))
            return false;
        FormatRule rule = (FormatRule) other;
        CellFormat.Border b = rule.border;
        return parts == rule.parts && font.weight == rule.font.weight && font.italic == rule.font.italic
                && font.underline == rule.font.underline && font.strikeout == rule.font.strikeout
                && font.getColor() == rule.font.getColor() && border.leftStyle == b.leftStyle
                && border.rightStyle == b.rightStyle && border.topStyle == b.topStyle
                && border.bottomStyle == b.bottomStyle && equals(border.leftColor, b.leftColor)
                && equals(border.rightColor, b.rightColor) && equals(border.topColor, b.topColor)
                && equals(border.bottomColor, b.bottomColor) && patternStyle == rule.patternStyle
                && patternForeground == rule.patternForeground && patternBackground == rule.patternBackground;
    }

    /**
     * 0 for an equal rule, 1 otherwise.
     */
    @Override
    public int compare(Const other)
    {
        // Gives no ordering, only equal or not, so it cannot be used to sort rules.
        return equals(other) ? 0 : 1;
    }

    @Override
    public String toString()
    {
        // Shows only the mask, in hex: parts 24 prints as FormatRule[parts=18].
        return "FormatRule[parts=" + Integer.toHexString(parts) + "]";
    }
}
