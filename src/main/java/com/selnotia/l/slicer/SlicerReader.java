/*
 * Loads slicers into the sheet's picture list, from either XML parts or binary records. readParts
 * follows each slicer reference in a sheet's XML to its related part, opens that part from the
 * package and passes a reader over it to readSlicers, which creates one SlicerStyle per slicer
 * element and lets readSlicer copy its attributes. readBinary builds a SlicerStyle from each
 * slicer record instead. Attribute names and SlicerStyle field names do not line up one to one,
 * and both read paths and SlicerWriter use the same pairing, so any change must be made in all of
 * them together.
 */
package com.selnotia.l.slicer;

import com.selnotia.rules.NamedValueCursor;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationships;
import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.TableXmlReader;
import com.selnotia.ss.Workbook;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.io.IOException;
import java.io.InputStream;

public class SlicerReader {
    /**
     * Only the id attribute of each slicer element is used. It is a relationship id, and its
     * target is resolved against xl/worksheets and given a leading slash to form the part path.
     */
    public void readParts(PackageStore reader, XmlReader xmlReader, Relationships rels, Workbook book, SheetImpl sheet) throws XlsException, IOException, XmlException {
        for (String elem : xmlReader.elements()) {
            switch (elem) {
                case "slicer":
                    NamedValueCursor map = new NamedValueCursor(book.getContext());
                    map.load(xmlReader);
                    if (map.selectByKey("id")) {
                        InputStream stream = reader.openPart("/" + OoxmlPartBase.resolvePartPath("xl/worksheets", rels.get(map.getCurrentValue()).getTarget()));
                        // When openPart returns null the reference is passed over; an opened
                        // stream is closed in finally even if parsing throws.
                        if (stream != null) {
                            try {
                            XmlReaderFactory paser = new XmlReaderFactory();
                            NamespaceContext ns = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
                            ns.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                            ns.add("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
                            // The part is parsed with TableXmlReader's element and attribute sets
                            // and the workbook context.
                            XmlReader xtb = paser.createReader(TableXmlReader.TableElement.class, TableXmlReader.TableAttribute.class, stream, book.getContext());
                            readSlicers(xtb, book, sheet);
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each slicer element is read fully before its SlicerStyle is added to the sheet's pictures.
     */
    public void readSlicers(XmlReader xmlReader, Workbook book, SheetImpl sheet) throws XlsException, IOException, XmlException {
        for (String elem : xmlReader.elements()) {
            switch (elem) {
                case "slicer":
                    SlicerStyle slicerStyle = new SlicerStyle();
                    readSlicer(xmlReader, book, sheet, slicerStyle);
                    sheet.getPictures().add(slicerStyle);
                    break;
            }
        }
    }

    /**
     * Attributes map to fields as follows: cache to caption, caption to styleName, startItem to
     * columnCount, columnCount to columnWidth, level to startColumn, style to rowStriped and
     * lockedPosition to hidden, while name, showCaption and rowHeight keep their names. A missing
     * attribute leaves the field as a new SlicerStyle has it.
     */
    private void readSlicer(XmlReader xmlReader, Workbook book, SheetImpl sheet, SlicerStyle slicerStyle) throws XlsException, IOException, XmlException {
        NamedValueCursor map = new NamedValueCursor(book.getContext());
        map.load(xmlReader);
        if (map.selectByKey("name")) {
            slicerStyle.name = map.getCurrentValue();
        }
        if (map.selectByKey("cache")) {
            slicerStyle.caption = map.getCurrentValue();
        }

        if (map.selectByKey("caption")) {
            slicerStyle.styleName = map.getCurrentValue();
        }
        if (map.selectByKey("startItem")) {
            slicerStyle.columnCount = map.asInt();
        }
        if (map.selectByKey("columnCount")) {
            slicerStyle.columnWidth = map.asInt();
        }
        if (map.selectByKey("showCaption")) {
            slicerStyle.showCaption = map.asBoolean();
        }
        if (map.selectByKey("level")) {
            slicerStyle.startColumn = map.asInt();
        }
        if (map.selectByKey("style")) {
            slicerStyle.rowStriped = map.getCurrentValue();
        }
        if (map.selectByKey("lockedPosition")) {
            slicerStyle.hidden = map.asBoolean();
        }
        if (map.selectByKey("rowHeight")) {
            slicerStyle.rowHeight = map.asInt();
        }
    }

    /**
     * Reads until the record type is -1. Slicer records become SlicerStyle entries, the listed
     * types are passed over and any other type goes to printRecordId.
     */
    public void readBinary(RecordReader reader, SheetImpl sheet) throws XlsException, IOException {
        while (true) {
            reader.nextRecord();
            int id = reader.getRecordType();
            if (id == -1) {
                break;
            }
            switch (id) {
                case 37:
                case 38:
                case 1084:
                case 1115:
                case 1116:
                case 3072:
                    break;
                case 1083: {
                    boolean showCaption = false;
                    boolean rows = false;
                    boolean count = false;
                    boolean locked = false;
                    // The first byte is a bit mask: 1 sets showCaption, 2 means a style-name
                    // string follows, 4 means one more string follows and 8 sets locked. For
                    // example, 3 gives showCaption true and one extra string after the two fixed
                    // ones.
                    byte cache = reader.readByte();
                    if ((cache & 1) != 0) {
                        showCaption = true;
                    }
                    if ((cache & 2) != 0) {
                        rows = true;
                    }
                    if ((cache & 4) != 0) {
                        count = true;
                    }
                    if ((cache & 8) != 0) {
                        locked = true;
                    }
                    // Four ints and then two strings, in the order SlicerWriter.writeBinary writes
                    // them; the second string is stored as caption.
                    int startItem = reader.readInt();
                    int columnCount = reader.readInt();
                    int level = reader.readInt();
                    int rowHeight = reader.readInt();
                    String strName = reader.readString();
                    String caption = reader.readString();
                    String styleName = null;
                    // The optional strings are read only when their bits are set, and in the order
                    // 2 then 4, so the reader stays in step with the record.
                    if (rows) {
                        styleName = reader.readString();
                    }

                    String theme = null;
                    if (count) {
                        theme = reader.readString();
                    }

                    SlicerStyle slicerStyle = new SlicerStyle();
                    slicerStyle.name = strName;
                    slicerStyle.caption = caption;
                    slicerStyle.styleName = styleName;
                    // Uses the same pairing as readSlicer: startItem goes to columnCount,
                    // columnCount to columnWidth, level to startColumn, the second optional string
                    // to rowStriped and locked to hidden.
                    slicerStyle.columnCount = startItem;
                    slicerStyle.columnWidth = columnCount;
                    slicerStyle.showCaption = showCaption;
                    slicerStyle.startColumn = level;
                    slicerStyle.rowStriped = theme;
                    slicerStyle.hidden = locked;
                    slicerStyle.rowHeight = rowHeight;

                    sheet.getPictures().add(slicerStyle);

                    break;

                }
                default:
                    reader.printRecordId(id);
            }
        }
    }
}
