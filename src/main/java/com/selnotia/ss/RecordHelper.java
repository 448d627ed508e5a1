package com.selnotia.ss;

import com.selnotia.border.CellRef;

/**
 * Writes the values of a style set that take more than one field.
 */
public class RecordHelper {

    /**
     * Writes a colour as its palette index and its RGB value, each as 32 bits; -1 stands for an
     * unknown value.
     */
    public static void writeFormula(RecordWriter writer, CellRef color) {
        writer.writeInt(color != null ? color.index : -1);
        writer.writeInt(color != null ? color.rgb : -1);
    }
}
