/*
 * Writes the sheet's single XML-mapped cells, either as an XML part or as binary records. writeXml
 * emits one singleXmlCell element per cell with nested xmlCellPr and xmlPr children and formats
 * the range through formatRef. writeBinary puts all cells between two payload-free records and
 * writes a fixed sequence of records for each cell, whose layouts SingleXmlCellReader.readBinary
 * reads back. Both paths dereference each cell's props and its dataType, so every cell needs both
 * set.
 */
package com.selnotia.l.querytable;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;

public class SingleXmlCellWriter {
    /**
     * The caller's StringWriter receives the whole part, starting with a raw XML declaration.
     */
    public void writeXml(StringWriter writer, SheetImpl sheet) {
        XmlWriter xmlWriter = new XmlWriter(writer);
        xmlWriter.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>");
        xmlWriter.openElement("singleXmlCells");
        xmlWriter.writeStringAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");

        CellRange2 range;
        // The nesting is singleXmlCell, then xmlCellPr, then xmlPr, closed by the three
        // closeElement calls in reverse order.
        for (SingleXmlCell singleXmlCell : sheet.getListObjects()) {
            range = singleXmlCell.range;

            xmlWriter.openElement("singleXmlCell");

            xmlWriter.writeIntAttribute("id", singleXmlCell.id);
            xmlWriter.writeStringAttribute("r", formatRef(range));
            xmlWriter.writeIntAttribute("connectionId", singleXmlCell.connectionId);

            xmlWriter.openElement("xmlCellPr");
            xmlWriter.writeIntAttribute("id", singleXmlCell.props.id);
            xmlWriter.writeStringAttribute("uniqueName", singleXmlCell.props.uniqueName);

            xmlWriter.openElement("xmlPr");
            xmlWriter.writeIntAttribute("mapId", singleXmlCell.props.mapId);
            xmlWriter.writeStringAttribute("xpath", singleXmlCell.props.xpath);

            // Drops the three-character xs_ prefix from the constant name, so xs_dateTime is
            // written as dateTime; readCellProps adds the prefix back.
            String type = singleXmlCell.props.dataType.name();
            type = type.substring(3);
            xmlWriter.writeStringAttribute("xmlDataType", type);

            xmlWriter.closeElement();
            xmlWriter.closeElement();

            xmlWriter.closeElement();
        }
        xmlWriter.closeElement();
    }

    /**
     * Builds the r attribute text from all four corners; readCell parses it back with
     * ReferenceParser.
     */
    private String formatRef(CellRange2 range) {
        TextBuffer text = new TextBuffer();
        CellRef.appendAreaAddress(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn(), false, false, false, false, false, text);
        return text.toString();
    }

    /**
     * Every record here follows the same pattern of setRecordType, field writes and flushBuffer,
     * and some records have no fields at all.
     */
    public void writeBinary(RecordWriter writer, SheetImpl sheet) throws IOException, XlsException {
        writer.setRecordType(341);
        writer.flushBuffer();

        CellRange2 range;
        for (SingleXmlCell singleXmlCell : sheet.getListObjects()) {
            range = singleXmlCell.range;

            // All four corners are written, though the binary reader keeps only the first row and
            // column.
            int row = range.getFirstRow();
            int endRow = range.getLastRow();
            int col = range.getFirstColumn();
            int endCol = range.getLastColumn();

            int version = 2;
            int id = singleXmlCell.id;

            int pr2 = 0;
            int pr3 = 0;
            int pr4 = -1;
            int pr5 = -1;
            int pr6 = -1;
            int pr6x = -1;
            int pr7 = -1;
            int pr8 = -1;

            int connModule = singleXmlCell.connectionId;

            boolean showRowStripes = false;
            boolean showHeader = true;

            // With showRowStripes false, showHeader true and skipColumn false, mask always comes
            // out as 2.
            int mask = 0;
            if (showRowStripes) {
                mask |= 1;
            }
            if (showHeader) {
                mask |= 2;
            }
            boolean showTotal = (mask & 4) != 0;
            boolean skipColumn = false;
            if (skipColumn) {
                mask |= 8;
            }
            boolean multiCell = (mask & 16) != 0;

            String dxdVal = null;
            String fillVar = null;
            String pr5x = null;
            String pr6Val = null;
            String pr7Val = null;
            String pr8Val = null;

            // The field order must match the sixteen ints and six strings that
            // SingleXmlCellReader.readBinary reads for this record: the cell id is sixth, the mask
            // ninth and the connection id last.
            writer.setRecordType(343);
            writer.writeInt(row);
            writer.writeInt(endRow);
            writer.writeInt(col);
            writer.writeInt(endCol);

            writer.writeInt(version);

            writer.writeInt(id);

            writer.writeInt(pr2);
            writer.writeInt(pr3);

            writer.writeInt(mask);
            writer.writeInt(pr4);
            writer.writeInt(pr5);
            writer.writeInt(pr6);
            writer.writeInt(pr6x);
            writer.writeInt(pr7);
            writer.writeInt(pr8);
            writer.writeInt(connModule);

            writer.writeString(dxdVal);
            writer.writeString(fillVar);
            writer.writeString(pr5x);
            writer.writeString(pr6Val);
            writer.writeString(pr7Val);
            writer.writeString(pr8Val);

            writer.flushBuffer();

            // A one-int record; the reader reads this value and does not keep it.
            int reserved = 1;
            writer.setRecordType(345);
            writer.writeInt(reserved);
            writer.flushBuffer();

            // The locals are reused for the properties record: id becomes props.id, and fillVar
            // carries uniqueName as the first of six strings, with the other five null.
            dxdVal = null;
            id = singleXmlCell.props.id;
            fillVar = singleXmlCell.props.uniqueName;
            pr5 = 0;
            pr6 = -1;
            pr7 = -1;
            pr8 = -1;
            int pr9 = 0;

            writer.setRecordType(347);

            writer.writeInt(id);
            writer.writeInt(pr5);

            writer.writeInt(pr6);
            writer.writeInt(pr7);
            writer.writeInt(pr8);
            writer.writeInt(pr9);

            writer.writeString(fillVar);
            writer.writeString(dxdVal);
            writer.writeString(dxdVal);
            writer.writeString(dxdVal);
            writer.writeString(dxdVal);
            writer.writeString(dxdVal);
            writer.flushBuffer();

            int mapId = singleXmlCell.props.mapId;

            // Bit 2 is always set, so mask is 2; the binary reader tests that same bit.
            mask = 0;
            if (true) {
                mask |= 2;
            }
            // The binary record stores the enum code, not its name, and readBinary maps it back
            // with XmlDataType.fromCode.
            int dataType = singleXmlCell.props.dataType.code;
            String xpath = singleXmlCell.props.xpath;

            writer.setRecordType(349);
            writer.writeInt(mapId);

            writer.writeInt(mask);
            writer.writeInt(dataType);
            writer.writeUnicodeString(xpath);
            writer.flushBuffer();

            // Three empty records follow, then the record that makes the reader add the cell, so
            // that record must stay last for each cell.
            writer.setRecordType(350);
            writer.flushBuffer();

            writer.setRecordType(348);
            writer.flushBuffer();

            writer.setRecordType(346);
            writer.flushBuffer();

            writer.setRecordType(344);
            writer.flushBuffer();
        }

        //single xmls end
        writer.setRecordType(342);
        writer.flushBuffer();
    }
}
