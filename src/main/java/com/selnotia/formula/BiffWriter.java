package com.selnotia.formula;

/**
 * Writes the tokens of a formula in the binary form of an xls file, or of an xlsb file.
 */
public class BiffWriter extends RecordWriter {
    private final boolean xlsb;

    /**
     * The book that the formula belongs to; a reference into it needs no external sheet.
     */
    public Object book;

    /**
     * Set when the formula is written in the newer record format.
     */
    public boolean newFormat;

    /**
     * Option bits of the formula being written.
     */
    public int options;

    public BiffWriter(boolean xlsb) {
        this.xlsb = xlsb;
    }

    public boolean isXlsb() {
        return xlsb;
    }

    public void writeType(short code) {
        writeByte(code);
    }

    public void writeTokenCode(int code) {
        writeByte(code);
    }

    public void writeOpcode(int code) {
        writeByte(code);
    }

    public void writePtg(int code) {
        writeByte(code);
    }

    public void writeWord(int value) {
        writeShort(value);
    }

    public void writeFlags(int flags) {
        writeShort(flags);
    }

    /**
     * Writes count zero bytes.
     */
    public void skip(int count) {
        for (int i = 0; i < count; i++)
            writeByte(0);
    }
}
