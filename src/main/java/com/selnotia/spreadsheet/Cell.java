/*
 * Cell stores one spreadsheet value through ValueBase, together with a CellFormat, two 16-bit
 * alignment values and a 16-bit flag word that is read and written by mask. Bits 0 and 1 carry
 * what getHorizontalAlign returns, bit 2048 marks that text is a RichText holding runs, and bit
 * 1024 is what isHidden reads. setFont, setFormatRun and setWrapped never edit the current format:
 * each clones it with the book's cloneInfo, changes the clone and keeps what internFormat returns.
 * For copying, newInstance builds the target and copy fills it, either by a deep path or by a flat
 * path through copyLinked and copyFormat.
 */
package com.selnotia.spreadsheet;

import com.selnotia.font.Font;
import com.selnotia.text.RichText;
import com.selnotia.text.RichTextRun;
import com.selnotia.text.RichTextRuns;
import com.selnotia.util.ByteUtils;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.SharedConst;
import com.selnotia.util.ValueKind;

public class Cell extends ValueBase {
    /**
     * Holds the int given to setHorizontalAlign, cut to its low 16 bits. When the copy context is
     * relinking, copy and copyLinked also store the registry's current id here.
     */
    public char horizontalAlign;
    public char verticalAlign;
    /**
     * Because this is a short, bit 15 makes it negative, and int masks such as -32768 also see the
     * sign-extended bits.
     */
    public short flags;
    /**
     * Gives access to the book whose cloneInfo, internFormat and registry the format setters and
     * relinking copies use.
     */
    public final transient SheetDrawing sheetRef;
    public CellFormat format;

    public static class Factory {
        /**
         * Ignores row and col and always builds a plain Cell.
         */
        protected Cell create(SheetDrawing sh, CellFormat format, int row, int col) {
            return new Cell(sh, format);
        }

        /**
         * A cell counts as plain when neither bit 128 nor bit 8192 is set, which is the mask
         * isEditable tests.
         */
        protected boolean isPlain(Cell cell) {
            return !cell.isEditable();
        }
    }

    public Cell(SheetDrawing sh, CellFormat format) {
        this.sheetRef = sh;
        this.format = format;
        // Starts at 65535, the largest char, so getVerticalAlign returns 65535 until
        // setVerticalAlign runs.
        this.verticalAlign = (char) 65535;
    }

    /**
     * Used by newInstance for deep copies. Besides the ValueBase state, it takes only the sheet
     * reference, mapped through the copy info, and verticalAlign; copy sets flags and format.
     */
    protected Cell(Cell orig, CopyInfo proto) {
        super(orig, proto);
        this.sheetRef = (SheetDrawing) ReferenceFormatter.copyRef((SharedConst) orig.sheetRef, proto);
        this.verticalAlign = orig.verticalAlign;
    }

    public void clearContent() {
        this.text = null;
        this.valueType = (short) 0;
        this.number = 0.0d;
        // -2049 clears only bit 2048, so alignment and the other flag bits survive.
        this.flags = (short) (this.flags & (-2049));
    }

    /**
     * Compares the value of the cell with the value: numbers by size and texts ignoring case,
     * with a number before a text, a text before a boolean and a boolean before an error. An
     * empty cell counts as 0 against a number and as an empty text against a text.
     */
    public int compareTo(com.selnotia.util.Value value) {
        com.selnotia.util.CellValue other = value.getData();
        // An empty other value is TEXT when this cell is text and NUMBER otherwise. For example,
        // two empty cells both become NUMBER and compare 0.0 with 0.0, giving 0.
        int otherType = other.isEmpty() ? (this.valueType == TEXT ? TEXT : NUMBER) : other.type;
        // An empty cell becomes TEXT only against a text value, so an empty cell compared with
        // "abc" compares "" with "abc" and gives -1.
        int type = this.valueType == EMPTY ? (otherType == TEXT ? TEXT : NUMBER) : this.valueType;
        // Values of different types are ordered by their type codes alone.
        if (type != otherType)
            return type < otherType ? -1 : 1;
        if (type == TEXT) {
            String text = this.text == null ? "" : this.text.toString();
            String otherText = other.isEmpty() || other.text == null ? "" : other.text.toString();
            // compareToIgnoreCase can return any magnitude, and signum folds it to -1, 0 or 1.
            return Integer.signum(text.compareToIgnoreCase(otherText));
        }
        double number = this.valueType == EMPTY ? 0.0 : this.number;
        // Double.compare puts NaN above every number and -0.0 below 0.0.
        return Double.compare(number, other.isEmpty() ? 0.0 : other.number);
    }

    public final int getHorizontalAlign() {
        // Gives 0 to 3 from the flag bits. This is separate from the horizontalAlign field that
        // getHorizontalAlignValue returns.
        return this.flags & 3;
    }

    public final void setFlagsMask(int alignmask) {
        // Replaces bits 0 and 1 and keeps the rest. alignmask is not masked, so any higher bits in
        // it are ORed into flags as well.
        this.flags = (short) ((this.flags & (-4)) | alignmask);
    }

    public final int getHorizontalAlignValue() {
        return this.horizontalAlign;
    }

    public final void setHorizontalAlign(int align) {
        // The cast keeps the low 16 bits; for example, 65537 is stored and later returned as 1.
        this.horizontalAlign = (char) align;
    }

    public final int getVerticalAlign() {
        return this.verticalAlign;
    }

    public final void setVerticalAlign(int align) {
        this.verticalAlign = (char) align;
    }

    public void recalcIfNeeded() {
        this.format.setUsed();
        // Bit 2048 is what allows the RichText cast below.
        if ((this.flags & 2048) != 0) {
            RichTextRuns runs = ((RichText) this.text).getRuns();
            if (runs != null) {
                int n = runs.size();
                // Counts down from the last run to index 0, marking each one used. With 2 runs it
                // marks index 1, then index 0, then sees count 0 and returns; an empty list
                // returns at once.
                do {
                    int count = n;
                    n--;
                    if (count > 0) {
                        runs.get(n).setUsed();
                    } else {
                        return;
                    }
                } while (n >= 0);
            }
        }
    }

    @Override
    public Mutable newInstance(CopyInfo proto) {
        // A null or non-deep proto gives a Cell with a null format. It takes this cell's drawing
        // when proto is null and the context's drawing otherwise, so a non-deep proto must be a
        // CopyContext.
        return (proto == null || !proto.isDeep()) ? new Cell(proto == null ? this.sheetRef : ((CopyContext) proto).getSheetDrawing(), null) : new Cell(this, proto);
    }

    @Override
    public void copy(Const obj, CopyInfo proto) {
        // Null and non-deep copy info take the flat path, which keeps only some flag bits.
        if (proto == null || !proto.isDeep()) {
            copyFlat((Cell) obj, (CopyContext) proto);
            return;
        }
        Cell s = (Cell) obj;
        // The deep path copies every flag bit, including the rich-text and hidden bits.
        this.flags = s.flags;
        super.copy(obj, proto);
        // The format is mapped through the copy info like other shared references, not cloned
        // here.
        this.format = (CellFormat) ReferenceFormatter.copyRef((SharedConst) s.format, proto);
        if (proto != null && proto.isRelinking()) {
            setHorizontalAlign(this.sheetRef.book.registry.currentId());
        }
    }

    private void copyFlat(Cell s, CopyContext proto) {
        if (proto != null) {
            // The pair is recorded in the context before the linked copy, and finish runs after
            // it.
            proto.record(this, s);
            copyLinked(s, proto);
            proto.finish();
            return;
        }
        copyLinked(s, null);
    }

    protected void copyLinked(Cell s, CopyContext proto) {
        super.assign(s);
        // 12416 keeps only bits 128, 4096 and 8192 of the source. The alignment, rich-text and
        // hidden bits start clear; copyFormat sets the hidden bit from the source and may set the
        // rich-text bit again.
        this.flags = (short) (s.flags & 12416);
        if (proto != null && proto.isRelinking()) {
            setHorizontalAlign(this.sheetRef.book.registry.currentId());
        }
        copyFormat(s, proto);
    }

    private void copyFormat(Cell s, CopyContext proto) {
        // A root or deep context gives this cell its own copy of the format and clones of the
        // source runs. Otherwise the format and the runs object are shared with the source.
        if (proto != null && (proto.isRoot() || proto.isDeep())) {
            this.format = (CellFormat) s.getFormat().copyFormat(proto);
            // The source's bit is tested too, because copyLinked has just cleared bit 2048 on this
            // cell.
            if (((this.flags | s.flags) & 2048) != 0) {
                setTextObject((RichTextRuns) null);
                RichTextRuns t = s.getTextObject();
                if (t != null) {
                    setTextObject(t, proto);
                }
            }
        } else {
            this.format = s.format;
            if (((this.flags | s.flags) & 2048) != 0) {
                setTextObject(s.getTextObject());
            }
        }
        // Copies bit 1024 from the source, clearing it when the source lacks it.
        setEditableFlag((s.flags & 1024) != 0);
    }

    public void setTextObject(RichTextRuns runs, CopyContext proto) {
        // runs must not be null. Its clone, made through the context, goes through the
        // one-argument setter.
        setTextObject((RichTextRuns) runs.clone(proto));
    }

    public void assignValue(ValueBase value) {
        super.assign(value);
        // Tests this cell's flag after the assign, and the text must then be a RichText.
        if ((this.flags & 2048) != 0) {
            ((RichText) this.text).setRuns(null);
        }
    }

    public int getIndex() {
        return -1;
    }

    public void writeBuffer(byte[] buf, int offset) {
        if (isSharedFormat()) {
            writeValue(buf, offset);
            return;
        }
        // Zeroes bytes offset to offset+5 and sets offset+6 and offset+7 to -1, so buf needs room
        // for offset+8 bytes. Byte offset+0 stays 0 for strings and for values that are neither
        // numeric nor text.
        ByteUtils.memset(buf, offset, 6, (byte) 0);
        buf[offset + 7] = -1;
        buf[offset + 6] = -1;
        if (!isString()) {
            if (isNumeric()) {
                buf[offset + 0] = 1;
                // Stores 1 for any non-zero number, NaN included, and 0 for 0.0 or -0.0.
                buf[offset + 2] = (byte) (this.number == 0.0d ? 0 : 1);
            } else if (isText()) {
                buf[offset + 0] = 2;
                // Only the low 8 bits of the length survive, so a length of 300 stores 44.
                buf[offset + 2] = (byte) textLength();
            }
        }
    }

    public final CellFormat getFormat() {
        return this.format;
    }

    public Formula getFormulaValue() {
        return null;
    }

    public int getRowIndex() {
        return -1;
    }

    @Override
    public final ValueKind getKind() {
        // Needs a non-null format, which newInstance leaves unset until copy assigns one.
        return this.format.kind;
    }

    @Override
    public final boolean isSheetBacked() {
        return this.sheetRef.sheetBacked;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isFormulaCell() {
        return false;
    }

    /**
     * Whether a change of the cell's layout makes its formula calculate again: true for a
     * formula cell.
     */
    public boolean hasFormulaRecalc() {
        return isFormulaCell();
    }

    public boolean isFormula() {
        return isFormulaCell();
    }

    public boolean isMerged() {
        return false;
    }

    public final boolean hasLinkFlag() {
        // -32768 as an int also covers the sign-extended bits, so this is true exactly when bit 15
        // is set.
        return (this.flags & (-32768)) != 0;
    }

    public final boolean hasExtFlag() {
        // -16384 covers bits 14 and 15 after sign extension, so this is true when either bit is
        // set; isBold tests bit 14 alone.
        return (this.flags & (-16384)) != 0;
    }

    public final boolean isBold() {
        return (this.flags & 16384) != 0;
    }

    public final boolean isItalic() {
        return (this.flags & 8192) != 0;
    }

    public final boolean isHidden() {
        return (this.flags & 1024) != 0;
    }

    /**
     * Whether the value of the cell is hidden, as isHidden tells.
     */
    public final boolean isHiddenValue() {
        return isHidden();
    }

    public final boolean isShrink() {
        return (this.flags & 128) != 0;
    }

    public final boolean isEditable() {
        return (this.flags & 8320) != 0;
    }

    public final boolean isOutlined() {
        // True only when bit 8192 is set and bit 4096 is clear.
        return (this.flags & 12288) == 8192;
    }

    public final boolean isStrikeout() {
        return (this.flags & 256) != 0;
    }

    public final boolean isGrouped() {
        // True only when bit 8192 is set and bit 256 is clear.
        return (this.flags & 8448) == 8192;
    }

    public final boolean isUnderlined() {
        return (this.flags & 512) != 0;
    }

    public final void clearFlagExt() {
        // 32767 clears only bit 15, the bit that setFlagLink sets.
        this.flags = (short) (this.flags & 32767);
    }

    public final void clearFlagLink() {
        // 16383 clears bits 14 and 15 together.
        this.flags = (short) (this.flags & 16383);
    }

    public final void setFlagLink() {
        this.flags = (short) (this.flags | 32768);
    }

    public final void setFlagExt() {
        this.flags = (short) (this.flags | 16384);
    }

    public void setUsed(Formula formula) {
    }

    public final void setFlagEditable() {
        // Sets bit 256, the same bit that isStrikeout and isGrouped read.
        this.flags = (short) (this.flags | 256);
    }

    public void setEditable(boolean set, boolean pureContent) {
        // set is not read. Only pureContent matters, and it clears bit 256.
        if (pureContent) {
            this.flags = (short) (this.flags & (-257));
        }
    }

    public final void setEditableFlag(boolean set) {
        if (set) {
            this.flags = (short) (this.flags | 1024);
        } else {
            // flags ^ 1024 flips the hidden bit, so the AND clears it when it is set and changes
            // nothing otherwise; for example, 1025 becomes 1 and 1 stays 1.
            this.flags = (short) (this.flags & (this.flags ^ 1024));
        }
    }

    public void setRange(int row, int column) {
    }

    public void setTextObject(RichText r) {
        this.text = r;
        this.valueType = (short) 2;
        this.flags = (short) (this.flags | 2048);
    }

    public void setTextObject(RichTextRuns runs) {
        // With zero or one run, no runs are kept on the RichText. A single run that differs from
        // the format's text run moves into a new format through setFormatRun, and bit 2048 is left
        // as it was.
        if (runs == null || runs.size() <= 1) {
            if (this.text != null && (this.flags & 2048) != 0 && (this.text instanceof RichText)) {
                ((RichText) this.text).setRuns(null);
            }
            if (runs != null && runs.size() == 1) {
                RichTextRun run = runs.get(0);
                if (!this.format.textRun.equals(run)) {
                    setFormatRun(run);
                    return;
                }
                return;
            }
            return;
        }
        // Two or more runs go onto the existing RichText. Otherwise a new RichText is built from
        // the current text's buffer and count, so text must not be null here.
        if ((this.flags & 2048) != 0 && (this.text instanceof RichText)) {
            ((RichText) this.text).setRuns(runs);
        } else {
            RichText text = new RichText();
            text.buffer = this.text.buffer;
            text.count = this.text.count;
            text.runs = runs;
            this.text = text;
            this.flags = (short) (this.flags | 2048);
        }
    }

    /**
     * Gives the cell the font, in a format of the workbook like its own but for the font.
     */
    public void setFont(Font font) {
        CellFormat clone = (CellFormat) this.format.clone(this.sheetRef.book.cloneInfo());
        clone.font = font;
        this.format = this.sheetRef.book.internFormat(clone);
    }

    public void setFormatRun(RichTextRun run) {
        try {
            CellFormat clone = (CellFormat) this.format.clone(this.sheetRef.book.cloneInfo());
            clone.textRun = run;
            this.format = this.sheetRef.book.internFormat(clone);
        } catch (Throwable th) {
        }
    }

    public RichTextRuns getTextObject() {
        // A plain cell or a non-string value gives null.
        if (isString() && (this.flags & 2048) != 0) {
            return ((RichText) this.text).getRuns();
        }
        return null;
    }

    final boolean hasFormat() {
        return this.format.getStyle().format != null;
    }

    public final void setFormat(CellFormat format) {
        this.format = format;
    }

    public int setWrapped(boolean set) {
        // Only a real change clones and interns a new format and returns 32; when the state
        // already matches, it returns 0.
        if (isWrapped() != set) {
            CellFormat clone = (CellFormat) this.format.clone(this.sheetRef.book.cloneInfo());
            clone.setWrapped(set);
            this.format = this.sheetRef.book.internFormat(clone);
            return 32;
        }
        return 0;
    }

    public boolean isWrapped() {
        return this.format.isWrapped();
    }

    public void setStyle(StyleCell sty) {
        ValueBase r = sty.value;
        RichTextRuns t = sty.runs;
        MutableCharBuffer txt = r.text;
        // Bit 2048 is cleared first, so an earlier rich text does not survive a style with one run
        // or none.
        this.flags = (short) (this.flags & (-2049));
        if (t != null) {
            int n = t.size();
            if (n > 1) {
                this.flags = (short) (this.flags | 2048);
                // More than one run wraps the style's text in a RichText. A single run goes into
                // the format instead and leaves the text plain.
                txt = new RichText(r.text, t);
            } else if (n == 1) {
                RichTextRun run = t.get(0);
                if (!this.format.textRun.equals(run)) {
                    setFormatRun(run);
                }
            }
        }
        // The type and number come from the style's value, and the text is the plain text or the
        // RichText built above.
        super.setText(r.valueType, txt, r.number);
    }
}
