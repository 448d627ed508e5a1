/*
 * Matches the words of a pivot reference text against this table's fields and items and computes
 * the value they point to. bindOwnerRef reads the text one token at a time. It first tries the
 * base parser's formula syntax, and when that fails it falls back to plain names read word by
 * word. Each resolved reference adds a field to itemList and the chosen item to fieldList at the
 * same position. When flagged is set through setReadOnly, isDisabled recognises data field names
 * and stores the match in cachedItem. buildResult passes cachedItem and both lists to the table's
 * computeValue, and the overrides below resolve the base parser's sheet and name lookups against
 * pivot fields and their items.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class FormulaParser2 extends FormulaParser {
    /**
     * The pivot table whose fields, items and data fields every name lookup here resolves against.
     */
    private PivotTable2 sheet;
    private FormulaParser2 parent;
    /**
     * The data field matched by isDisabled while binding; bindOwnerRef and clear() both reset it
     * to null.
     */
    private PivotNodeBase cachedItem;
    /**
     * Set only through setReadOnly. While true, isDisabled looks up data field names and
     * parseFormulaToken accepts error constants.
     */
    private boolean flagged;
    /**
     * Collects the plain-name text that parseOperands reads; it is cleared before each token
     * attempt.
     */
    private TextBuffer buffer2;
    /**
     * itemList holds fields and fieldList holds the item chosen in each one; both lists get an
     * entry at every step, so they stay the same length.
     */
    private PivotNodeBase.PivotNodeList itemList;
    private FilterItem.FilterItemList fieldList;

    FormulaParser2(PivotTable2 table) {
        super(table.getBook(), false);
        this.sheet = table;
        this.buffer2 = new TextBuffer();
    }

    PivotTable2 getSheet() {
        return this.sheet;
    }

    FormulaParser2 getParent() {
        return this.parent;
    }

    void setParent(FormulaParser2 parent) {
        this.parent = parent;
    }

    private boolean isReadOnlyFlag() {
        return this.flagged;
    }

    /**
     * Returns true only when the whole text resolves. It returns false on an error reference, on a
     * name that matches more than one reference, or on text that is left over. Both lists are
     * created on first use and reset on every later call.
     */
    boolean bindOwnerRef(TextBuffer textBuffer) {
        System.out.println("parseItems Warning!!!");
        if (this.itemList == null) {
            this.itemList = new PivotNodeBase.PivotNodeList();
        }

        if (this.fieldList == null) {
            this.fieldList = new FilterItem.FilterItemList();
        }

        this.itemList.reset();
        this.fieldList.reset();
        this.cachedItem = null;
        // The char buffer is borrowed from the settings, and the finally block hands it back on
        // every exit path, including the early returns.
        CharBuffer charBuffer = this.getSettings().obtainFromBuffer(textBuffer);

        try {
            while (true) {
                this.buffer2.clear();
                this.resetState();
                boolean parsed = false;

                try {
                    // Exceptions from the token parser are swallowed, so a malformed token falls
                    // through to plain-name parsing instead of aborting the bind.
                    parsed = this.parseFormulaToken(charBuffer);
                } catch (Throwable ignored) {
                    ;
                }

                if (!parsed) {
                    this.buffer2.clear();

                    // buffer2 is not cleared between words, so a name containing spaces builds up
                    // one word at a time. The loop stops when no word is appended, or when the
                    // text names a data field and no data field is cached yet.
                    while (this.parseOperands(charBuffer) && this.buffer2.length() > 0 && (this.cachedItem != null || !this.isDisabled(this.buffer2))) {
                        int matches = this.countMatches(this.buffer2);
                        RefToken token;
                        // No match reads one more word and tries again; more than one match is
                        // ambiguous and fails the bind.
                        if (matches != 1) {
                            if (matches > 1) {
                                return false;
                            }
                            continue;
                        }

                        token = this.getRef(0);
                        ArRecord field = this.getSheet().getField(token.getOwnerRef().getLegacyNewIndex());
                        this.itemList.add(field);
                        this.fieldList.add(field.getUnsortedItem(token.getTick().getLegacyNewIndex()));
                        break;
                    }

                    // The bind succeeds here only when no name text is pending and the next
                    // character is the terminating zero.
                    if (this.buffer2.length() == 0 && charBuffer.peekAt(0) == 0) {
                        return true;
                    }

                    return false;
                }

                // A token that produced no references adds nothing, and parsing moves on to the
                // next token.
                if (this.getRefCount() == 0) {
                    continue;
                }

                // An error reference fails the bind; otherwise the token's owner field and the
                // item at its tick are added as a pair.
                RefToken lastToken = this.getRef(this.getSize());
                if (lastToken.isError()) {
                    return false;
                }

                ArRecord lastField = this.getSheet().getField(lastToken.getOwnerRef().getLegacyNewIndex());
                this.itemList.add((Object) lastField);
                this.fieldList.add(lastField.getUnsortedItem(lastToken.getTick().getLegacyNewIndex()));
            }
        } finally {
            this.getSettings().releaseBuffer(charBuffer);
        }
    }

    /**
     * The start position is saved so the caller can reparse from the same point. A '#' that fails
     * to parse as an error constant while flagged throws BadFormula; while not flagged, a '#' just
     * ends the attempt.
     */
    private boolean parseFormulaToken(CharBuffer charBuffer) throws XlsException {
        int start = charBuffer.position;
        charBuffer.skipWhitespace();
        // 35 is '#', the start of an error constant
        if (charBuffer.peekChar() == 35) {
            if (this.isFlagged()) {
                if (this.parseErrorConstant(charBuffer)) {
                    return true;
                } else {
                    charBuffer.position = start;
                    throw new XlsException("BadFormula");
                }
            } else {
                return false;
            }
        } else if (this.applyTo(charBuffer)) {
            return true;
        } else {
            charBuffer.position = start;
            return false;
        }
    }

    /**
     * Appends any leading whitespace and then a run of non-whitespace characters to buffer2.
     * Whitespace is skipped only while buffer2 is empty, so later words keep their separating
     * spaces: "Sales" followed by input " East" becomes "Sales East". It returns false as soon as
     * a quote or a bracket is met, even if something was already appended.
     */
    private boolean parseOperands(CharBuffer charBuffer) {
        boolean appended = false;
        TextBuffer buffer = this.buffer2;
        if (buffer.length() == 0) {
            charBuffer.skipWhitespace();
        }

        while (charBuffer.isWhitespaceAt(0)) {
            buffer.append(charBuffer.nextChar());
            appended = true;
        }

        short ch;
        while (!charBuffer.isWhitespaceAt(0) && (ch = charBuffer.peekChar()) != 0) {
            // a quote (39) or an opening bracket (91) cannot be part of a plain name
            if (ch != 39 && ch != 91) {
                buffer.append(charBuffer.nextChar());
                appended = true;
            } else {
                return false;
            }
        }

        return appended;
    }

    /**
     * cachedItem is cast to PivotDataField; a null cachedItem passes through the cast.
     */
    CellValue buildResult() {
        return this.getSheet().computeValue((PivotDataField) this.cachedItem, this.itemList, this.fieldList);
    }

    @Override
    public void clear() {
        // Also drops the cached data field and the flag, so the next parse starts without data
        // field matching.
        super.clear();
        this.cachedItem = null;
        this.flagged = false;
    }

    @Override
    void setReadOnly(boolean flag) {
        this.flagged = flag;
    }

    @Override
    int getSheetCount() {
        // The base parser's sheets map onto pivot fields: the count here, each field's name as a
        // key, and item names below.
        return this.sheet.getFieldCount();
    }

    @Override
    TextBuffer getRefKey(int i) {
        return this.sheet.getField(i).getName();
    }

    @Override
    TextBuffer resolveRef(TextBuffer tb, int ref) {
        // ref indexes the field's unsorted items; the field is found by its name in tb, and the
        // item's name is wrapped in a new TextBuffer.
        return new TextBuffer(this.sheet.getField(this.sheet.indexOfField(tb)).getUnsortedItem(ref).getName());
    }

    @Override
    boolean hasSheet(TextBuffer tb) {
        // A name is accepted if the base parser knows it as a sheet or if it matches a pivot field
        // name.
        return super.hasSheet(tb) || this.sheet.indexOfField(tb) != -1;
    }

    @Override
    boolean containsKey(TextBuffer tb1, TextBuffer tb2) {
        return this.sheet.getField(this.sheet.indexOfField(tb1)).indexOfName(tb2) != -1;
    }

    @Override
    boolean isComplete() {
        return false;
    }

    @Override
    FieldValue findOwner(TextBuffer tb) {
        return this.sheet.getField(this.sheet.indexOfField(tb)).getPivotCache();
    }

    @Override
    com.selnotia.ss.pivot.CellValue lookupRef(TextBuffer tb1, TextBuffer tb2) {
        // Falls back to the field named tb1 and returns the column of its item named tb2, or null
        // when that item does not exist.
        com.selnotia.ss.pivot.CellValue ref = super.lookupRef(tb1, tb2);
        if (ref == null) {
            ArRecord field = this.sheet.getField(this.sheet.indexOfField(tb1));
            int pos = field.indexOfName(tb2);
            ref = pos >= 0 ? field.getItem(pos).getColumn() : null;
        }
        return ref;
    }

    @Override
    void onBind(TextBuffer tb) throws XlsException {
        // Once an owner is set, a field whose pivot cache differs from it is rejected with
        // BadFormula.
        if (this.getOwnerRef() != null) {
            int index = this.sheet.indexOfField(tb);
            if (this.getOwnerRef() != this.getSheet().getField(index).getPivotCache()) {
                throw new XlsException("BadFormula");
            }
        }
    }

    @Override
    PivotObject getCurrentRef() {
        // Before any reference is parsed, the cached data field serves as the current reference.
        if (this.getRefCount() == 0) {
            return this.cachedItem;
        } else {
            return super.getCurrentRef();
        }
    }

    @Override
    boolean isDisabled(TextBuffer textBuffer) {
        // Only while flagged: a match stores the data field in cachedItem and returns true, which
        // ends the word loop in bindOwnerRef.
        if (this.isReadOnlyFlag()) {
            int index = this.getSheet().getDataFields().findItem(textBuffer);
            if (index != -1) {
                this.cachedItem = this.getSheet().getDataFields().getItemAt(index);
                return true;
            }
        }

        return false;
    }
}
