/*
 * Reads VML shape elements of a sheet into checkbox shape objects and records the XML needed to
 * write them back. storeShapeXml serializes a shapetype and keys it by its id in the writer's
 * extraTables. readControlShape later looks up that entry using the shape's type reference, so
 * shapetypes must be stored before the shapes that refer to them. Checkbox, Drop and List client
 * data are handed to dedicated parsers. Any other shape becomes a CheckBoxObject holding its own
 * serialized XML, its anchor taken from x:ClientData, and its shape id and text. Serialization and
 * anchor parsing failures are printed and do not stop reading.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.ShapeGroup;

import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import com.selnotia.util.XlsException;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Reads VML shapes and applies their properties to shape objects.
 */
public class VmlShapeReader {

    /**
     * Stores the original xml of a shapetype for later use.
     * @param node
     * @param sheet
     * @param writer
     * @throws XlsException 
     */
    public void storeShapeXml(Element node, SheetImpl sheet, SheetDrawingWriter writer) throws XlsException {
        String id = XmlHelper.attribute(node, "id");

        // Every stored shapetype is registered under the same type value, 201, whatever it
        // contains.
        writer.shapeTypes.put(id, "201");

        StringWriter buf = new StringWriter();
        try {
            // The node is serialized with a default identity transformer.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(node), new StreamResult(buf));
            String results = buf.toString();
            // Keeps only the text after the first "?>", which removes the XML declaration the
            // transformer writes before the element.
            String xml = results.substring(results.indexOf("?>") + 2);
            writer.extraTables.put(id, xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readControlShape(Element node, SheetImpl sheet, Relationships relationships, SheetDrawingWriter writer) throws XlsException {
        String id = XmlHelper.attribute(node, "type");

        // Drops the first character of the type reference, so "#_x0000_t201" becomes
        // "_x0000_t201", the key under which storeShapeXml stored the shapetype.
        id = id.substring(1);
        String type = getObjectType(node);
        if (type != null){
            // Checkboxes and drop-down or list controls are parsed completely by their own
            // parsers, so none of the steps below run for them.
            if (type.equalsIgnoreCase("Checkbox")) {
                VmlCheckboxParser parser = new VmlCheckboxParser();
                parser.setSheet(node, sheet);
                parser.parseCheckbox(node,null,null,null);
                return;
            } else if (type.equalsIgnoreCase("Drop") || type.equalsIgnoreCase("List")) {
                ControlShapeParser parser = new ControlShapeParser();
                parser.bindSheet(node, sheet);
                parser.parseControl(node, null,null, null);
                return;                                
            }
        }
        // Any other shape is added to the sheet's drawing container as a checkbox object before
        // its properties are read.
        ShapeGroup set = sheet.getDrawingContainer();
        ControlAnchor anchor = new ControlAnchor();
        set.getSheet().layoutChanged();
        CheckBoxObject checkbox = new CheckBoxObject(sheet, anchor);
        checkbox.initialize();
        set.add(checkbox);
        set.refresh();
        // Starts as kind 20; applyClientData changes this to 11 only for the Checkbox object type.
        checkbox.objectKind = 20;
        // Copies the relationships only when there is at least one.
        if (relationships != null && relationships.size() > 0)
            checkbox.linkRelationships = new Relationships(relationships);
        int shapeId = ShapeTextParser.parseShapeId(node);
        String content = ShapeTextParser.getShapeText(shapeId, sheet);
        // A shape id of -1 means none was found, and the object then keeps its own id.
        if (shapeId != -1) {
            checkbox.setShapeId(shapeId);
        }
        if (content != null) {
            checkbox.setText(content);
        }

        //store the whole shape xml to write it out later
        StringWriter buf = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(node), new StreamResult(buf));
            String results = buf.toString();
            // The serialized shape becomes rawXml, which ShapeTypeWriter writes back unchanged in
            // place of a generated shape.
            String xml = results.substring(results.indexOf("?>") + 2);
            checkbox.rawXml = xml;
            
            // Uses the shapetype stored earlier for this type, if any, as the override written
            // before the shape.
            if (writer.extraTables.containsKey(id)) {
                checkbox.shapeXmlOverride = (String)writer.extraTables.get(id);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        applyStyle(checkbox, node);

        applyNoop(checkbox, node);

        linkImage(checkbox, node, relationships, sheet);
        // Reads the object type and the x:Anchor cell position from the client data.
        applyClientData(checkbox, node);

        applyTextbox(checkbox, node);
    }

    /**
     * Only when imagedata has an o:relid that exists in the relationships is a path under
     * xl/drawings/, built from that relationship's id, added to the workbook warnings.
     */
    private void linkImage(CheckBoxObject shape, Element node, Relationships relationships, SheetImpl sheet) {
        Element imageData = XmlHelper.child(node, "v:imagedata");
        if (imageData == null)
            return;
        String r = XmlHelper.attribute(imageData, "o:relid");
        if (r != null && relationships != null) {
            Relationship relationship = relationships.get(r);
            if (relationship != null)
                sheet.workbook.getWarnings().add(OoxmlPartBase.resolvePartPath("xl/drawings/", relationship.getId()));
        }
    }

    /**
     * Returns null when the shape has no x:ClientData element or the element has no ObjectType.
     */
    private String getObjectType(Element node) {
        Element clientData = XmlHelper.child(node, "x:ClientData");
        if (clientData == null)
            return null;
        String type = XmlHelper.attribute(clientData, "ObjectType");
        return type;

    }

    /**
     * Reads the textbox style into a map, using the same parsing as the shape style.
     */
    private void applyTextbox(CheckBoxObject shape, Element node) {
        Element textBox = XmlHelper.child(node, "v:textbox");
        if (textBox == null)
            return;

        Hashtable h = parseStyle(XmlHelper.attribute(textBox, "style"));
        applyLayoutFlow(shape, h);
    }

    private void applyLayoutFlow(CheckBoxObject shape, Hashtable h) {
        String vert = (String) h.get("mso-layout-flow-alt");
        String horz = (String) h.get("layout-flow");

        if ((vert == null)) {
            if ((horz != null) && horz.equalsIgnoreCase("vertical")) {
                //vertical layout flow is not applied
            }
        }
    }

    /**
     * Does nothing without x:ClientData; otherwise it sets the object kind from ObjectType and
     * applies the anchor.
     */
    private void applyClientData(CheckBoxObject shape, Element node) {
        Element clientData = XmlHelper.child(node, "x:ClientData");
        if (clientData == null)
            return;
        String type = XmlHelper.attribute(clientData, "ObjectType");
        if (type != null) {
            ShapeObject shobj = shape.shapeObject;
            if (!type.equalsIgnoreCase("Button") && type.equalsIgnoreCase("Checkbox")) {
                shape.objectKind = 11;
                shobj.objectType = 11;
            }
        }

        Element moveWithCell = XmlHelper.child(clientData, "x:MoveWithCells");
        Element sizeWithCell = XmlHelper.child(clientData, "x:SizeWithCells");
        Element anchorElem = XmlHelper.child(clientData, "x:Anchor");
        // applyAnchor reports its own failures, so a missing x:Anchor element does not stop the
        // remaining steps.
        applyAnchor(shape, anchorElem);

        Element halign = XmlHelper.child(clientData, "x:TextHAlign");
        Element valign = XmlHelper.child(clientData, "x:TextVAlign");
    }

    /**
     * Converts each cell width or height with /1440*96 and stores the pixel offset as 1024ths of a
     * column or 256ths of a row; a width of 1440 gives 96 pixels, so a left offset of 48 becomes
     * 512. A zero width or height gives offset 0. The placement multiplies the pixel offsets by
     * 9525, the number of EMUs per pixel at 96 DPI.
     */
    public void scaleAnchor(ControlAnchor anchor, DoubleRect productAnchor, IntRect pixelAnchor) {
        //set the offsets within the anchor cells
        if (productAnchor.leftWidth == 0L)
            anchor.firstColumnOffset = 0;
        else
            anchor.firstColumnOffset = (short)(int)(pixelAnchor.left * 1024.0 / (int)(productAnchor.leftWidth / 1440.0 * 96.0));
        // The column width is truncated to whole pixels before dividing, while the row heights
        // below keep their fractional pixels.
        if (productAnchor.rightWidth == 0L)
            anchor.lastColumnOffset = 0;
        else
            anchor.lastColumnOffset = (short)(int)(pixelAnchor.right * 1024.0 / (int)(productAnchor.rightWidth / 1440.0 * 96.0));
        if (productAnchor.topHeight == 0L)
            anchor.firstRowOffset = 0;
        else {
            anchor.firstRowOffset = (short)(int)(pixelAnchor.top * 256.0 / (productAnchor.topHeight / 1440.0 * 96.0));
        }
        if (productAnchor.bottomHeight == 0L)
            anchor.lastRowOffset = 0;
        else
            anchor.lastRowOffset = (short)(int)((long)(pixelAnchor.bottom * 256.0) / (productAnchor.bottomHeight / 1440.0 * 96.0));
        // The placement rectangle holds the four pixel offsets in EMUs, not the cell positions.
        anchor.placement = new IntRect((int)(pixelAnchor.left * 9525.0), (int)(pixelAnchor.top * 9525.0),
                (int)(pixelAnchor.right * 9525.0), (int)(pixelAnchor.bottom * 9525.0));
    }

    private void applyAnchor(CheckBoxObject shape, Element node) {
        try {
            String str = XmlHelper.textOf(node);
            str = str.trim();
            // The anchor text lists left column, left offset, top row, top offset, right column,
            // right offset, bottom row and bottom offset, so fewer than eight values raise an
            // exception that the catch below reports.
            String[] s = str.split(",");

            //set the shape column and row
            ControlAnchor anchor = (ControlAnchor)shape.getAnchor();
            int topRow = Integer.parseInt(s[2].trim());
            int leftCol = Integer.parseInt(s[0].trim());
            int bottomRow = Integer.parseInt(s[6].trim());
            int rightCol = Integer.parseInt(s[4].trim());
            // Negative row or column indexes are clamped to 0.
            if (topRow < 0)
                topRow = 0;
            if (bottomRow < 0)
                bottomRow = 0;
            if (leftCol < 0)
                leftCol = 0;
            if (rightCol < 0)
                rightCol = 0;

            anchor.setFirstRow(topRow);
            anchor.setFirstColumn(leftCol);
            anchor.setLastRow(bottomRow);
            anchor.setLastColumn(rightCol);

            //set the offsets
            IntRect pixelAnchor = new IntRect();
            // Offsets are parsed as ints and cast to short, so values outside the short range wrap
            // around.
            short topOffset = (short)Integer.parseInt(s[3].trim());
            short leftOffset = (short)Integer.parseInt(s[1].trim());
            short bottomOffset = (short)Integer.parseInt(s[7].trim());
            short rightOffset = (short)Integer.parseInt(s[5].trim());
            pixelAnchor.setBounds(leftOffset, topOffset, rightOffset, bottomOffset);

            DoubleRect productAnchor = new DoubleRect();
            // The parent list fills the anchor cells' widths and heights, which scaleAnchor needs
            // for its ratios.
            shape.parentList.measureAnchor(anchor, productAnchor);
            scaleAnchor(anchor, productAnchor, pixelAnchor);

            shape.setAnchor(anchor);
        } catch (Exception e) {
            // A parse failure leaves the anchor partly updated and skips setAnchor.
            e.printStackTrace();
        }
    }

    private void applyVisibility(CheckBoxObject shape, Hashtable h) {

        String visibility = (String) h.get("visibility");
    }

    private void applyStyle(CheckBoxObject shape, Element node) {
        String style = XmlHelper.attribute(node, "style");
        Hashtable h = parseStyle(style);
        applyVisibility(shape, h);
    }

    private void applyNoop(CheckBoxObject shape, Element node) {
    }

    /**
     * Splits a CSS-like style on ';' and each entry at its first ':', trimming both sides; entries
     * without ':' are ignored, and a null style gives an empty table.
     */
    private Hashtable parseStyle(String style) {
        Hashtable h = new Hashtable();
        if (style != null) {
            String[] entries = style.split(";");
            for (String entry : entries) {
                int index = entry.indexOf(':');
                if (index >= 0) {
                    String key = entry.substring(0, index).trim();
                    String value = entry.substring(index + 1).trim();
                    // When a key repeats, the last value wins.
                    h.put(key, value);
                }
            }
        }

        return h;
    }
}
