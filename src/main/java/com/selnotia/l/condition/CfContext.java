/*
 * Holds conditional-format state for one sheet: the sheet, a new RuleSet bound to it, a target
 * range and a changed flag that starts false.
 */
package com.selnotia.l.condition;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.SheetImpl;

public class CfContext {
    private SheetImpl sheet;
    public RuleSet ruleSet;
    public CellRange2 range;
    public boolean changed;

    public CfContext(SheetImpl sheet) {
        this.sheet = sheet;
        ruleSet = new RuleSet(sheet);
        changed = false;
    }
}
