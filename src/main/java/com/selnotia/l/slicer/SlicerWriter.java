/*
 * Writes the sheet's slicers, taken from its picture list, either as an XML slicers part or as
 * binary records. Both paths read SlicerStyle fields under the same pairing that SlicerReader
 * uses, so caption is written as cache and styleName as caption.
 */
package com.selnotia.l.slicer;

import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 *
 *         <?xml version="1.0" encoding="utf-8" standalone="yes" ?>
 *         <slicers xmlns="http://schemas.microsoft.com/office/spreadsheetml/2009/9/main">
 *         <slicer name="Year 1" cache="Slicer_Year" caption="Year" startItem="14" columnCount="2" showCaption="1" level="1" style="SlicerStyleLight1" lockedPosition="0" rowHeight="288000"/>
 *         </slicers>
 */
public class SlicerWriter {
    /**
     * name, cache and caption are always written, and so is rowHeight; startItem and level are
     * left out when their field is 0.
     */
    public void writeXml(StringWriter writer, SheetImpl sheet) {
        XmlWriter xmlWriter = new XmlWriter(writer);
        xmlWriter.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>");
        xmlWriter.openElement("slicers");
        xmlWriter.writeStringAttribute("xmlns", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");

        for (SlicerStyle slicerStyle : sheet.getPictures()) {
            xmlWriter.openElement("slicer");
            xmlWriter.writeStringAttribute("name", slicerStyle.name);
            xmlWriter.writeStringAttribute("cache", slicerStyle.caption);
            xmlWriter.writeStringAttribute("caption", slicerStyle.styleName);

            if (slicerStyle.columnCount != 0) {
                xmlWriter.writeIntAttribute("startItem", slicerStyle.columnCount);
            }
            if (slicerStyle.startColumn != 0) {
                xmlWriter.writeIntAttribute("level", slicerStyle.startColumn);
            }
            xmlWriter.writeIntAttribute("rowHeight", slicerStyle.rowHeight);
            xmlWriter.closeElement();
        }
        xmlWriter.closeElement();
    }

    /**
     * The slicer records sit between an opening record and a closing record, and each slicer is
     * followed by an empty record; readBinary passes over all three of these kinds.
     */
    public void writeBinary(RecordWriter writer, SheetImpl sheet) throws IOException {
        //slicers begin
        writer.setRecordType(1115);
        writer.flushBuffer();

        for (SlicerStyle slicerStyle : sheet.getPictures()) {
            String name = slicerStyle.name;
            String cache = slicerStyle.caption;
            String caption = slicerStyle.styleName;
            String style = slicerStyle.rowStriped;

            // The mask bits match readBinary: 1 for showCaption, 2 when styleName is non-empty, 4
            // when rowStriped is non-empty and 8 for hidden. For example, showCaption true with
            // styleName "Title" and no style gives 3.
            int mask = 0;
            if (slicerStyle.showCaption) {
                mask |= 1;
            }

            // This local tracks whether the styleName string is written, not the showCaption
            // field.
            boolean showCaption = false;
            if (caption != null && caption.length() > 0) {
                showCaption = true;
                mask |= 2;
            }

            boolean useStyle = false;
            if (style != null && style.length() > 0) {
                useStyle = true;
                mask |= 4;
            }
            if (slicerStyle.hidden) {
                mask |= 8;
            }
            int startItem = slicerStyle.columnCount;
            int columnCount = slicerStyle.columnWidth;

            int level = slicerStyle.startColumn;
            int rowHeight = slicerStyle.rowHeight;

            //slicer
            writer.setRecordType(1083);
            // Only the low byte is stored; the highest bit used is 8, so no bit is lost.
            writer.writeFlag((byte) mask);

            writer.writeInt(startItem);
            writer.writeInt(columnCount);
            writer.writeInt(level);
            writer.writeInt(rowHeight);

            writer.writeUnicodeString(name);
            writer.writeUnicodeString(cache);
            // The optional strings are written only when their bits are set, and in bit order,
            // which is how readBinary decides what to read.
            if (showCaption) {
                writer.writeUnicodeString(caption);
            }
            if (useStyle) {
                writer.writeUnicodeString(style);
            }

            writer.flushBuffer();
            writer.setRecordType(1084);
            writer.flushBuffer();
        }

        //slicers end
        writer.setRecordType(1116);
        writer.flushBuffer();
    }
}
