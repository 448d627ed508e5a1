/*
 * Parses A1-style or R1C1-style range text from a CharBuffer into two corner slots, each holding a
 * row, a column and a flag byte, then hands the corners to set. parseRange and
 * parseRangeWithBounds each try a first part, an optional ':', '.' or '..' separator and a second
 * part, optionally swap the corners into ascending order, and accept either two compatible parts
 * or a lone part. parseRangeWithBounds also accepts a lone whole row or column. The range and part
 * parsers restore buf.position whenever they return false, so the caller can try another token at
 * the same place. parseAndLink and parseRangeWithLimits copy a successful result into a target
 * range.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharTable;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.UnicodeBlocks;

/**
 * Parser for A1 / R1C1 cell-reference text. Parsed coordinates are stored in
 * {@code this} through the base {@link CellRange2}.
 * Flag bits per slot: 1 = column absolute or missing, 2 = row absolute or
 * missing, 4 = row missing, 8 = column missing.
 */
public class RangeParser extends CellRange2 {
    /**
     * Set only when a second part was parsed, or in parseRangeWithBounds when a lone whole row or
     * column is accepted; a lone cell is returned with it still false. Each range parse clears it
     * first.
     */
    boolean matched;

    /**
     * On failure target is left unchanged; on success it takes this object's range through
     * setRange.
     */
    public boolean parseAndLink(CharBuffer buf, CellRange2 target, boolean sort) {
        if (parseRange(buf, sort)) {
            target.setRange(this);
            return true;
        }

        return false;
    }

    /**
     * ref : referencePart ( ':' | '.' | '..' ) referencePart, or a single referencePart
     */
    public boolean parseRange(CharBuffer buf, boolean sort) {
        boolean withDot = false;
        matched = false;
        // Start position, restored on every failure path.
        int current = buf.position;

        if (parseReferencePart(buf, 0)) {
            // End of the first part; a lone cell rewinds here, so a separator consumed before a
            // bad second part is given back.
            int last = buf.position;

            if (!buf.atEnd()) {
                short ch = (short) buf.chars[buf.position];

                if (ch == 58 || ch == 46) {
                    // colon or dot
                    buf.position++;

                    if (!buf.atEnd()) {
                        if (ch == 46) {
                            // Two dots make one '..' separator; a single dot is remembered because
                            // it is allowed only between two full cells.
                            if (buf.chars[buf.position] == 46) { // "."
                                buf.position++;
                            } else {
                                withDot = true;
                            }
                        }

                        if (parseReferencePart(buf, 1)) {
                            if (sort) {
                                // A swapped coordinate must take its absolute bit along: flip
                                // holds that bit where the slots differ, and xoring both slots
                                // with it exchanges them. For "A$5:A1" rows 4 and 0 swap, and bit
                                // 2 moves from slot 0 to slot 1.
                                if (rows[0] > rows[1]) {
                                    int temp = rows[0];
                                    rows[0] = rows[1];
                                    rows[1] = temp;
                                    int flip = (flags[0] ^ flags[1]) & 2;
                                    flags[0] ^= flip;
                                    flags[1] ^= flip;
                                }

                                if (columns[0] > columns[1]) {
                                    int temp = columns[0];
                                    columns[0] = columns[1];
                                    columns[1] = temp;
                                    int flip = (flags[0] ^ flags[1]) & 1;
                                    flags[0] ^= flip;
                                    flags[1] ^= flip;
                                }
                            }

                            matched = true;
                        }
                    }
                }
            }

            // Without a second part only a full cell is accepted, so a lone "A" or "5" fails. With
            // one, both parts must lack the same coordinates, so "A:B" and "1:3" pass but "A:3"
            // fails, and a single dot passes only between full cells, as in "A1.B2".
            if (!matched) {
                if ((flags[0] & 12) == 0) {
                    // both row and column present: a single cell
                    flags[1] = flags[0];
                    rows[1] = rows[0];
                    columns[1] = columns[0];
                    buf.position = last;
                    set(rows[0], columns[0], rows[1], columns[1]);
                    return true;
                }
            } else if ((flags[0] & 12) == (flags[1] & 12) && (!withDot || (flags[0] & 12) == 0)) {
                set(rows[0], columns[0], rows[1], columns[1]);
                return true;
            }
        }

        buf.position = current;
        return false;
    }

    /**
     * This and the three checks below test bit 1 (column) or bit 2 (row) of one slot, returning
     * true only when that coordinate was present and written without a dollar.
     */
    public boolean isFirstColumnBounded() {
        return (flags[0] & 1) == 0;
    }

    public boolean isLastColumnBounded() {
        return (flags[1] & 1) == 0;
    }

    public boolean isParsed() {
        return matched;
    }

    public boolean isFirstRowBounded() {
        return (flags[0] & 2) == 0;
    }

    public boolean isLastRowBounded() {
        return (flags[1] & 2) == 0;
    }

    /**
     * Slot 0 is the first corner, slot 1 the second; a part parser fills only its own slot.
     */
    byte[] flags = new byte[2];
    int[] rows = new int[2];
    int[] columns = new int[2];

    /**
     * Copying through the Mutable interface is not supported for this parser.
     */
    @Override
    public Mutable newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const src, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    // columnLetters referencePartRow
    boolean parseReferencePart(CharBuffer buf, int slot) {
        CharTable charTable = buf.table;
        int current = buf.position;
        int bits = 0;
        // A leading dollar marks the column absolute when letters follow; with no letters it is
        // kept for the row instead, so "$5" gets flags 9 | 2.
        boolean dollar = buf.accept((short) 36);
        int col = parseColumnLetters(buf);

        if (col >= 0) {
            if (dollar) {
                bits |= 1;
            }

            dollar = buf.accept((short) 36);
        } else {
            bits |= 9;
        }

        int row = parseRowNumber(buf);

        if (row >= 0) {
            if (dollar) {
                bits |= 2;
            }
        } else {
            // A dollar with no row after it voids the column too, so "A$" fails as a whole.
            if (dollar) {
                col = -1;
            }

            bits |= 6;
        }

        if (row >= 0 || col >= 0) {
            short next = (short) buf.peek();

            // refpart may be followed by a range separator (single dot), a
            // part of a neighbour token or other bad characters
            if (next == 46 && slot == 0) { // dot
                // After the first part, a dot is accepted only when nextIs reports a second dot;
                // otherwise the part fails and the position is restored.
                if (!buf.nextIs((short) 46)) {
                    buf.position = current;
                    return false;
                }

                // Steps past the pair of dots.
                buf.advance();
                buf.advance();
            }

            // A following letter or digit, '_', '\', '?', '!' or ideographic character rejects the
            // part, so text such as "A1B" or "AB1_x" is not taken as a reference.
            if (!charTable.isAlphanumeric(next) && next != 95 && next != 92 && next != 63 && next != 33 && !charTable.isIdeographic(next)) {
                flags[slot] = (byte) bits;
                // A missing coordinate becomes the first row or column in slot 0 and the last in
                // slot 1, so a column-only "B" in slot 1 gets row 1048575 and a row-only "7" gets
                // column 16383.
                rows[slot] = row < 0 ? (slot == 0 ? 0 : 1048575) : row;
                columns[slot] = col < 0 ? (slot == 0 ? 0 : 16383) : col;
                return true;
            }
        }

        buf.position = current;
        return false;
    }

    // uppercase column letters, zero-based result or -1
    static int parseColumnLetters(CharBuffer buf) {
        int idx = buf.position;
        long col = 0L;

        while (idx < buf.length) {
            short ch = buf.codes[idx];

            if (ch <= 90 && ch >= 65) { // could be letter
                // Letters count as a base-26 number with A=1 through Z=26, so "AA" is 27 and "XFD"
                // is 24*676 + 6*26 + 4 = 16384, the largest accepted.
                col = (col * 26L) + (ch - 65) + 1L;
                idx++;
            } else {
                break;
            }
        }

        // No letters, or a value past 16384 such as "XFE", leaves position unchanged and returns
        // -1; otherwise position moves past the letters and the result is zero-based, so "A" gives
        // 0.
        if (col <= 0L || col > 16384L) {
            col = 0L;
        } else {
            buf.position = idx;
        }

        return (int) col - 1;
    }

    // row number, zero-based result or -1
    static int parseRowNumber(CharBuffer buf) {
        // The number is checked against 1 and 1048576 and returned less one, so row "1" is 0.
        if (buf.parseNumber(1, 1048576)) {
            return buf.intValue - 1;
        }

        return -1;
    }

    /**
     * Same as parseAndLink, but for R1C1 text read against maxRow and maxCol.
     */
    public boolean parseRangeWithLimits(CharBuffer buf, CellRange2 target, boolean sort, int maxRow, int maxCol) {
        if (parseRangeWithBounds(buf, sort, maxRow, maxCol)) {
            target.setRange(this);
            return true;
        }

        return false;
    }

    /**
     * ref : singleReference ( ':' | '.' | '..' ) singleReference, or a single singleReference
     */
    public boolean parseRangeWithBounds(CharBuffer buf, boolean sort, int maxRow, int maxCol) {
        boolean withDot = false;
        matched = false;
        int current = buf.position;

        if (parseSingleReference(buf, 0, maxRow, maxCol)) {
            int last = buf.position;

            if (!buf.atEnd()) {
                short ch = (short) buf.chars[buf.position];

                if (ch == 58 || ch == 46) {
                    // colon or dot
                    buf.position++;

                    if (!buf.atEnd()) {
                        if (ch == 46) {
                            if (buf.chars[buf.position] == 46) { // "."
                                buf.position++;
                            } else {
                                withDot = true;
                            }
                        }

                        if (parseSingleReference(buf, 1, maxRow, maxCol)) {
                            if (sort) {
                                if (rows[0] > rows[1]) {
                                    int temp = rows[0];
                                    rows[0] = rows[1];
                                    rows[1] = temp;
                                    int flip = (flags[0] ^ flags[1]) & 2;
                                    flags[0] ^= flip;
                                    flags[1] ^= flip;
                                }

                                if (columns[0] > columns[1]) {
                                    int temp = columns[0];
                                    columns[0] = columns[1];
                                    columns[1] = temp;
                                    int flip = (flags[0] ^ flags[1]) & 1;
                                    flags[0] ^= flip;
                                    flags[1] ^= flip;
                                }
                            }

                            matched = true;
                        }
                    }
                }
            }

            // Same acceptance as parseRange, plus the lone row or column case below, which also
            // sets matched.
            if (!matched) {
                if ((flags[0] & 12) == 0) {
                    // both row and column present: a single cell
                    flags[1] = flags[0];
                    rows[1] = rows[0];
                    columns[1] = columns[0];
                    buf.position = last;
                    set(rows[0], columns[0], rows[1], columns[1]);
                    return true;
                } else {
                    flags[1] = flags[0];
                    // A lone part with its row missing (bits 2 and 4) spans rows 0 to 1048575, so
                    // "C3" covers all of the third column; one with its column missing spans
                    // columns 0 to 16383.
                    if (rows[0] == 0 && (flags[0] & 6) == 6) {
                        // column only: spans every row
                        rows[1] = 1048575;
                        columns[1] = columns[0];
                        matched = true;
                        set(rows[0], columns[0], rows[1], columns[1]);
                        return true;
                    } else if (columns[0] == 0 && (flags[0] & 9) == 9) {
                        // row only: spans every column
                        rows[1] = rows[0];
                        columns[1] = 16383;
                        matched = true;
                        set(rows[0], columns[0], rows[1], columns[1]);
                        return true;
                    }
                }
            } else if ((flags[0] & 12) == (flags[1] & 12) && (!withDot || (flags[0] & 12) == 0)) {
                set(rows[0], columns[0], rows[1], columns[1]);
                return true;
            }
        }

        buf.position = current;
        return false;
    }

    // R1C1 part: R, Rn or R[n] followed by C, Cn or C[n]; bracketed numbers are
    // offsets from maxRow / maxCol
    public boolean parseSingleReference(CharBuffer buf, int slot, int maxRow, int maxCol) {
        // buf.table must be a UnicodeBlocks, since it is cast here.
        UnicodeBlocks charTable = (UnicodeBlocks) buf.table;
        int current = buf.position;
        int bits = 0;
        boolean rowNoOpenBracket = true;
        boolean hasNumber = false;
        int row = -1;

        // 'R' alone or with empty brackets means row maxRow; "R5" gives zero-based row 4; "R[n]"
        // gives maxRow + n, so maxRow 9 and "R[2]" give 1 + 10 = 11.
        if (buf.accept((short) 82)) {
            rowNoOpenBracket = !buf.accept((short) 91);

            if (hasNumber = buf.parseSignedNumber(-1048576, 1048576)) {
                row = buf.intValue - 1;
            }

            boolean rowNoCloseBracket = !buf.accept((short) 93);

            if (rowNoOpenBracket && rowNoCloseBracket) {
                if (row == -1) {
                    row = maxRow;
                }
            } else if (!rowNoOpenBracket && !rowNoCloseBracket) {
                row += maxRow + 1;
            }
        } else {
            row = -1;
        }

        // Only a plain number sets the absolute bit; "R" and bracketed offsets stay relative. A
        // result below 0, such as "R[-20]" with maxRow 5, counts as no row.
        if (row >= 0) {
            if (rowNoOpenBracket && hasNumber) {
                bits |= 2;
            }
        } else {
            bits |= 6;
        }

        boolean colNoOpenBracket = true;
        int col = -1;

        // Columns follow the same rules with 'C', maxCol and the range ±16384, so "RC" is the
        // fully relative cell at maxRow, maxCol.
        if (buf.accept((short) 67)) {
            colNoOpenBracket = !buf.accept((short) 91);

            if (hasNumber = buf.parseSignedNumber(-16384, 16384)) {
                col = buf.intValue - 1;
            }

            boolean colNoCloseBracket = !buf.accept((short) 93);

            if (colNoOpenBracket && colNoCloseBracket) {
                if (col == -1) {
                    col = maxCol;
                }
            } else if (!colNoOpenBracket && !colNoCloseBracket) {
                col += maxCol + 1;
            }
        } else {
            col = -1;
        }

        if (col >= 0) {
            if (colNoOpenBracket && hasNumber) {
                bits |= 1;
            }
        } else {
            bits |= 9;
        }

        // Same follow-character test and missing-coordinate defaults as parseReferencePart.
        if (row >= 0 || col >= 0) {
            short next = (short) buf.peek();

            // a following name character means this is not a reference
            if (!charTable.isAlphanumeric(next) && next != 95 && next != 92 && next != 63 && next != 33 && !charTable.isIdeographic(next)) {
                flags[slot] = (byte) bits;
                rows[slot] = row < 0 ? (slot == 0 ? 0 : 1048575) : row;
                columns[slot] = col < 0 ? (slot == 0 ? 0 : 16383) : col;

                return true;
            }
        }

        buf.position = current;
        return false;
    }
}
