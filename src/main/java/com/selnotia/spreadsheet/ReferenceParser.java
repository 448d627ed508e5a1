/*
 * Reads a reference from a CharBuffer and leaves the outcome in public fields: range, workbook,
 * startSheet and endSheet, and nameRef. parseReference and parseSheetReference reset these, then
 * try a sheet-qualified reference ending in '!', then a bare range, then a defined name; the first
 * uses RangeParser for ranges, the second the R and C form read by parseAreaBounds. A failed
 * qualified attempt resets the fields and rewinds the buffer, so the next alternative starts at
 * the same spot. range and buffer are reused across calls, so an instance handles one parse at a
 * time.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharTable;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.ss.Workbook;

public class ReferenceParser {

    public RangeParser rangeParser = new RangeParser();

    /**
     * Sheet part of a qualified reference, with quotes removed and doubled quotes collapsed.
     */
    public TextBuffer buffer = new TextBuffer();

    /**
     * Overwritten by every parseRange and parseAreaBounds call.
     */
    public CellRange2 range = new CellRange2();

    /**
     * Set only when the text names a workbook, in brackets or on its own.
     */
    public Workbook workbook;

    /**
     * After a span such as Mar:Jan, startSheet holds the lower sheet number; both are equal for
     * one sheet.
     */
    public SheetImpl startSheet;

    public SheetImpl endSheet;

    public DefinedName nameRef;

    /**
     * isValue is passed on as the create flag of parseDefinedName.
     */
    public boolean parseReference(CharBuffer cb, SheetImpl sheet, boolean isValue) {
        reset();
        return parseQuotedReference(cb, sheet.workbook, isValue) ||
            parseRange(cb) || parseDefinedName(cb, sheet.workbook, sheet, isValue);
    }

    /**
     * Leaves range and buffer untouched.
     */
    public void reset() {
        workbook = null;
        startSheet = endSheet = null;
        nameRef = null;
    }

    /**
     * Tries each sheet name in book order and accepts a match only when the text ends or ':'
     * follows; otherwise it rewinds and tries the next. Example: with sheets Q and Q2, text Q2
     * matches Q first, but '2' follows, so Q2 is tried and accepted.
     */
    public SheetImpl findSheet(CharBuffer cb, Workbook wb) {
        int cpos = cb.position;
        int nsheets = wb.getSheetCount();
        for (int i = 0; i < nsheets; ++i) {
            SheetImpl sheet = wb.getSheetAt(i);
            if (cb.matchString(sheet.getName())) {
                if (cb.atEnd() || cb.peek() == ':') return sheet;
                cb.position = cpos; // see if next sheet matches
            }
        }
        return null;
    }

    public Workbook parseSheetRange(CharBuffer cb, Workbook wb) {
        int cpos = cb.position;
        CharTable table = cb.table;
        SheetCollection sheets = wb.environment;
        // An optional bracketed prefix names another workbook, which then replaces wb for the
        // sheet lookup.
        if (cb.peek() == '[') {
            cb.advance();
            int cpos2 = cb.indexOf((short) ']');
            if (cpos2 < 0) return null;
            EngineContext context = wb.getEngineContext();
            CharBuffer s = context.obtainFrom(cb.chars, cb.position, cpos2);
            wb = sheets.findSheet(s);
            context.releaseBuffer(s);
            if (wb == null) return null;
            this.workbook = wb;
            // Resumes just past ']'.
            cb.position = cpos2 + 1;
        }
        SheetImpl s1 = findSheet(cb, wb);
        if (s1 == null) {
            // The whole text is tried as a workbook reference only when no sheet matched and no
            // bracketed prefix was read.
            if (cb.position == cpos) {
                Workbook refwb = sheets.findSheet(cb);
                if (refwb != null) {
                    this.workbook = refwb;
                    return refwb;
                }
            }
            return null;
        }
        SheetImpl s2 = s1;
        // findSheet stops before ':', so advance steps over it to the second name.
        if (!cb.atEnd()) {
            cb.advance();
            if ((s2 = findSheet(cb, wb)) == null) {
                return null;
            }
        }
        startSheet = s1;
        // Orders the span by sheet number: Mar:Jan gives startSheet Jan and endSheet Mar when Jan
        // has the lower number.
        if (s1.getSheetNumber() > (endSheet = s2).getSheetNumber()) {
            startSheet = endSheet;
            endSheet = s1;
        }
        return wb;
    }

    public boolean parseRange(CharBuffer cb) {
        return rangeParser.parseAndLink(cb, range, true);
    }

    /**
     * Collects the text before '!' into buffer, resolves it with parseSheetRange, then reads a
     * range or a sheet-scoped defined name after it. Example: 'It''s'!B2 puts It's in buffer,
     * since a doubled quote stands for one quote and a closing quote must be followed by '!'.
     */
    boolean parseQuotedReference(CharBuffer cb, Workbook wb, boolean isValue) {
        boolean result = false;
        CharTable t = cb.table;
        SheetCollection sheets = wb.environment;
        int cpos = cb.position;
        short ch;
        boolean quoted = cb.consume((short) '\'');
        buffer.clear();
        for (;;) {
            ch = (short) cb.next();
            if (quoted && ch == '\'') {
                ch = (short) cb.next();
                if (ch == '\'') {
                    buffer.append('\'');
                    continue;
                }
                if (ch != '!') break;
                quoted = false;
            }
            if (quoted || ch != '!') {
                // Unquoted text ends at the first character isNonPunct accepts, which fails the
                // attempt.
                if (quoted || !t.isNonPunct(ch)) {
                    // A zero code ends the text before any '!', which fails.
                    if ((ch != 0)) {
                        buffer.append(cb.charAt(-1));
                    } else break;
                } else break;
            } else {
                EngineContext context = wb.getEngineContext();
                // The buffer borrowed from the engine context is returned right after the sheet
                // lookup.
                CharBuffer s = context.obtainFromBuffer(buffer);
                Workbook swb = parseSheetRange(s, wb);
                context.releaseBuffer(s);
                if (swb != null) {
                    result = parseRange(cb) ||
                        (startSheet == endSheet && parseDefinedName(cb, swb, startSheet, isValue));
                }
                break;
            }
        }
        // Rewinding lets the caller try the next form from the original position.
        if (!result) {
            reset();
            cb.position = cpos;
        }
        return result;
    }

    /**
     * Scans a name from the current position without moving it and advances by the name's length
     * only when a definition is found. When none exists and create is set, one is made through
     * setRangeValue and looked up again; an XlsException from that is swallowed and leaves nameRef
     * null.
     */
    public boolean parseDefinedName(CharBuffer cb, Workbook wb, SheetImpl tab, boolean create) {
        boolean result = false;
        CharTable t = cb.table;
        short ch;
        int nameLength = 0;
        ch = (short) cb.peek();
        // A name starts with '_', '\\' or a letter and goes on over letters, digits, ideographs
        // and _ . \\ ?; nameLength stops at 255 at most.
        if (ch == '_' || ch == '\\' || t.isAlphabetic(ch)) {
            do {
                ch = (short) cb.peekAt(++nameLength);
            } while ((t.isAlphanumeric(ch) || ch == '_' ||
                      ch == '.' || ch == '\\' || ch == '?' || t.isIdeographic(ch)) && nameLength < 255);
        }
        if (nameLength != 0) {
            EngineContext context = wb.getEngineContext();
            String name = new String(cb.chars, cb.position, nameLength);
            this.nameRef = wb.findRef(name, tab);
            if (nameRef == null && create) {
                try {
                    wb.setRangeValue(null, null, 0, 0, name, null, context.configFor(536870912));
                    this.nameRef = wb.findRef(name, tab);
                }
                catch (XlsException ignore) {}
            }
            if (nameRef != null) {
                cb.skip(nameLength);
                result = true;
            }
        }
        return result;
    }

    /**
     * Same order as parseReference, but a bare range is read by parseAreaBounds.
     */
    public boolean parseSheetReference(CharBuffer cb, SheetImpl tab, boolean create) {
        reset();
        return parseQuotedSheetReference(cb, tab.workbook, create) ||
            parseAreaBounds(cb) || parseDefinedName(cb, tab.workbook, tab, create);
    }

    /**
     * Same scanning and rewinding as parseQuotedReference; the part after '!' is read by
     * parseAreaBounds.
     */
    boolean parseQuotedSheetReference(CharBuffer cb, Workbook wb, boolean create) {
        boolean result = false;
        CharTable t = cb.table;
        SheetCollection sheets = wb.environment;
        int cpos = cb.position;
        short ch;
        boolean quoted = cb.consume((short) '\'');
        buffer.clear();
        while (true) {
            ch = (short) cb.next();
            if (quoted && ch == '\'') {
                ch = (short) cb.next();
                if (ch == '\'') {
                    buffer.append('\'');
                    continue;
                } else if (ch == '!') {
                    quoted = false;
                } else {
                    break;
                }
            }
            if (quoted || ch != '!') {
                if (quoted || !t.isNonPunct(ch)) {
                    if (ch != 0) {
                        buffer.append(cb.charAt(-1));
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                EngineContext context = wb.getEngineContext();
                CharBuffer s = context.obtainFromBuffer(buffer);
                Workbook swb = parseSheetRange(s, wb);
                context.releaseBuffer(s);
                if (swb != null) {
                    result = parseAreaBounds(cb) ||
                        (startSheet == endSheet && parseDefinedName(cb, swb, startSheet, create));
                }
                break;
            }
        }
        if (!result) {
            reset();
            cb.position = cpos;
        }
        return result;
    }

    /**
     * Reads R then C, each followed by a number or a bracketed number, then an optional second
     * part. Numbers become zero-based, so R2C3:R4C5 gives top 1, left 2, bottom 3, right 4. On
     * failure the position is restored, though range may keep values already set.
     */
    public boolean parseAreaBounds(CharBuffer cb) {
        boolean result = true;
        int row1 = -1, col1 = -1;
        int mode1 = -1, mode2 = -1;
        // Bounds the text does not give stay -1; text already at its end returns true with all
        // four at -1.
        range.set(-1, -1, -1, -1);
        int cpos = cb.position;
        if (!cb.atEnd()) {
            if (cb.codes[cb.position] == 'R') {
                ++cb.position;
                short c = cb.codes[cb.position];
                if (c == '[') {
                    ++cb.position;
                    int index = readIndex(cb);
                    if (index >= 0) range.setTop(index);
                    else result = false;
                    // A missing ']' fails in the first part, while the second part passes over it.
                    if ((c = cb.codes[cb.position]) == ']') {
                        ++cb.position;
                    } else result = false;
                } else {
                    int index = readIndex(cb);
                    if (index >= 0) range.setTop(index);
                    else result = false;
                }
            } else {
                // The first part must have both R and C.
                result = false;
            }

            if (cb.codes[cb.position] == 'C') {
                ++cb.position;
                short c = cb.codes[cb.position];
                if (c == '[') {
                    ++cb.position;
                    int index = readIndex(cb);
                    if (index >= 0) range.setLeft(index);
                    else result = false;
                    if ((c = cb.codes[cb.position]) == ']') {
                        ++cb.position;
                    } else result = false;
                } else {
                    int index = readIndex(cb);
                    if (index >= 0) range.setLeft(index);
                    else result = false;
                }
            } else {
                result = false;
            }

            if (!cb.atEnd()) {
                // The colon is optional, and the second part may give R, C, both or neither.
                cb.consume((short) ':');

                if (cb.codes[cb.position] == 'R') {
                    ++cb.position;
                    if (cb.codes[cb.position] == '[') {
                        ++cb.position;
                        int index = readIndex(cb);
                        if (index >= 0) range.setBottom(index);
                        else result = false;
                        if (cb.codes[cb.position] == ']') {
                            ++cb.position;
                        }
                    } else {
                        int index = readIndex(cb);
                        if (index >= 0) range.setBottom(index);
                        else result = false;
                    }
                }

                if (cb.codes[cb.position] == 'C') {
                    ++cb.position;
                    if (cb.codes[cb.position] == '[') {
                        ++cb.position;
                        int index = readIndex(cb);
                        if (index >= 0) range.setRight(index);
                        else result = false;
                        if (cb.codes[cb.position] == ']') {
                            ++cb.position;
                        }
                    } else {
                        int index = readIndex(cb);
                        if (index >= 0) range.setRight(index);
                        else result = false;
                    }
                }
            }
        }
        if (!result) {
            cb.position = cpos;
            return false;
        }
        return true;
    }

    /**
     * Returns the number minus one, so 0 or a non-number gives -1, which callers treat as failure.
     */
    private static int readIndex(CharBuffer cb) {
        int index = -1;
        if (cb.isNumeric()) {
            index = cb.intValue - 1;
        }
        return index;
    }

}
