package com.selnotia.spreadsheet;

import com.selnotia.formula.FormulaCodec;
import com.selnotia.ss.Workbook;
import com.selnotia.style.RichString;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes records of the Workbook stream of an .xls file (BIFF8) for a book. A record is begun
 * with its type, filled with little-endian values and ended: endRecord writes the 4-byte header
 * (type and size) and the data, the data past 8224 bytes going on in CONTINUE records. A string
 * is written with 8-bit characters where every character fits in a byte, else in UTF-16; formulas
 * are encoded by the book's formula codec for this format.
 */
public class SheetWriter
{
    private static final int MAX_DATA = 8224;
    private static final int CONTINUE = 0x003C;
    /** The code of the .xls format among the formula codec's file formats. */
    private static final short XLS_FORMAT = 5;

    private final Workbook workbook;
    private final OutputStream output;
    /**
     * Scratch text in which the string of a record is built before writeRichString writes it.
     */
    public final RichString text = new RichString();
    private int recordType = -1;
    private byte[] data = new byte[256];
    private int length;
    /** The string that prepareString keeps for writeStringBody. */
    private String prepared;
    private FormulaCodec codec;
    private byte[] encoded;
    private int encodedLength;

    public SheetWriter(Workbook workbook, OutputStream output)
    {
        this.workbook = workbook;
        this.output = output;
    }

    public Workbook getWorkbook()
    {
        return workbook;
    }

    /**
     * The value of an option flag of a record: 1 when it is set.
     */
    public static int flagValue(boolean flag)
    {
        return flag ? 1 : 0;
    }

    /**
     * Starts a record of the given type; the data written until endRecord belongs to it.
     */
    public void beginRecord(int type)
    {
        recordType = type;
        length = 0;
    }

    /**
     * Writes the record begun last to the output.
     */
    public void endRecord() throws IOException
    {
        int offset = 0;
        int type = recordType;
        do {
            int size = Math.min(length - offset, MAX_DATA);
            output.write(type);
            output.write(type >> 8);
            output.write(size);
            output.write(size >> 8);
            output.write(data, offset, size);
            offset += size;
            type = CONTINUE;
        } while (offset < length);
        recordType = -1;
        length = 0;
    }

    private void put(int value)
    {
        if (length == data.length) {
            byte[] grown = new byte[data.length * 2];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        data[length++] = (byte) value;
    }

    public void writeByte(byte value)
    {
        put(value);
    }

    public void writeShort(short value)
    {
        put(value);
        put(value >> 8);
    }

    public void writeInt(int value)
    {
        writeShort((short) value);
        writeShort((short) (value >> 16));
    }

    /**
     * Writes a row index, 16 bits in this format.
     */
    public void writeRowIndex(int row)
    {
        writeShort((short) row);
    }

    /**
     * Writes a column index, 8 bits in this format.
     */
    public void writeColIndex(int col)
    {
        writeByte((byte) col);
    }

    /**
     * Keeps s, cut to max characters, for writeStringBody and returns its length in characters.
     */
    public int prepareString(String s, int max)
    {
        prepared = s == null ? "" : s.length() > max ? s.substring(0, max) : s;
        return prepared.length();
    }

    /**
     * Writes the characters of the string kept by prepareString, after their option byte.
     */
    public void writeStringBody()
    {
        writeChars(prepared != null ? prepared : "");
        prepared = null;
    }

    /**
     * Writes a string as its length in characters (16 bits), an option byte and its characters.
     */
    public void writeString(String s)
    {
        writeShort((short) s.length());
        writeChars(s);
    }

    public void writeRichString(RichString s)
    {
        writeString(s.toString());
    }

    private void writeChars(String s)
    {
        boolean wide = false;
        for (int i = 0; i < s.length() && !wide; i++)
            wide = s.charAt(i) > 0xFF;
        put(wide ? 1 : 0);
        for (int i = 0; i < s.length(); i++) {
            if (wide)
                writeShort((short) s.charAt(i));
            else
                put(s.charAt(i));
        }
    }

    /**
     * Encodes the formula for writeEncoded and returns the size of its tokens; 0 for no formula.
     */
    public int encodeFormula(DrawObject formula, int rowOffset, int colOffset, int flags)
    {
        encodedLength = 0;
        if (formula == null)
            return 0;
        if (codec == null)
            codec = workbook.calcEngine().createCodec(workbook, XLS_FORMAT);
        codec.writeFormula(formula, rowOffset, colOffset, flags, 2048);
        encoded = codec.getBuffer();
        encodedLength = codec.getRecordSize();
        return codec.getFormulaLength();
    }

    /**
     * Writes the formula that encodeFormula encoded last.
     */
    public void writeEncoded()
    {
        for (int i = 0; i < encodedLength; i++)
            put(encoded[i]);
    }
}
