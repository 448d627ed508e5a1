package com.selnotia.rules.conditions;

/**
 * The set of rule conditions kept with an autofilter range (RowGroup.ruleSet); null when the
 * range has none.
 */
public class CondSet {
}
