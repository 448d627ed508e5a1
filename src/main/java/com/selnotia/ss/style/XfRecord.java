package com.selnotia.ss.style;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

/**
 * Holds nullable font and cell fields read from a fixed byte layout; write emits the same fields
 * in the same order. Nulls map to sentinels: a parent of -1, a weight other than 400 or 700, and a
 * colour of 255.
 */
public class XfRecord {
    public Integer parentIndex;
    public final ToggleRecord protection;
    public Integer fillIndex;
    public Integer indent;
    public Boolean bold;
    public Integer colorIndex;

    public XfRecord() {
        protection = new ToggleRecord();
    }

    public boolean hasValue() {
        return !(parentIndex == null) || protection.hasValue() || !(bold == null) || !(colorIndex == null) || !(fillIndex == null) || !(indent == null);
    }

    public XfRecord(RecordReader r) throws ReadException, IOException {
        parentIndex = r.readNullableInt(-1);
        protection = new ToggleRecord(r);
        // Weights 400 and 700 set bold; any other value leaves it null, which write emits as -1.
        int fontWeight = r.readShort();
        switch (fontWeight) {
            case 400:
                bold = false;
                break;
            case 700:
                bold = true;
                break;
            default:
                bold = null;
                break;
        }
        // These two skipped bytes match the -1 short that write emits; the trailing skipped byte
        // matches its final zero byte.
        r.skip(2);
        int color = r.readUnsignedByte();
        this.colorIndex = (color == 255) ? null : color;
        this.fillIndex = r.readNullableByte(0);
        this.indent = r.readNullableByte(0);
        r.skip(1);
    }

    public void write(RecordWriter writer) throws Exception {
        writer.writeInt(parentIndex == null ? -1 : parentIndex.intValue());
        protection.write(writer);
        if (bold == null) {
            writer.writeShort((short)-1);
        } else {
            writer.writeShort((short)(bold.booleanValue() ? 700 : 400));
        }
        writer.writeShort((short)-1);
        writer.writeByte((byte)(colorIndex == null ? 255 : colorIndex.intValue()));
        writer.writeByte((fillIndex == null ? 0 : fillIndex.byteValue()));
        writer.writeByte((indent == null ? 0 : indent.byteValue()));
        writer.writeByte((byte)0);
    }
}
