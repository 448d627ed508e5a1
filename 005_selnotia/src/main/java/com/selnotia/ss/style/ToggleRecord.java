package com.selnotia.ss.style;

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

    public ToggleRecord() {
    }

    public boolean hasValue() {
        return !(locked == null) || !(hidden == null);
    }

    public ToggleRecord(RecordReader r) throws ReadException, IOException {
        FlagReader v = r.readBits();
        v.skip(1);
        locked = v.readFlag();
        v.skip(5);
        hidden = v.readFlag();
        v.skip(24);
    }

    public void write(RecordWriter writer) throws Exception {
        FlagWriter v = new FlagWriter();
        v.pad(1);
        v.writeFlag(locked);
        v.pad(5);
        v.writeFlag(hidden);
        v.pad(24);
        writer.writeBits(v);
    }
}
