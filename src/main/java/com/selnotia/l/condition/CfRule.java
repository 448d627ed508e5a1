/*
 * Represents one conditional-format rule owned by a RuleSet, whose format is built lazily from the
 * rule kind and a remembered fill color. setFormat pulls that color back out of a supplied format
 * by testing the same flags that getFormat sets, so a format built by getFormat gives its color
 * back when passed to setFormat.
 */
package com.selnotia.l.condition;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.FormatProperties;
import com.selnotia.style.RgbColor;

public class CfRule {
    public int priority;
    public RuleKind kind;
    public CellRange2 range;
    public SortType type;
    public FormatProperties format;

    private RgbColor fill;
    private RuleSet owner;

    /**
     * The owner must be the RuleSet that holds this rule, since getFormat reads the owner's sheet.
     */
    public CfRule(RuleSet ruleSet) {

        this.kind = RuleKind.value;
        fill = new RgbColor(0);
        owner = ruleSet;
    }

    public void setFormat(FormatProperties format) {
        this.format = format;
        // When both flags are set, the fill color check runs second and its color wins.
        if (format.isDiagonalSet()) {
            fill = format.getPatternColor();
        }
        if (format.isShrinkFlag()) {
            fill = format.getFillColor();
        }
    }

    public FormatProperties getFormat() {
        // Built once and then cached, so changing kind afterwards does not rebuild it.
        if (format == null) {
            format = new FormatProperties(owner.sheet);
            if (kind == RuleKind.fontColor) {
                format.setFontBold(true);
                format.setShrinkFlag(true);
                format.setFillColor(fill);
            } else {
                format.setBorderTopSet(true);
                format.setDiagonalSet(true);

                format.setPatternColor(fill);
            }
        }
        return format;
    }
}
