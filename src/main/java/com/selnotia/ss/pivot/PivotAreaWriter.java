/*
 * Writes a pivot area's state in two forms: writePivotArea emits a pivotArea XML element with
 * attributes and a references list, and writeBinaryPivotArea emits a record sequence. The binary
 * sequence is a 247 header. If there are references, 249 with the count follows, then for each
 * reference a 251 header, a 382/383 pair per item index and 252, then 250. Record 248 ends the
 * sequence. PivotAreaBinaryReader walks records in this order. Both forms leave out the reference
 * list when the state's rank is zero or less.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.util.XmlWriter;

import java.io.IOException;

public class PivotAreaWriter {

    protected void writePivotArea(PivotFieldState2 pa, XmlWriter writer) {
        writer.startElement("pivotArea");
        writeAttributes(pa, writer);
        writeReferences(pa, writer);
        writer.endElement();
    }

    /**
     * An attribute is written only when it differs from the value a reader assumes when it is
     * absent. These defaults must match resetDefaults in PivotAreaXmlReader: type 1, dataOnly
     * true, outline true, the other flags false and axis 0.
     */
    private void writeAttributes(PivotFieldState2 pa, XmlWriter writer) {
        int field = pa.getLevel();
        // A negative level leaves the field attribute out.
        if (field >= 0) {
            writer.writeIntAttributeIfChanged("field", field, -1);
        }
        int type = pa.getStep();
        // Type 1 is normal, the default, and is left out; other values go through areaTypeName.
        if (type != 1) {
            writer.writeRawAttribute("type", areaTypeName(type));
        }
        writer.writeBooleanAttributeIfChanged("dataOnly", pa.isVisible(), true);
        writer.writeBooleanAttributeIfChanged("labelOnly", pa.isSelected(), false);
        writer.writeBooleanAttributeIfChanged("grandRow", pa.isLocked(), false);
        writer.writeBooleanAttributeIfChanged("grandCol", pa.isHighlighted(), false);
        writer.writeBooleanAttributeIfChanged("cacheIndex", pa.isEnabled(), false);
        writer.writeBooleanAttributeIfChanged("outline", pa.isPrinted(), true);
        writer.writeBooleanAttributeIfChanged("collapsedLevelsAreSubtotals", pa.isEditable(), false);

        int axis = pa.getFormat();
        // Axis 0 is the default and is left out; values without a name fall back to axisNone.
        if (axis != 0) {
            writer.writeStringAttribute("axis", axisName(axis));
        }
        // fieldPosition is written for every area, even when it is 0.
        writer.writeRawIntAttribute("fieldPosition", pa.getWidth());
    }

    /**
     * Axis values are the bit values 1, 2, 4 and 8 rather than a sequence; 3 or any other unlisted
     * value maps to axisNone, the same as 0.
     */
    private String axisName(int axisValue) {
        switch (axisValue) {
            case 0:
                return "axisNone";
            case 1:
                return "axisRow";
            case 2:
                return "axisCol";
            case 4:
                return "axisPage";
            case 8:
                return "axisValues";
            default:
                return "axisNone";
        }
    }

    /**
     * Inverse of parseAreaType in PivotAreaXmlReader for 0 to 6; an unknown number becomes normal
     * here, while the reader maps unknown text to 0.
     */
    private String areaTypeName(int areaType) {
        switch (areaType) {
            case 0:
                return "none";
            case 1:
                return "normal";
            case 2:
                return "data";
            case 3:
                return "all";
            case 4:
                return "origin";
            case 5:
                return "button";
            case 6:
                return "topRight";
            default:
                return "normal";
        }
    }

    private void writeReferences(PivotFieldState2 pa, XmlWriter writer) {
        // getRank gives the number of references, and each one is fetched by position with
        // getItemAt.
        int referenceCount = pa.getRank();
        if (referenceCount > 0) {
            writer.startElement("references");
            writer.writeRawAttribute("count", String.valueOf(referenceCount));
            for (int i = 0; i < referenceCount; i++) {
                writer.startElement("reference");
                IndexedItem ref = pa.getItemAt(i);
                int fieldIdx = ref.isPrinted();
                // 4294967294 is -2 read as an unsigned 32-bit number, the same value the binary
                // form stores for a negative index; PivotAreaXmlReader parses it as a long and
                // casts it back to -2.
                if (fieldIdx < 0) {
                    // negative field indexes are written as 0xFFFFFFFE
                    writer.writeRawAttribute("field", "4294967294");
                } else {
                    writer.writeRawAttribute("field", String.valueOf(fieldIdx));
                }
                int indexCount = ref.getRank();
                writer.writeRawAttribute("count", String.valueOf(indexCount));
                // selected is written only when false, since true is its default.
                writer.writeBooleanAttributeIfChanged("selected", ref.getWidth(), true);
                for (int j = 0; j < indexCount; j++) {
                    writer.startElement("x");
                    // ref.setWidth(j) yields the j-th item index; one x element is written per
                    // index.
                    writer.writeRawAttribute("v", String.valueOf(ref.setWidth(j)));
                    writer.endElement();
                }
                writer.endElement();
            }
            writer.endElement();
        }
    }

    /**
     * The header is an int field, then a byte area type, a byte of single flags, and a short with
     * the axis in bits 0-3 and the field position from bit 4.
     */
    protected void writeBinaryPivotArea(PivotFieldState2 pa, RecordWriter writer) throws IOException {
        int field = pa.getLevel();
        byte areaType = (byte) pa.getStep();
        // Bits of dataOnlyFlag: visible 0x01, selected 0x02, locked 0x04, highlighted 0x08,
        // enabled 0x10, printed 0x20, editable 0x80; 0x40 is never set here, so hasOffsetRange is
        // false and no offset range is written.
        byte dataOnlyFlag = 0x00;
        int flags = 0;
        if (pa.isVisible()) {
            dataOnlyFlag |= 0x01;
        }
        if (pa.isSelected()) {
            dataOnlyFlag |= 0x02;
        }
        if (pa.isLocked()) {
            dataOnlyFlag |= 0x04;
        }
        if (pa.isHighlighted()) {
            dataOnlyFlag |= 0x08;
        }
        if (pa.isEnabled()) {
            dataOnlyFlag |= 0x10;
        }
        if (pa.isPrinted()) {
            dataOnlyFlag |= 0x20;
        }
        boolean hasOffsetRange = (dataOnlyFlag & 0x40) != 0;
        if (pa.isEditable()) {
            dataOnlyFlag |= 0x80;
        }
        byte axis = (byte) pa.getFormat();

        // Shift binds tighter than |, so with flags 0, axis 2 and position 3 give 2 | (3 << 4) =
        // 0x32.
        int grfbrt = flags | axis | pa.getWidth() << 4;

        // pivot area header
        writer.setRecordType(247);
        writer.writeInt(field);
        writer.writeByte(areaType);
        writer.writeByte(dataOnlyFlag);
        writer.writeShort((short) grfbrt);
        // Each record is written as setRecordType, its payload, then flushBuffer.
        writer.flushBuffer();

        writeBinaryReferences(pa, writer);

        // end of the pivot area
        writer.setRecordType(248);
        writer.flushBuffer();
    }

    private void writeBinaryReferences(PivotFieldState2 pa, RecordWriter writer) throws IOException {
        int referenceCount = pa.getRank();
        if (referenceCount > 0) {
            // reference list, started with its count
            writer.setRecordType(249);
            writer.writeInt(referenceCount);
            writer.flushBuffer();

            for (int i = 0; i < referenceCount; i++) {
                IndexedItem ref = pa.getItemAt(i);

                int fieldIdx = ref.isPrinted();
                int indexCount = ref.getRank();
                // Every reference header is written with flags0 = 1, the byPosition bit.
                int flags0 = 1;

                // A negative field index is stored as -2.
                if (fieldIdx < 0) {
                    fieldIdx = -2;
                }

                boolean byPosition = (flags0 & 0x01) != 0;
                boolean relative = (flags0 & 0x02) != 0;
                boolean dataField = (flags0 & 0x04) != 0;
                boolean defaultStyle = (flags0 & 0x08) != 0;
                boolean applyNumberFormatting = (flags0 & 0x10) != 0;
                boolean applyFontData = (flags0 & 0x20) != 0;
                boolean applyProtection = (flags0 & 0x40) != 0;
                boolean applyBorder = (flags0 & 0x80) != 0;
                boolean applyPatterns = (flags0 & 0x100) != 0;
                boolean applyAlignment = (flags0 & 0x200) != 0;
                boolean applyVerticalText = (flags0 & 0x400) != 0;
                boolean applyCellDiffStyle = (flags0 & 0x800) != 0;

                byte flags1 = 0x00;
                // Only the selected bit (0x01) of the byte flags is ever set.
                if (ref.getWidth()) {
                    flags1 |= 0x01;
                }
                boolean applyNewProtection = (flags1 & 0x02) != 0;
                boolean applyNewAlignment = (flags1 & 0x04) != 0;

                // reference header
                writer.setRecordType(251);
                writer.writeInt(fieldIdx);
                writer.writeInt(indexCount);
                writer.writeShort((short) flags0);
                writer.writeByte(flags1);
                writer.flushBuffer();

                for (int j = 0; j < indexCount; j++) {
                    // referenced item index
                    writer.setRecordType(382);
                    int itemIdx = ref.setWidth(j);
                    writer.writeInt(itemIdx);
                    writer.flushBuffer();

                    // Each 382 item record is followed by an empty 383 record, which the binary
                    // reader skips.
                    writer.setRecordType(383);
                    writer.flushBuffer();
                }

                // end of the reference
                writer.setRecordType(252);
                writer.flushBuffer();
            }

            // end of the reference list
            writer.setRecordType(250);
            writer.flushBuffer();
        }
    }
}
