/*
 * Parses names in pivot formula text into reference tokens bound to the fields and items of a
 * WorkbookSheet cache, and moves values between those tokens and cell values. applyTo is the entry
 * point. It reads either a quoted name or an identifier through parseName, and parseToken then
 * decides whether the name is a field alone (absolute mode), a field followed by a bracketed item
 * or position, or a bare item matched across fields. Each binding reuses an equal token in refs or
 * appends a new one, and leaves its index in currentRef, which getSize returns. resetState
 * separates tokens of one text, while clear also drops the mode settings. The package-private
 * lookups and the onBind and isDisabled hooks carry all access to the cache and can be overridden.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.Record;
import com.selnotia.ss.Workbook;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharTable;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeBlocks;
import com.selnotia.util.XlsException;

public class FormulaParser extends AbstractValue implements Record
{
    /**
     * Source of every field and item lookup made while parsing and rendering.
     */
    private final WorkbookSheet cache;
    /**
     * Tokens bound so far for the current text; currentRef and the index arguments of loadFrom and
     * appendTo point into it.
     */
    private final RefToken.RefArray refs = new RefToken.RefArray();
    /**
     * Scratch buffer for the name being read; every parse call overwrites it.
     */
    private final TextBuffer nameBuffer = new TextBuffer();
    /**
     * When set, parseName also accepts a name that starts with a digit.
     */
    private boolean flagged;
    /**
     * In absolute mode parseToken accepts only field names, and new tokens get relativeCol false.
     */
    private boolean absolute;
    /**
     * Zero until a token has been read; set to 2176 by each successful parse and returned by
     * getKind.
     */
    private short kind;
    /**
     * Index in refs of the most recently bound token, or -1 when none is bound.
     */
    private int currentRef;
    /**
     * When set, countMatches searches only this field, and a bare item name must bind to a token
     * of this field.
     */
    private FieldValue ownerRef;
    private double numberValue;
    private double errorCode;

    FormulaParser(WorkbookSheet cache, boolean absolute)
    {
        this.cache = cache;
        this.absolute = absolute;
    }

    final Workbook getWorksheet()
    {
        return this.cache.getWorkbook();
    }

    final EngineContext getSettings() {
        return getWorksheet().getEngineContext();
    }

    final int getRefCount() {
        return this.refs.size();
    }

    final RefToken getRef(int index) {
        return this.refs.getItem(index);
    }

    final void clearRefs() {
        this.refs.reset();
    }

    final void addRef(RefToken ref) {
        this.refs.add(ref);
    }

    /**
     * Slots that already hold a token are overwritten in place through copy, while empty slots get
     * a clone made with the workbook's CopyInfo, so after the call refs holds exactly the source's
     * token count.
     */
    final void copyRefs(PivotFormula.Token source) {
        int count = source.getTokenCount();
        this.refs.reallocate(count, false);
        for (int i = 0; i < count; i++)
            if (getRef(i) == null)
                this.refs.setElement(i, source.getToken(i).clone(getWorksheet().getCopyInfo()));
            else
                getRef(i).copy(source.getToken(i), null);
    }

    final RefToken.RefArray cloneRefs()
    {
        // The returned array is a copy made with the workbook's CopyInfo; setRefs copies the other
        // way, passing no CopyInfo.
        return (RefToken.RefArray)this.refs.clone(getWorksheet().getCopyInfo());
    }

    final void setRefs(RefToken.RefArray source) {
        this.refs.copy(source, null);
    }

    final boolean isFlagged()
    {
        return this.flagged;
    }

    final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    final void setOwnerRef(FieldValue ownerRef) {
        this.ownerRef = ownerRef;
    }

    final FieldValue getOwnerRef() {
        return this.ownerRef;
    }

    final void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    final boolean isAbsolute() {
        return this.absolute;
    }

    final double getErrorCode() {
        return this.errorCode;
    }

    final void setErrorCode(double errorCode) {
        this.errorCode = errorCode;
    }

    final double getNumberValue() {
        return this.numberValue;
    }

    final void setNumberValue(double numberValue) {
        this.numberValue = numberValue;
    }

    /**
     * With an owner set, only that field is searched. Otherwise counting stops at 2, since callers
     * only tell none, one and ambiguous apart. Only a single match binds a token, so currentRef
     * ends on that field.
     */
    final int countMatches(TextBuffer name) {
        int count = 0;
        if (getOwnerRef() != null) {
            // The owner's name stands in for the field name, so only that field's items can match,
            // and a match counts only if bindRef succeeds.
            if (bindRef(new TextBuffer(getOwnerRef().getName()), name))
                count++;
        }
        else {
            int sheetCount = getSheetCount();
            int found = -1;
            for (int i = 0; i < sheetCount; i++)
                if (lookupRef(getRefKey(i), name) != null) {
                    if (++count > 1)
                        return count;
                    found = i;
                }
            // Reached only with zero or one match, because a second match returns early; when the
            // search is ambiguous, currentRef keeps its earlier value.
            if (found >= 0)
                bindRef(getRefKey(found), name);
        }
        return count;
    }

    /**
     * Reads an identifier into nameBuffer without moving the buffer; parseToken skips the counted
     * characters only if it accepts the name. For example, "Sales[1]" reads "Sales" and stops at
     * the bracket with length 5.
     */
    final boolean parseName(CharBuffer buffer) throws XlsException {
        this.nameBuffer.clear();
        short ch = buffer.peekChar();
        CharTable table = buffer.table;

        // A name starts with '_', '\\' or a letter, or with a digit when flagged; any other first
        // character returns false with nothing consumed.
        if ((ch == 95) || (ch == 92) || (table.isAlphabetic(ch)) || ((this.flagged) && (table.isDigit(ch))))
            this.nameBuffer.append(buffer.relativeChar(0));
        else {
            return false;
        }
        int i;
        // Later characters may also be '.', '?' or identifier parts. The i < 255 bound stops the
        // name at 255 characters, and the rest is left in the buffer.
        for (i = 1; (((ch = buffer.codeAt(i)) != 0) && ((table.isAlphanumeric(ch)) || (ch == 95) || (ch == 46) || (ch == 92) || (ch == 63) || (table.isIdentifierPart(ch))) && (i < 255)); i++)
            this.nameBuffer.append(buffer.relativeChar(i));
        return parseToken(buffer, i);
    }

    /**
     * Binds a token for a whole field. Any existing token with the same owner field is reused
     * whatever its flags are; otherwise a new token is appended with relativeCol set to the
     * opposite of absolute. Returns false when no field has this name.
     */
    private boolean bindOwnerRef(TextBuffer name) {
        this.currentRef = -1;
        FieldValue field = findOwner(name);
        if (field != null) {
            for (int i = 0; i < getRefCount(); i++)
                if (field == getRef(i).getOwnerRef()) {
                    this.currentRef = i;
                    break;
                }
            if (this.currentRef < 0) {
                RefToken ref = new RefToken();
                ref.setOwnerRef(field);
                ref.setRelativeCol(!isAbsolute());
                this.currentRef = getRefCount();
                addRef(ref);
            }
            return true;
        }
        return false;
    }

    /**
     * Binds a token for one item of a field. A token is reused only if it has the same field, is
     * not a position token and holds the identical item object. Because lookupRef dereferences the
     * field found for sheetName, sheetName must name an existing field.
     */
    private boolean bindRef(TextBuffer sheetName, TextBuffer itemName) {
        com.selnotia.ss.pivot.CellValue item = lookupRef(sheetName, itemName);
        if (item == null)
            return false;
        FieldValue field = findOwner(sheetName);
        this.currentRef = -1;
        for (int i = 0; i < getRefCount(); i++) {
            RefToken ref = getRef(i);
            if ((ref.getOwnerRef() == field) && (!ref.isRelativeRow()) && (ref.getTick() == item)) {
                this.currentRef = i;
                break;
            }
        }
        if (this.currentRef < 0) {
            RefToken ref = new RefToken();
            ref.setOwnerRef(field);
            ref.setRelativeCol(true);
            ref.setTick(item);
            ref.setRelativeRow(false);
            ref.setRangeFlag(false);
            this.currentRef = getRefCount();
            addRef(ref);
        }
        return true;
    }

    /**
     * length is the number of name characters still to skip; applyTo passes 0 because a quoted
     * name is already consumed. The cases are tried in order: absolute mode, field with a bracket,
     * disabled name, then bare item. False means the name is unknown and the buffer has not moved.
     */
    private boolean parseToken(CharBuffer buffer, int length) throws XlsException
    {
        // In absolute mode a name that is not a field throws instead of returning false.
        if (isAbsolute()) {
            if (bindOwnerRef(this.nameBuffer)) {
                buffer.skip(length);
                this.kind = 2176;
                return true;
            }
            throw new XlsException("BadFormula");
        }
        if (hasSheet(this.nameBuffer)) {
            TextBuffer sheetName = new TextBuffer(this.nameBuffer);
            buffer.skip(length);
            // onBind runs after the field name is consumed and before the bracket is read, so an
            // override sees the buffer positioned at the bracket.
            onBind(sheetName);
            short open = buffer.readChar();
            boolean signed = false;
            // the field name must be followed by '['
            if (open != 91)
                throw new XlsException("BadFormula");
            buffer.skipWhitespace();
            short first = buffer.peekChar();
            // A leading sign makes the position relative; it is checked before the digit test so
            // that "[-1]" goes to the numeric branch.
            if ((first == 45) || (first == 43))
                signed = true;
            if (!signed && !buffer.table.isDigit(first)) {
                // quoted item name
                if (first == 39) {
                    buffer.advance();
                    this.nameBuffer.clear();
                    while (true) {
                        short ch;
                        if ((ch = buffer.readChar()) == 0)
                            throw new XlsException("BadFormula");
                        // A doubled quote stands for one quote. advance skips the second quote,
                        // which the append below then copies, so "it''s" reads as it's.
                        if (ch == 39) {
                            if (buffer.peek() != 39) {
                                if (bindRef(sheetName, this.nameBuffer)) {
                                    buffer.skipWhitespace();
                                    if (!buffer.accept((short)93))
                                        throw new XlsException("BadFormula");
                                    this.kind = 2176;
                                    return true;
                                }
                                throw new XlsException("BadFormula");
                            }
                            buffer.advance();
                        }
                        else if (this.nameBuffer.length() > 255) {
                            throw new XlsException("BadFormula");
                        }
                        this.nameBuffer.append(buffer.relativeChar(-1));
                    }
                }
                // plain item name up to ']'
                this.nameBuffer.clear();
                while (true) {
                    short ch;
                    if ((ch = buffer.readChar()) == 0)
                        throw new XlsException("BadFormula");
                    if (ch == 93) {
                        // Trimming lets "[ North ]" bind the item North.
                        this.nameBuffer.trim();
                        if (!bindRef(sheetName, this.nameBuffer))
                            throw new XlsException("BadFormula");
                        break;
                    }
                    if (this.nameBuffer.length() > 255)
                        throw new XlsException("BadFormula");
                    this.nameBuffer.append(buffer.relativeChar(-1));
                }
            }
            else
            {
                // numeric position, relative when signed
                int start = buffer.position;
                boolean closed = false;
                // The integer must lie within ±32764, and it counts only when a closing bracket
                // follows it.
                if (buffer.readInteger(-32764, 32764)) {
                    buffer.skipWhitespace();
                    if (buffer.accept((short)93))
                        closed = true;
                }
                // A signed value that is not a closed integer is an error. An unsigned one falls
                // through to a name read instead, so "[2nd]" binds the item 2nd.
                if (signed && !closed)
                    throw new XlsException("BadFormula");
                if (closed) {
                    int offset = buffer.intValue;
                    // Unsigned positions are written counting from 1 and stored counting from 0,
                    // so "[3]" stores 2. Signed values are kept as written, for example "[-1]"
                    // stores -1 with rangeFlag set.
                    if (!signed) offset--;
                    this.currentRef = -1;
                    FieldValue field = findOwner(sheetName);
                    for (int i = 0; i < getRefCount(); i++) {
                        RefToken ref = getRef(i);
                        // A position token is reused only if it has the same field and the same
                        // signedness and offset.
                        if ((field == ref.getOwnerRef()) && (ref.isRelativeRow()) && (signed == ref.isRangeFlag()) && (offset == ref.getOffsetIndex())) {
                            this.currentRef = i;
                            break;
                        }
                    }
                    if (this.currentRef < 0) {
                        RefToken ref = new RefToken();
                        ref.setOwnerRef(field);
                        ref.setRelativeCol(!isAbsolute());
                        ref.setRelativeRow(true);
                        ref.setRangeFlag(signed);
                        ref.setOffsetIndex(offset);
                        this.currentRef = getRefCount();
                        addRef(ref);
                    }
                }
                else {
                    // Rewinds to the first non-blank character after the bracket, so the item name
                    // is read from its start.
                    buffer.position = start;
                    this.nameBuffer.clear();
                    while (true) {
                        short ch;
                        if ((ch = buffer.readChar()) == 0)
                            throw new XlsException("BadFormula");
                        if (ch == 93) {
                            this.nameBuffer.trim();
                            if (!bindRef(sheetName, this.nameBuffer))
                                throw new XlsException("BadFormula");
                            break;
                        }
                        if (this.nameBuffer.length() > 255)
                            throw new XlsException("BadFormula");
                        this.nameBuffer.append(buffer.relativeChar(-1));
                    }
                }
            }
            this.kind = 2176;
            return true;
        }
        // A disabled name is accepted and skipped without binding any token; this class never
        // disables one.
        if (isDisabled(this.nameBuffer)) {
            this.kind = 2176;
            buffer.skip(length);
            return true;
        }
        int matches = countMatches(this.nameBuffer);
        if (matches > 1)
            throw new XlsException("BadFormula");
        if (matches == 1) {
            // A bare item is accepted only when no owner is set or when the token countMatches
            // bound belongs to the owner field.
            if ((getOwnerRef() == null) || (getOwnerRef() == getCurrentRef())) {
                this.kind = 2176;
                buffer.skip(length);
                return true;
            }
            throw new XlsException("BadFormula");
        }
        return false;
    }

    /**
     * Forgets the references and the token read so far, keeping the mode settings, before the
     * next token of the same text is parsed.
     */
    final void resetState() {
        this.currentRef = -1;
        this.kind = 0;
        this.nameBuffer.clear();
        // Tokens are reset before the array shrinks to zero. reset leaves refIndex, offsetIndex
        // and the stored values in place.
        for (int i = 0; i < getRefCount(); i++)
            getRef(i).reset();
        this.refs.reallocate(0, false);
    }

    private static final String[] ERROR_NAMES = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

    /**
     * Reads an error constant such as #REF! at the buffer position; the error code, counted from
     * 1 for #NULL! as cell values count it, goes to errorCode. False, with the position unchanged,
     * when the text is no error constant.
     */
    final boolean parseErrorConstant(CharBuffer buffer) {
        for (int i = 0; i < ERROR_NAMES.length; i++) {
            String name = ERROR_NAMES[i];
            int n = name.length();
            int j = 0;
            // Each buffer character is upper-cased before the comparison, so "#n/a" matches #N/A.
            // For example, #N/A is entry 6 and gives errorCode 7.
            while (j < n && Character.toUpperCase(buffer.peekAt(j)) == name.charAt(j))
                j++;
            if (j == n) {
                buffer.skip(n);
                this.errorCode = i + 1;
                this.kind = 2176;
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear()
    {
        // Unlike resetState, this also drops absolute, flagged and ownerRef; this method itself
        // does not touch kind, numberValue or errorCode.
        super.clear();
        this.currentRef = -1;
        this.absolute = false;
        this.flagged = false;
        this.ownerRef = null;
        this.nameBuffer.clear();
        for (int i = 0; i < getRefCount(); i++)
            getRef(i).reset();
        this.refs.reallocate(0, false);
    }

    void setReadOnly(boolean readOnly) {
        throw new UnsupportedOperationException();
    }

    /**
     * Counts the fields in the cache; getRefKey indexes the same fields.
     */
    int getSheetCount() {
        return this.cache.getCellCount();
    }

    TextBuffer getRefKey(int index) {
        // Each call returns a new TextBuffer holding the field's name.
        return new TextBuffer(this.cache.cellAt(index).getName());
    }

    TextBuffer resolveRef(TextBuffer sheetName, int index) {
        // The item's text is formatted with the cache's number format, and sheetName must name an
        // existing field.
        return this.cache.findNamed(sheetName).getIndexedItem(index).getText(this.cache.getNumberFormat());
    }

    boolean hasSheet(TextBuffer sheetName) {
        return this.cache.findNamed(sheetName) != null;
    }

    boolean containsKey(TextBuffer sheetName, TextBuffer itemName) {
        return this.cache.findNamed(sheetName).lookupIndex(itemName) != -1;
    }

    boolean isComplete() {
        // Returning true makes RefToken.render write every item reference as field[item] without
        // scanning the other fields.
        return true;
    }

    FieldValue findOwner(TextBuffer sheetName) {
        return this.cache.findNamed(sheetName);
    }

    com.selnotia.ss.pivot.CellValue lookupRef(TextBuffer sheetName, TextBuffer itemName)
    {
        FieldValue field = findOwner(sheetName);
        int index = field.lookupIndex(itemName);
        // Null when the field has no item with this name.
        return index < 0 ? null : field.getIndexedItem(index);
    }

    void onBind(TextBuffer sheetName)
            throws XlsException
    {
    }

    PivotObject getCurrentRef()
    {
        // Returns the field of the token at currentRef, so a token must be bound.
        return getRef(this.currentRef).getOwnerRef();
    }

    boolean isDisabled(TextBuffer name) {
        return false;
    }

    @Override
    public boolean applyTo(CharBuffer buffer) throws XlsException {
        // Clearing kind first means a failed read leaves getKind at zero.
        this.kind = 0;

        int start = buffer.position;
        if (buffer.peek() == 39) {
            buffer.advance();

            this.nameBuffer.clear();
            while (true) {
                short ch;
                // Text that ends inside the quotes rewinds to the opening quote before throwing.
                if ((ch = buffer.readChar()) == 0) {
                    buffer.position = start;
                    throw new XlsException("BadFormula");
                }
                if (ch == 39) {
                    if (buffer.peek() != 39) {
                        // A quoted name that parseToken rejects also rewinds to the opening quote,
                        // so the caller can try another reading.
                        if (parseToken(buffer, 0))
                            return true;
                        buffer.position = start;
                        return false;
                    }
                    buffer.advance();
                }
                else if (this.nameBuffer.length() > 255) {
                    buffer.position = start;
                    throw new XlsException("BadFormula");
                }
                this.nameBuffer.append(buffer.relativeChar(-1));
            }
        }
        return parseName(buffer);
    }

    @Override
    public short getKind()
    {
        return this.kind;
    }

    @Override
    public int getSize()
    {
        // Returns the index of the last bound token, or -1 when none is bound.
        return this.currentRef;
    }

    public int getCount() {
        return getRefCount();
    }

    @Override
    public void loadFrom(int index, CellValue value) {
        // Both this method and appendTo delegate to the token at that index in refs.
        getRef(index).writeTo(value);
    }

    @Override
    public void appendTo(int index, UnicodeBlocks blocks, TextBuffer text) {
        getRef(index).render(this, blocks, text);
    }

    @Override
    public void saveTo(CellValue value)
    {
        // Type 1 copies the number and clears the error code. Type 3 stores 1 for any nonzero
        // number, for example 5 gives 1. Type 4 stores the number as the error code and leaves
        // numberValue as it was. Any other type sets the error code to 3.
        switch (value.type) {
            case 1:
                this.errorCode = 0.0D;
                this.numberValue = value.number;
                break;
            case 3:
                this.errorCode = 0.0D;
                this.numberValue = (value.number == 0.0D ? 0.0D : 1.0D);
                break;
            case 4:
                this.errorCode = value.number;
                break;
            default:
                this.errorCode = 3.0D;
        }
    }
}
