/*
 * Reads a pivot area from its XML element into a PivotFieldState2. Attributes are read through a
 * NamedValueCursor, and any attribute that is absent keeps the default set first. The references
 * child builds one reference per reference element, with an item index for each x element. The
 * cursor is reloaded from the reader at each element entered, so selectByKey sees that element's
 * attributes. Type and axis text is mapped to numbers case-insensitively, and unknown text gives
 * 0.
 */
package com.selnotia.ss.pivot;

import com.selnotia.rules.NamedValueCursor;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.ss.CellRange;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;

import java.io.IOException;
import java.util.Iterator;

public class PivotAreaXmlReader {

    PivotAreaXmlReader() {}

    /**
     * Defaults match what PivotAreaWriter leaves out: area type 1, dataOnly true, outline true,
     * the other flags false and axis 0; field, offset and fieldPosition are not reset and keep
     * earlier values when absent.
     */
    private void resetDefaults(PivotFieldState2 pa) {
        pa.setLevel(1);
        pa.setHidden(true);
        pa.setSelected(false);
        pa.setLocked(false);
        pa.setHighlighted(false);
        pa.setEnabled(false);
        pa.setPrinted(true);
        pa.setEditable(false);
        pa.setFormat(0);
    }

    /**
     * Maps a name to an area type number, matching areaTypeName in PivotAreaWriter; null or an
     * unknown name gives 0 (none), not the default 1.
     */
    private short parseAreaType(String typeText) {
        if (typeText != null) {
            if (typeText.equalsIgnoreCase("none")) {
                return 0;
            }
            if (typeText.equalsIgnoreCase("normal")) {
                return 1;
            }
            if (typeText.equalsIgnoreCase("data")) {
                return 2;
            }
            if (typeText.equalsIgnoreCase("all")) {
                return 3;
            }
            if (typeText.equalsIgnoreCase("origin")) {
                return 4;
            }
            if (typeText.equalsIgnoreCase("button")) {
                return 5;
            }
            if (typeText.equalsIgnoreCase("topRight")) {
                return 6;
            }
        }
        return 0;
    }

    /**
     * Axis names map to the bit values 1, 2, 4 and 8; null or unknown text gives 0.
     */
    private short parseAxis(String axisText) {
        if (axisText != null) {
            if (axisText.equalsIgnoreCase("axisNone")) {
                return 0;
            }
            if (axisText.equalsIgnoreCase("axisRow")) {
                return 1;
            }
            if (axisText.equalsIgnoreCase("axisCol")) {
                return 2;
            }
            if (axisText.equalsIgnoreCase("axisPage")) {
                return 4;
            }
            if (axisText.equalsIgnoreCase("axisValues")) {
                return 8;
            }
        }
        return 0;
    }

    /**
     * Only references child elements are handled and others are passed over; the same pa it was
     * given is returned.
     */
    protected PivotFieldState2 readPivotArea(PivotFieldState2 pa, XmlReader reader, NamedValueCursor attrCursor) throws XlsException, XmlException, IOException {
        readPivotAreaAttributes(pa, reader, attrCursor);
        Iterator it = reader.elements().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String name = (String) it.next();
            switch (name) {
                case "references":
                    readReferences(pa, reader, attrCursor);
                    break;
                default:
                    break;
            }
        }
        return pa;
    }

    private void readPivotAreaAttributes(PivotFieldState2 pa, XmlReader reader, NamedValueCursor attrCursor) throws XlsException, XmlException, IOException {
        // Loads this element's attributes before any are selected; resetDefaults runs next, so
        // absent attributes fall back to the defaults.
        attrCursor.load(reader);
        resetDefaults(pa);
        if (attrCursor.selectByKey("field")) {
            pa.setIndex(attrCursor.asInt());
        }
        if (attrCursor.selectByKey("type")) {
            String typeText = attrCursor.getCurrentValue();
            pa.setLevel(parseAreaType(typeText));
        }
        if (attrCursor.selectByKey("dataOnly")) {
            pa.setHidden(attrCursor.asBoolean());
        }
        if (attrCursor.selectByKey("labelOnly")) {
            pa.setSelected(attrCursor.asBoolean());
        }
        if (attrCursor.selectByKey("grandRow")) {
            pa.setLocked(attrCursor.asBoolean());
        }
        if (attrCursor.selectByKey("grandCol")) {
            pa.setHighlighted(attrCursor.asBoolean());
        }
        if (attrCursor.selectByKey("cacheIndex")) {
            pa.setEnabled(attrCursor.asBoolean());
        }
        if (attrCursor.selectByKey("outline")) {
            pa.setPrinted(attrCursor.asBoolean());
        }
        // The offset text is parsed as a cell range reference and stored with setStyle.
        if (attrCursor.selectByKey("offset")) {
            String value = attrCursor.getCurrentValue();
            CellRange range = new ReferenceParser().parseRange(value);
            pa.setStyle(range);
        }
        if (attrCursor.selectByKey("collapsedLevelsAreSubtotals")) {
            pa.setEditable(attrCursor.asBoolean());
        }
        if (attrCursor.selectByKey("axis")) {
            String axisText = attrCursor.getCurrentValue();
            pa.setFormat(parseAxis(axisText));
        }
        // fieldPosition is taken as given, without the axis check that the binary reader applies.
        if (attrCursor.selectByKey("fieldPosition")) {
            pa.setWidth(attrCursor.asInt());
        }
    }

    private void readReferences(PivotFieldState2 pa, XmlReader reader, NamedValueCursor cursor) throws XlsException, XmlException, IOException {
        cursor.load(reader);
        // count is required: when it is missing, refCount stays -1 and the file is rejected with
        // InvalidFile, while 0 is accepted.
        int refCount = -1;
        if (cursor.selectByKey("count")) {
            refCount = cursor.asInt();
        }
        if (refCount < 0) {
            throw new XlsException("InvalidFile");
        }
        Iterator it = reader.elements().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String name = (String) it.next();
            // Reloads the cursor so that selectByKey sees the attributes of the child element just
            // entered.
            cursor.load(reader);
            switch (name) {
                case "reference":
                    // Defaults: field -1, count 0 and selected true, since the writer omits
                    // selected when it is true.
                    long fieldId = -1;
                    int count = 0;
                    boolean selected = true;
                    if (cursor.selectByKey("field")) {
                        // Parsed as a long because a field written as 4294967294 does not fit an
                        // int; the cast at findItem turns it into -2.
                        fieldId = Long.parseLong(cursor.getCurrentValue());
                    }
                    if (cursor.selectByKey("count")) {
                        count = cursor.asInt();
                    }
                    if (cursor.selectByKey("selected")) {
                        selected = cursor.asBoolean();
                    }
                    // findItem gets the reference for this field and selection, and setIndex
                    // stores the count, as the binary reader does.
                    IndexedItem ref = pa.findItem((int) fieldId, selected);
                    ref.setIndex(count);
                    Iterator it2 = reader.elements().iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        String name2 = (String) it2.next();
                        cursor.load(reader);
                        switch (name2) {
                            case "x":
                                // Each x element adds its v value as an item index through
                                // fieldId, so an x without v passes the previous value again, or
                                // the field id for the first one.
                                if (cursor.selectByKey("v")) {
                                    fieldId = cursor.asInt();
                                }
                                ref.setFormat((int) fieldId);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
