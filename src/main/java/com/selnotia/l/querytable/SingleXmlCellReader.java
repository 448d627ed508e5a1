/*
 * Loads single XML-mapped cells into the sheet's list objects, from either the XML form or the
 * binary record stream. In XML, readCells finds each singleXmlCell element and readCell takes its
 * id, r and connectionId attributes, handing any xmlCellPr child to readCellProps, which fills an
 * XmlCellProps that includes the nested xmlPr values. In binary, readBinary walks records until
 * the type is -1 and carries the current cell from one record to the next: one record creates the
 * cell, later ones attach its properties and a final one adds it to the sheet. The record layouts
 * mirror those written by SingleXmlCellWriter.writeBinary.
 */
package com.selnotia.l.querytable;

import com.selnotia.rules.NamedValueCursor;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;

import java.io.IOException;

public class SingleXmlCellReader {
    /**
     * The switch passes over any child other than singleXmlCell.
     */
    public void readCells(XmlReader xmlReader, SheetImpl sheet) throws XlsException, IOException, XmlException {

        for (String elem : xmlReader.elements()) {
            switch (elem) {
                case "singleXmlCell":
                    readCell(xmlReader, sheet);
                    break;
            }
        }
    }

    /**
     * An absent attribute leaves its field at the Java default of 0 or null. The cell is added
     * only after its children are read, so it goes in with props already set when an xmlCellPr
     * child exists.
     */
    private void readCell(XmlReader xmlReader, SheetImpl sheet) throws XlsException, IOException, XmlException {
        NamedValueCursor map = new NamedValueCursor(sheet.workbook.getContext());
        map.load(xmlReader);
        SingleXmlCell singleXmlCell = new SingleXmlCell();

        if (map.selectByKey("id")) {
            singleXmlCell.id = map.asInt();
        }
        if (map.selectByKey("r")) {
            // The r text is parsed into a range and copied corner by corner into the sheet's
            // CellRange2 type.
            CellRange range = new ReferenceParser().parseRange(map.getCurrentValue());
            singleXmlCell.range = new CellRange2(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn());
        }
        if (map.selectByKey("connectionId")) {
            singleXmlCell.connectionId = map.asInt();
        }

        for (String elem : xmlReader.elements()) {
            switch (elem) {
                case "xmlCellPr":
                    readCellProps(xmlReader, sheet, singleXmlCell);
                    break;
            }
        }
        sheet.getListObjects().add(singleXmlCell);
    }

    /**
     * Each call replaces any earlier props with a new XmlCellProps whose id starts at -1.
     */
    private void readCellProps(XmlReader xmlReader, SheetImpl sheet, SingleXmlCell singleXmlCell) throws XlsException, IOException, XmlException {
        NamedValueCursor map = new NamedValueCursor(sheet.workbook.getContext());
        map.load(xmlReader);
        singleXmlCell.props = new XmlCellProps();

        if (map.selectByKey("id")) {
            singleXmlCell.props.id = map.asInt();
        }
        if (map.selectByKey("uniqueName")) {
            singleXmlCell.props.uniqueName = map.getCurrentValue();
        }
        for (String elem : xmlReader.elements()) {
            switch (elem) {
                case "xmlPr":
                    // The same cursor is reloaded for the xmlPr element, replacing the xmlCellPr
                    // attributes it held.
                    map.load(xmlReader);
                    if (map.selectByKey("mapId")) {
                        singleXmlCell.props.mapId = map.asInt();
                    }
                    if (map.selectByKey("xpath")) {
                        singleXmlCell.props.xpath = map.getCurrentValue();
                    }
                    if (map.selectByKey("xmlDataType")) {
                        // Adds the xs_ prefix that the enum constants carry, so "int" becomes
                        // xs_int; Enum.valueOf throws IllegalArgumentException for a value with no
                        // matching constant.
                        String type = "xs_" + map.getCurrentValue();
                        singleXmlCell.props.dataType = Enum.valueOf(XmlDataType.class, type);
                    }

                    break;
            }
        }
    }

    public void readBinary(RecordReader reader, SheetImpl sheet) throws XlsException, IOException {
        // Holds the cell being built and is shared by the record cases below, so records must
        // arrive in the writer's order, with the range record before the properties and end
        // records.
        SingleXmlCell singleXmlCell = null;

        while (true) {
            reader.nextRecord();
            int id = reader.getRecordType();
            // A record type of -1 ends the stream.
            if (id == -1) {
                break;
            }
            switch (id) {
                // These record types carry nothing this reader keeps and are passed over.
                case 37:
                case 38:
                case 341:
                case 342:
                case 346:
                case 348:
                case 350:
                case 3072:
                    break;
                // Reads sixteen ints in the order writeBinary writes them: first row, last row,
                // first column, last column, a version, the cell id, two ints, the flag mask, six
                // ints and the connection id. Only the first row, first column, cell id, mask and
                // connection id are taken from them.
                case 343:
                {
                    int firstRow = reader.readInt();
                    reader.readInt();
                    int firstColumn = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    int cellId = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    int flags = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    int connectionId = reader.readInt();

                    // Each string is read as a length followed by that much data, which keeps the
                    // reader aligned through all six strings.
                    reader.readStringData(null, 0, reader.readInt());
                    reader.readStringData(null, 0, reader.readInt());
                    reader.readStringData(null, 0, reader.readInt());
                    reader.readStringData(null, 0, reader.readInt());
                    reader.readStringData(null, 0, reader.readInt());
                    reader.readStringData(null, 0, reader.readInt());

                    boolean locked = false;
                    boolean hidden = false;
                    if ((flags & 1) != 0) {
                        locked = true;
                    }
                    if ((flags & 2) != 0) {
                        hidden = true;
                    }
                    boolean rows = false;
                    if ((flags & 4) != 0) {
                        rows = true;
                    }

                    boolean skipColumn = false;
                    if ((flags & 8) != 0) {
                        skipColumn = true;
                    }
                    boolean multiCell = false;
                    if ((flags & 16) != 0) {
                        multiCell = true;
                    }

                    singleXmlCell = new SingleXmlCell();
                    singleXmlCell.id = cellId;
                    // The range is built from the first row and column alone.
                    singleXmlCell.range = new CellRange2(firstRow, firstColumn);
                    singleXmlCell.connectionId = connectionId;
                    break;

                }
                case 344:
                {
                    // Adds the cell created by the most recent range record.
                    sheet.getListObjects().add(singleXmlCell);
                    break;

                }
                case 345:
                {
                    // Reads the single int that the writer stores in this record.
                    int b = reader.readInt();

                    break;

                }
                case 347:
                {
                    // Six ints and then six strings, matching the writer; only the first int and
                    // the first string are kept, as the property id and uniqueName.
                    int id1 = reader.readInt();
                    int id2 = reader.readInt();
                    int b1 = reader.readInt();
                    int b2 = reader.readInt();
                    int b3 = reader.readInt();
                    int b4 = reader.readInt();

                    TextBuffer style = reader.readStringData(null, 0, reader.readInt());
                    TextBuffer style2 = reader.readStringData(null, 0, reader.readInt());
                    TextBuffer style3 = reader.readStringData(null, 0, reader.readInt());
                    TextBuffer style4 = reader.readStringData(null, 0, reader.readInt());
                    TextBuffer style5 = reader.readStringData(null, 0, reader.readInt());
                    TextBuffer style6 = reader.readStringData(null, 0, reader.readInt());

                    // A null buffer gives a null uniqueName.
                    String uniqueName = style != null ? style.toString() : null;

                    // Replaces any props set by an earlier record for this cell.
                    singleXmlCell.props = new XmlCellProps();
                    singleXmlCell.props.id = id1;
                    singleXmlCell.props.uniqueName = uniqueName;
                    break;

                }
                case 349:
                {
                    // Needs an earlier properties record, since the values go into
                    // singleXmlCell.props.
                    int mapId = reader.readInt();
                    int flags = reader.readInt();
                    boolean showInvalid = false;
                    if ((flags & 2) != 0) {
                        showInvalid = true;
                    }
                    int dataType = reader.readInt();

                    String xpath = reader.readString();

                    singleXmlCell.props.mapId = mapId;
                    singleXmlCell.props.xpath = xpath;
                    // fromCode turns an unknown code into xs_string.
                    singleXmlCell.props.dataType = XmlDataType.fromCode(dataType);
                    break;

                }
                default:
                    // Any other record type is handed to printRecordId.
                    reader.printRecordId(id);
            }
        }
    }
}
