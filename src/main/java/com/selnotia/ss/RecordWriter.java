package com.selnotia.ss;

import com.selnotia.formula.FormulaCodec;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.storage.StorageStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the records of a binary workbook part. A record is begun with its type, filled with
 * little-endian values and ended: endRecord writes its header (type and size as variable-length
 * numbers, 7 bits a byte) and its data to the output.
 */
public class RecordWriter {
    private OutputStream output;
    private Worksheet sheet;
    /**
     * The workbook whose records are written; set by the writer of the workbook.
     */
    private Workbook engine;
    private int skippedTables;
    /**
     * Writes the source range of a pivot cache, or null when none is set.
     */
    private RangeExporter rangeExporter;
    private int recordType = -1;
    private byte[] data = new byte[256];
    /**
     * Write position in the record data, and the end of the data written.
     */
    private int position;
    private int length;
    /**
     * Text prepared by prepareText or prepareString and written by writeText.
     */
    private String pendingText;
    /**
     * The engine's formula codec for .xls records, made on first use, and the tokens of the
     * formula that encodeFormula encoded last.
     */
    private FormulaCodec codec;
    private byte[] encoded;
    private int encodedLength;
    /**
     * Whether records are framed as in an .xls stream: a 16-bit type and a 16-bit size.
     */
    private boolean xlsRecords;

    public RecordWriter() {
    }

    /**
     * A writer of .xls records to a stream of the compound file that book writes, for the
     * formulas and names of book. The records are written in plain: encrypted is not applied
     * to a stream other than the Workbook stream.
     */
    public RecordWriter(BookWriter book, StorageStream stream, boolean encrypted) {
        this(stream.getOutput());
        setEngine(book.getEngine());
        xlsRecords = true;
    }

    public RecordWriter(OutputStream output) {
        this.output = output;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    /**
     * Frames the records written from now on as in an .xls stream.
     */
    protected void setXlsRecords() {
        xlsRecords = true;
    }

    /**
     * The book whose records are written, which the records refer to for its number formats.
     */
    public Worksheet getSheet() {
        return sheet;
    }

    public void setSheet(Worksheet sheet) {
        this.sheet = sheet;
    }

    /**
     * The workbook whose records are written, or null when none is set.
     */
    public Workbook getEngine() {
        return engine;
    }

    protected void setEngine(Workbook engine) {
        this.engine = engine;
    }

    public RangeExporter getRangeExporter() {
        return rangeExporter;
    }

    public void setRangeExporter(RangeExporter rangeExporter) {
        this.rangeExporter = rangeExporter;
    }

    /* ---- records ---- */

    /**
     * Starts a record of the given type; the data written until endRecord belongs to it.
     */
    public void beginRecord(int type) {
        recordType = type;
        position = 0;
        length = 0;
    }

    public void startRecord(int type) {
        beginRecord(type);
    }

    /**
     * Writes the record begun last to the output.
     */
    public void endRecord() throws IOException {
        if (xlsRecords) {
            output.write(recordType);
            output.write(recordType >> 8);
            output.write(length);
            output.write(length >> 8);
        } else {
            writeVariable(recordType);
            writeVariable(length);
        }
        output.write(data, 0, length);
        recordType = -1;
        position = 0;
        length = 0;
    }

    private void writeVariable(int value) throws IOException {
        do {
            int b = value & 0x7F;
            value >>>= 7;
            output.write(value != 0 ? b | 0x80 : b);
        } while (value != 0);
    }

    /**
     * Write position in the data of the current record.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Number of bytes of data in the current record.
     */
    public int getByteCount() {
        return length;
    }

    /**
     * Moves the write position in the current record, to fill in a value written earlier.
     */
    public void seek(int position) {
        this.position = position;
    }

    public void flush() throws IOException {
        output.flush();
    }

    public void close() throws IOException {
        output.close();
    }

    /* ---- values ---- */

    private void put(int value) {
        if (position >= data.length) {
            byte[] grown = new byte[data.length * 2];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        data[position++] = (byte) value;
        if (position > length)
            length = position;
    }

    public void writeByte(byte value) {
        put(value);
    }

    public void writeByte(int value) {
        put(value);
    }

    public void writeRawByte(byte value) {
        put(value);
    }

    public void writeBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++)
            put(bytes[i]);
    }

    public void writeShort(short value) {
        writeShort((int) value);
    }

    public void writeShort(int value) {
        put(value);
        put(value >> 8);
    }

    public void writeWord(int value) {
        writeShort(value);
    }

    public void writeUShort(int value) {
        writeShort(value);
    }

    /**
     * Writes a 16-bit value, or 0xFFFF for null.
     */
    public void writeNullableUShort(Integer value) {
        writeShort(value != null ? value.intValue() : 0xFFFF);
    }

    public void writeNullableWord(Integer value) {
        writeNullableUShort(value);
    }

    public void writeInt(int value) {
        put(value);
        put(value >> 8);
        put(value >> 16);
        put(value >> 24);
    }

    /**
     * Writes the index of an item, as a 32-bit value.
     */
    public void writeIndex(int index) {
        writeInt(index);
    }

    /**
     * Writes a row index as BIFF8 records hold it, in 16 bits.
     */
    public void writeRow(int row) {
        writeShort(row);
    }

    /**
     * Writes a column index as BIFF8 records hold it, in 16 bits.
     */
    public void writeColumn(int col) {
        writeShort(col);
    }

    /**
     * The last row index that a BIFF8 record can hold.
     */
    public int getMaxRow() {
        return 65535;
    }

    /**
     * The last column index that a BIFF8 record can hold.
     */
    public int getMaxColumn() {
        return 255;
    }

    /**
     * Counts a pivot table that is left out because a BIFF8 record cannot hold its source range.
     */
    public void skipTable() {
        skippedTables++;
    }

    /**
     * The number of pivot tables left out by skipTable.
     */
    public int getSkippedTables() {
        return skippedTables;
    }

    public void writeDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        writeInt((int) bits);
        writeInt((int) (bits >>> 32));
    }

    /**
     * Writes four reserved zero bytes.
     */
    public void writeReserved() {
        writeInt(0);
    }

    /**
     * Writes a formula as the reference it stands for: the size of its tokens (32 bits), an area
     * token (code 0x25) for each area with its first and last row (32 bits each) and its first and
     * last column (16 bits each), a union token (code 0x10) between areas, then an empty extra
     * part (32 bits). A formula without a reference is written with no tokens. Returns the size
     * of the tokens.
     */
    public int writeFormula(Formula formula, int row, int col, int flags) {
        RangeRef reference = formula.toReference();
        int areas = reference != null ? reference.getAreaCount() : 0;
        int size = areas == 0 ? 0 : areas * 13 + (areas - 1);
        writeInt(size);
        for (int i = 0; i < areas; i++) {
            CellRange area = reference.getArea(i);
            if (i > 0)
                writeByte(0x10);
            writeByte(0x25);
            writeInt(area.getFirstRow());
            writeInt(area.getLastRow());
            writeShort(area.getFirstCol());
            writeShort(area.getLastCol());
        }
        writeInt(0);
        return size;
    }

    /**
     * Encodes the formula as an .xls record holds it, for writeEncoded, and returns the size of
     * its tokens; 0 for no formula.
     */
    public int encodeFormula(DrawObject formula, int rowOffset, int colOffset, int flags) {
        encodedLength = 0;
        if (formula == null)
            return 0;
        if (codec == null)
            codec = engine.calcEngine().createCodec(engine, (short) 5);
        codec.writeFormula(formula, rowOffset, colOffset, flags, 2048);
        encoded = codec.getBuffer();
        encodedLength = codec.getRecordSize();
        return codec.getFormulaLength();
    }

    /**
     * Writes the formula that encodeFormula encoded last.
     */
    public void writeEncoded() {
        for (int i = 0; i < encodedLength; i++)
            put(encoded[i]);
    }

    /* ---- strings ---- */

    /**
     * Writes a string as its length in characters (32 bits) and its UTF-16 characters; null is
     * written as length 0xFFFFFFFF. Returns the number of characters.
     */
    public int writeString(String text) {
        if (text == null) {
            writeInt(-1);
            return 0;
        }
        writeInt(text.length());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
        writeBytes(bytes);
        return text.length();
    }

    public int writeText(String text) {
        return writeString(text);
    }

    public int writeText(com.selnotia.util.TextBuffer text) {
        return writeString(text != null ? text.toString() : null);
    }

    /**
     * Keeps text to be written by writeText and returns its length in characters.
     */
    public int prepareText(String text) {
        pendingText = text;
        return text != null ? text.length() : 0;
    }

    public int prepareString(String text) {
        return prepareText(text);
    }

    public int prepareString(com.selnotia.util.TextBuffer text) {
        return prepareText(text != null ? text.toString() : null);
    }

    /**
     * Writes the text kept by prepareText or measureText; in .xls records its characters after
     * their option byte (1 when each character takes two bytes), the count being written before.
     */
    public int writeText() {
        if (xlsRecords) {
            String text = pendingText != null ? pendingText : "";
            pendingText = null;
            writeByteText(text, new com.selnotia.border.util.BoolHolder(), true);
            return text.length();
        }
        int count = writeString(pendingText);
        pendingText = null;
        return count;
    }

    public int writeString() {
        return writeText();
    }

    public void clearString() {
        pendingText = null;
    }

    /**
     * Keeps text, cut to max characters, for writeText and returns its length in characters.
     */
    public int measureText(String text, int max) {
        pendingText = text == null || text.length() <= max ? text : text.substring(0, max);
        return text == null ? 0 : Math.min(text.length(), max);
    }

    public int measureText(com.selnotia.util.TextBuffer text, int max) {
        return measureText(text == null ? null : text.toString(), max);
    }

    /* ---- bit groups, colors and byte text ---- */

    /**
     * Writes the 32 bits collected by bits and clears it for the next group.
     */
    public void writeBits(com.selnotia.ss.records.BitWriter bits) {
        writeInt(bits.getBits());
        bits.clear();
    }

    /**
     * Writes the bits collected by bits as a 16-bit flag record and clears it.
     */
    public void writeBitRecord(com.selnotia.ss.records.BitWriter bits) {
        writeShort(bits.getBits());
        bits.clear();
    }

    /**
     * The palette index that stands for color; fallback gives it when color is null or has no
     * index (0 when both are missing).
     */
    public int writeRef(com.selnotia.border.CellRef color, com.selnotia.border.CellRef fallback) {
        if (color != null && color.index >= 0)
            return color.index;
        return fallback != null ? fallback.index : 0;
    }

    /**
     * Writes the text kept by prepareText as byte text: a flag byte (1 when each character takes
     * one byte) and the characters. compressed tells the caller which form was written.
     */
    public void writeBoolHolder(com.selnotia.border.util.BoolHolder compressed) {
        String text = pendingText != null ? pendingText : "";
        pendingText = null;
        writeByteText(text, compressed, false);
    }

    /**
     * Writes text as its length in characters (16 bits) and its byte text.
     */
    public void writeByteBuf(com.selnotia.util.TextBuffer text) {
        writeShort(text.length());
        writeByteText(text.toString(), new com.selnotia.border.util.BoolHolder(), false);
    }

    private void writeByteText(String text, com.selnotia.border.util.BoolHolder compressed, boolean wideFlag) {
        boolean oneByte = true;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) > 0xFF)
                oneByte = false;
        compressed.set(oneByte);
        put(oneByte != wideFlag ? 1 : 0);
        for (int i = 0; i < text.length(); i++) {
            if (oneByte)
                put(text.charAt(i));
            else
                writeShort(text.charAt(i));
        }
    }
}
