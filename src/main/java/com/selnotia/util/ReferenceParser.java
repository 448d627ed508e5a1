/*
 * Parses A1-style spreadsheet references, letters for the column then digits for the row with '$'
 * ignored anywhere, into zero-based positions. The parsers share a cursor, position, over the
 * input buffer; parseColumn and parseRow each continue from where the previous one stopped and
 * store into slot 0 or 1 of a RowColumnTarget. Because that cursor and buffer are fields, one
 * instance handles one parse at a time.
 */
package com.selnotia.util;

import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.CellPosition;

public class ReferenceParser {
    int position = 0;
    TextBuffer input;

    public ReferenceParser() {
        position = 0;
        input = new TextBuffer();
    }

    public final CellRange parseRange(String spec) throws RecordException {
        boolean goodA, goodB;
        position = 0;
        CellRange result = new CellRange();
        input = new TextBuffer(spec);
        goodA = parseColumn(result, 0);
        goodB = parseRow(result, 0);
        // A colon makes a range; a missing column part means whole rows and a missing row part
        // means whole columns, so "1:3" yields columns 0 to 32767 and "A:C" yields rows 0 to
        // 1073741823.
        if (position < input.length && input.chars[position] == ':') {
            if (!goodB & !goodA)
                throw new RecordException();
            ++position;
            if (goodA) {
                if (!parseColumn(result, 1))
                    throw new RecordException();
            } else
                result.setColumns(0, 32767);
            if (goodB) {
                if (!parseRow(result, 1))
                    throw new RecordException();
            } else
                result.setRows(0, 1073741823);
        } else {
            // Without a colon only a full cell such as "B2" is accepted, becoming a one-cell range
            // whose first and last row and column are equal.
            if (goodB && goodA) {
                result.setLastRow(result.getFirstRow());
                result.setLastColumn(result.getFirstColumn());
            } else
                throw new RecordException();
        }
        // Any unread trailing character, such as the "x" in "A1x", rejects the input.
        if (position < input.length)
            throw new RecordException();
        return result;
    }

    public final CellPosition parseCellRef(String spec) throws RecordException {
        CellPosition ref = new CellPosition();
        input = new TextBuffer(spec);
        position = 0;
        if (parseColumn(ref, 0) && parseRow(ref, 0) && position >= input.length)
            return ref;
        throw new RecordException();
    }

    public boolean parseInto(CellPosition ref, String spec) throws RecordException {
        if (ref == null)
            ref = new CellPosition();
        input.setString(spec);
        position = 0;
        if (parseColumn(ref, 0) && parseRow(ref, 0) && position >= input.length)
            return true;
        return false;
    }


    private boolean parseRow(RowColumnTarget cell, int k) {
        int start = position;
        int row = 0;
        for (;position < input.length; ++position) {
            char ch = input.chars[position];
            if (ch == '$') continue;
            if (ch <= '9' && ch >= '0')
                row = row*10 + (ch - '0');
            else
                break;
        }
        // Digits accumulate in base ten, so "12" stores row 11; with no digits the stored row is
        // -1 and false is returned.
        cell.setRow(k, row-1); // 1-based to 0-based
        return position > start;
    }


    private boolean parseColumn(RowColumnTarget cell, int k) {
        int start = position;
        int column = 0;
        for (;position < input.length; ++position) {
            char ch = input.chars[position];
            if (ch == '$') continue;
            // Letters count in base 26 with A as 1, case-insensitive: "AB" gives 1*26 + 2 = 28 and
            // stores column 27.
            if (ch >= 'A' && ch <= 'Z')
                column = column*26 + (ch - 'A') + 1;
            else if (ch >= 'a' && ch <= 'z')
                column = column*26 + (ch - 'a') + 1;
            else
                break;
        }
        cell.setColumn(k, column-1); // 1-based to 0-based
        return position > start;
    }


    /**
     * Non-hex characters are skipped rather than rejected, so "1F" and "1-F" both give 31; more
     * than eight hex digits wrap within int.
     */
    public static int parseHex(String spec) {
        int value = 0;
        TextBuffer sink = new TextBuffer(spec);
        for (int j = 0; j < sink.length(); ++j) {
            char ch = sink.charAt(j);
            if (ch <= '9' && ch >= '0')
                value = value*16 + (ch - '0');
            else if (ch <= 'F' && ch >= 'A')
                value = value*16 + (ch - 'A' + 10);
            else if (ch <= 'f' && ch >= 'a')
                value = value*16 + (ch - 'a' + 10);
        }
        return value;
    }
}
