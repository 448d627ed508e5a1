/*
 * Keeps a sheet's conditional-format rules in insertion order and creates each rule with a
 * back-reference to this set.
 */
package com.selnotia.l.condition;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.SheetImpl;

import java.util.ArrayList;
import java.util.List;

public class RuleSet {
    List<CfRule> rules;
    public SheetImpl sheet;

    public RuleSet(SheetImpl sheet) {
        rules = new ArrayList<CfRule>();
        this.sheet = sheet;
    }

    /**
     * Appends without checking priority or duplicates, so index order is call order, not priority
     * order.
     */
    public CfRule addRule(int priority, CellRange2 range, RuleKind kind, SortType type) {
        CfRule rule = new CfRule(this);
        rule.priority = priority;
        rule.range = range;
        rule.kind = kind;
        rule.type = type;

        rules.add(rule);
        return rule;
    }

    /**
     * The index is the insertion position; ArrayList throws IndexOutOfBoundsException outside 0 to
     * ruleCount() - 1.
     */
    public CfRule getRule(int index) {
        return rules.get(index);
    }

    public int ruleCount() {
        return rules.size();
    }
}
