/*
 * Maps source kinds to integer codes. fromCode searches values() in a linear pass and falls back
 * to worksheet, so code 1 or any other unknown value gives worksheet.
 */
package com.selnotia.l.querytable;

/**
 * 0WORKSHEET | 2XML | 3External DATA
 */
public enum SourceType {
    worksheet(0),
    xml(2),
    queryTable(3);

    public int code;

    SourceType(int code) {
        this.code = code;
    }

    public static SourceType fromCode(int code) {
        for (SourceType type : SourceType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return worksheet;
    }
}
