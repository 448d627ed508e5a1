/*
 * Holds two optional protection flags and converts them to and from a packed bit field of a
 * record. The reading constructor fills both flags from a BitReader, and write packs them back
 * with padding into a BitWriter. hasValue reports whether either flag is set.
 */
package com.selnotia.ss.style;

import com.selnotia.ss.records.BitReader;
import com.selnotia.ss.records.BitWriter;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

/**
 * 32 bits in total: 1 skipped, locked, 5 skipped, hidden, 24 skipped. Reading and writing must use
 * the same offsets.
 */
public class ToggleRecord {
    public Boolean locked;
    public Boolean hidden;

    /**
     * Both flags start null here.
     */
    public ToggleRecord() {
    }

    public boolean hasValue() {
        // A record where both flags are null reports no value.
        return !(locked == null) || !(hidden == null);
    }

    public ToggleRecord(RecordReader r) throws ReadException, IOException {
        BitReader v = r.readBits();
        v.skipBits(1);
        locked = v.readBit();
        v.skipBits(5);
        hidden = v.readBit();
        v.skipBits(24);
    }

    public void write(RecordWriter writer) throws Exception {
        BitWriter v = new BitWriter();
        v.writePadding(1);
        v.writeNullableBit(locked);
        v.writePadding(5);
        v.writeNullableBit(hidden);
        v.writePadding(24);
        writer.writeBits(v);
    }
}
