/*
 * Lists rule kinds, each carrying a fixed integer code from 0 to 3.
 */
package com.selnotia.l.condition;

public enum RuleKind {
    value(0),
    cellColor(1),
    fontColor(2),
    icon(3);
    public int code;

    RuleKind(int code) {
        this.code = code;
    }
}
