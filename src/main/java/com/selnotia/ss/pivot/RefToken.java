/*
 * Holds one bound reference of a pivot formula: a field (ownerRef, or refIndex into the cache
 * until resolveOwner fills it) and, depending on its flags, a named item (tick) or a numeric
 * position (offsetIndex). With relativeCol false the token means the whole field, with relativeRow
 * set it means a position, and otherwise it means an item. FormulaParser creates and reuses these
 * tokens, writeTo turns the value stored on the token into a cell value, and render writes the
 * token back as formula text that parseToken reads again. RefArray is the typed array that
 * FormulaParser keeps them in.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableObject;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TypedArray;
import com.selnotia.util.UnicodeBlocks;

public class RefToken extends MutableObject
{
    /**
     * Index of the field in the cache; resolveOwner uses it only when ownerRef is null.
     */
    private int refIndex;
    private double doubleValue;
    /**
     * A nonzero offset makes writeTo emit an error code instead of doubleValue.
     */
    private double offset;
    /**
     * An error token renders as an error constant, writes type 4, and is skipped by resolveOwner.
     */
    private boolean errorFlag;
    private boolean relativeCol;
    private boolean relativeRow;
    private int offsetIndex;
    /**
     * Set for signed positions, which are stored and rendered as written; unsigned positions are
     * stored counting from 0.
     */
    private boolean rangeFlag;
    private FieldValue ownerRef;
    private com.selnotia.ss.pivot.CellValue tick;

    public boolean isError()
    {
        return this.errorFlag;
    }

    public void setError(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    protected FieldValue getOwnerRef() {
        return this.ownerRef;
    }

    protected void setOwnerRef(FieldValue ownerRef) {
        this.ownerRef = ownerRef;
    }

    protected int getRefIndex() {
        return this.refIndex;
    }

    protected void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }

    protected boolean isRelativeCol() {
        return this.relativeCol;
    }

    protected void setRelativeCol(boolean relativeCol) {
        this.relativeCol = relativeCol;
    }

    protected boolean isRelativeRow() {
        return this.relativeRow;
    }

    protected void setRelativeRow(boolean relativeRow) {
        this.relativeRow = relativeRow;
    }

    protected com.selnotia.ss.pivot.CellValue getTick() {
        return this.tick;
    }

    protected void setTick(com.selnotia.ss.pivot.CellValue tick) {
        this.tick = tick;
    }

    protected int getOffsetIndex() {
        return this.offsetIndex;
    }

    protected void setOffsetIndex(int offsetIndex) {
        this.offsetIndex = offsetIndex;
    }

    protected boolean isRangeFlag() {
        return this.rangeFlag;
    }

    protected void setRangeFlag(boolean rangeFlag) {
        this.rangeFlag = rangeFlag;
    }

    protected void setDoubleValue(double doubleValue) {
        // Setting a number clears any pending error code, so setOffset has to come after this call
        // for the error to win.
        this.doubleValue = doubleValue;

        this.offset = 0.0D;
    }

    protected void setOffset(double offset) {
        this.offset = offset;
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new RefToken();
    }

    @Override
    public void copyFrom(Const source, CopyInfo copyInfo) {
        RefToken other = (RefToken)source;

        this.errorFlag = other.errorFlag;
        this.relativeCol = other.relativeCol;
        this.relativeRow = other.relativeRow;

        this.refIndex = other.refIndex;
        this.offsetIndex = other.offsetIndex;
        this.rangeFlag = other.rangeFlag;

        // The field and item are copied with the same CopyInfo rather than shared directly.
        super.copyFrom(source, copyInfo);

        // A null field or item stays null; otherwise each is deep-copied with the same CopyInfo.
        this.ownerRef = (other.ownerRef != null ? (FieldValue) com.selnotia.util.DeepCopy.copyOf(other.ownerRef, copyInfo) : null);
        this.tick = (other.tick != null ? (com.selnotia.ss.pivot.CellValue) com.selnotia.util.DeepCopy.copyOf(other.tick, copyInfo) : null);
    }

    /**
     * Clears the field, the item and the flags, but keeps refIndex, offsetIndex, doubleValue and
     * offset.
     */
    protected void reset() {
        this.errorFlag = false;
        this.ownerRef = null;
        this.relativeCol = false;
        this.relativeRow = false;
        this.tick = null;
        this.rangeFlag = false;
    }

    /**
     * Fills the field from refIndex when it is missing. For an item token (relativeCol set,
     * relativeRow clear) it then takes the item again from offsetIndex, so for those tokens
     * offsetIndex holds the item's index.
     */
    protected void resolveOwner(WorkbookSheet cache) {
        if (this.errorFlag)
            return;
        if (this.ownerRef == null) {
            this.ownerRef = cache.cellAt(this.refIndex);
        }
        if ((isRelativeCol()) && (!isRelativeRow()))
            setTick(this.ownerRef.getIndexedItem(getOffsetIndex()));
    }

    protected void writeTo(CellValue value)
    {
        if (this.errorFlag)
            value.setType((short)4);
        else
        {
            // The offset is cast to short to become the error code.
            if (this.offset != 0.0D)
                value.setErrorCode((short)this.offset);
            else
                value.setNumber(this.doubleValue);
        }
    }

    /**
     * Writes the token as parseToken reads it. A whole field gives its name, quoted when
     * needsQuotes says so or when its first character does not start a name. A position gives
     * field[n]. An item gives field['item'], or just 'item' when it needs no field. An error token
     * gives the error constant at index 5, formatted with the parser's settings.
     */
    void render(FormulaParser parser, UnicodeBlocks blocks, TextBuffer text) {
        text.clear();
        if (this.errorFlag)
            text.appendText(CellValue.errorConstAt((short)5, com.selnotia.util.FormatEnv.of(parser.getSettings())).toString());
        else {
            // The field's name is found through its legacy index via getRefKey, so that index must
            // be its position in the cache.
            TextBuffer sheetName = parser.getRefKey(this.ownerRef.getLegacyNewIndex());
            if (!isRelativeCol()) {
                boolean quoted = (blocks.needsQuotes(sheetName)) || (!blocks.isNameStartBlock(blocks.blockOf(sheetName.charAt(0))));
                if (quoted)
                    text.append('\'');
                text.appendEscaped(blocks, sheetName, quoted);
                if (quoted)
                    text.append('\'');
            } else {
                TextBuffer itemName = null;
                boolean qualified = isRelativeRow();
                if (!qualified) {
                    itemName = parser.resolveRef(sheetName, getTick().getLegacyNewIndex());
                    if (itemName == null)
                        throw new AssertionError();
                    // The scan of other fields below runs only when the parser reports that it is
                    // not complete.
                    qualified = parser.isComplete();
                    if (!qualified) {
                        // the item name needs its field when another field has an item of the same name
                        for (int i = 0; i < parser.getSheetCount(); i++) {
                            TextBuffer otherName = parser.getRefKey(i);
                            if ((otherName != sheetName) && (parser.containsKey(otherName, itemName))) {
                                qualified = true;
                                break;
                            }
                        }
                    }
                }
                if (qualified) {
                    boolean quoted = (blocks.needsQuotes(sheetName)) || (!blocks.isNameStartBlock(blocks.blockOf(sheetName.charAt(0))));
                    if (quoted)
                        text.append('\'');
                    text.appendEscaped(blocks, sheetName, quoted);
                    if (quoted)
                        text.append('\'');
                    text.append('[');
                    if (!isRelativeRow()) {
                        boolean itemQuoted = (blocks.needsQuotes(itemName)) || (!blocks.isNameStartBlock(blocks.blockOf(itemName.charAt(0))));
                        if (itemQuoted)
                            text.append('\'');
                        text.appendEscaped(blocks, itemName, itemQuoted);
                        if (itemQuoted)
                            text.append('\'');
                    } else {
                        if ((isRangeFlag()) && (this.offsetIndex >= 0))
                            text.append('+');
                        // Signed positions are written as stored, with '+' added for values of
                        // zero or more, so 0 becomes "[+0]". Unsigned ones are written counting
                        // from 1 again, so offsetIndex 2 becomes "[3]", which matches what
                        // parseToken stores.
                        parser.getSettings().writeNumber(isRangeFlag() ? this.offsetIndex : this.offsetIndex + 1, text, parser.getSettings().getConfig().numberFormat);
                    }
                    text.append(']');
                }
                else
                {
                    text.append('\'');
                    // An unqualified item name is always quoted, which lets parseToken's quoted
                    // path read it back.
                    text.appendEscaped(blocks, itemName, true);
                    text.append('\'');
                }
            }
        }
    }

    /**
     * A TypedArray of RefToken; setArray keeps a typed view of the backing array, so getItem needs
     * no cast.
     */
    public static class RefArray extends TypedArray {
        private RefToken[] items;

        @Override
        public Mutable newInstance(CopyInfo copyInfo) {
            return new RefArray();
        }

        @Override
        protected void setArray(Object[] array)
        {
            super.setArray(array);
            this.items = ((RefToken[])array);
        }

        protected RefToken getItem(int index) {
            return this.items[index];
        }

        public RefArray() {
            super(RefToken.class);
        }
    }
}
