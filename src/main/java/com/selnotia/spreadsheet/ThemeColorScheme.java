/*
 * Reads a theme's color scheme, either from a DOM element or by streaming through an XmlReader,
 * into one table that keys each slot color under several aliases. Each loader reads the twelve
 * scheme slots and turns a sysClr or srgbClr child into a color through readColor. Each then
 * copies the dk1 and dk2 colors to tx1 and tx2. The getColor overloads look up a slot by index
 * through slotNames, or by name with bg1 and bg2 falling back to lt1 and lt2. They return black
 * when the table is empty or a named slot is missing.
 */
package com.selnotia.spreadsheet;

import com.selnotia.opc.XmlHelper;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.awt.Color;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Element;

// Theme color scheme: maps the theme color slots to colors.
// Contains the following attributes
//     theme       - a theme name
//     colorScheme - a set of twelve colors
public class ThemeColorScheme {

//  The color scheme contains the following elements
//         a:dk1    - Dark 1 Color
//         a:lt1    - Light 1 Color
//         a:dk2    - Dark 2 Color
//         a:lt2    - Light 2 Color
//         a:accent1   - Accent 1
//         a:accent2   - Accent 2
//         a:accent3   - Accent 3
//         a:accent4   - Accent 4
//         a:accent5   - Accent 5
//         a:accent6   - Accent 6
//         a:hlink     - Hyperlink
//         a:folHlink  - Followed Hyperlink

    public enum ElementTag{
        /**
         * Element names the stream reader recognizes; of these, only themeElements, clrScheme, the
         * twelve slot names, sysClr and srgbClr are acted on here.
         */
        theme, themeElements, clrScheme,
        dk1, lt1, dk2, lt2, accent1, accent2, accent3, accent4, accent5, accent6, hlink, folHlink,
        sysClr, fontScheme, majorFont, minorFont, latin, ea, cs, font,
        fmtScheme, fillStyleLst, solidFill, schemeCl, gradFill, gsLst, gs, schemeClr, tint, satMod, lin, lnStyleLst, ln, effectStyleLst, bgFillStyleLst,
        objectDefaults, extraClrSchemeLst, srgbClr
    }

    public enum AttributeName{
        /**
         * Of these, only name and val are the attributes read here.
         */
        name, val, lastClr, typeface, script, rotWithShape, pos, ang, scaled
    }

    /**
     * Index order for getColor(int): index 0 maps to LIGHT_1 and index 1 to DARK_1, light before
     * dark, unlike the order of the scheme elements. Entries 12 and 13 are never reached, because
     * getColor returns white for any index above 11.
     */
    String[] slotNames =
            {
                    "LIGHT_1", "DARK_1", "LIGHT_2", "DARK_2",
                    "ACCENT_1", "ACCENT_2", "ACCENT_3", "ACCENT_4", "ACCENT_5", "ACCENT_6",
                    "HYPERLINK", "FOLLOWED_HYPERLINK",
                    "LIGHT_1", "LIGHT_2"
            };

    /**
     * Each slot color is stored under several keys, such as DARK_1, dk1 and tx1, so callers can
     * use either naming.
     */
    Hashtable colors = new Hashtable();
    String themeName;
    String schemeName;

    ThemeColorScheme() {}

    // load the shape color scheme data
    void loadFromElement(Element themeNode){
        // A null element leaves the table and both names unchanged.
        if (themeNode == null){
            return;
        }

        if (XmlHelper.hasAttribute(themeNode, "name"))
            themeName = XmlHelper.getAttribute(themeNode, "name");

        Element themeElements = XmlHelper.getChild(themeNode, "a:themeElements");
        Element colorScheme = XmlHelper.getChild(themeElements, "a:clrScheme");

        if (XmlHelper.hasAttribute(colorScheme, "name"))
            schemeName = XmlHelper.getAttribute(colorScheme, "name");

        Element color = XmlHelper.getChild(colorScheme, "a:dk1");
        Color c;
        if (color != null){
            c = readColor(color);
            colors.put("DARK_1", c); colors.put("dk1", c); colors.put("tx1", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:lt1");
        if (color != null){
            c = readColor(color);
            // lt1 is also stored as bg1, so getColor("bg1") finds it directly after this loader;
            // the stream loader does not store bg1, and getColor falls back to lt1 there.
            colors.put("LIGHT_1", c); colors.put("lt1", c); colors.put("bg1", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:dk2");
        if (color != null){
            c = readColor(color);
            colors.put("DARK_2", c); colors.put("dk2", c); colors.put("tx2", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:lt2");
        if (color != null){
            c = readColor(color);
            colors.put("LIGHT_2", c); colors.put("lt2", c); colors.put("bg2", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:accent1");
        if (color != null){
            c = readColor(color);
            colors.put("ACCENT_1", c); colors.put("accent1", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:accent2");
        if (color != null){
            c = readColor(color);
            colors.put("ACCENT_2", c); colors.put("accent2", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:accent3");
        if (color != null){
            c = readColor(color);
            colors.put("ACCENT_3", c); colors.put("accent3", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:accent4");
        if (color != null){
            c = readColor(color);
            colors.put("ACCENT_4", c); colors.put("accent4", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:accent5");
        if (color != null){
            c = readColor(color);
            colors.put("ACCENT_5", c); colors.put("accent5", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:accent6");
        if (color != null){
            c = readColor(color);
            colors.put("ACCENT_6", c); colors.put("accent6", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:hlink");
        if (color != null){
            c = readColor(color);
            colors.put("HYPERLINK", c); colors.put("hlink", c);
        }

        color = XmlHelper.getChild(colorScheme, "a:folHlink");
        if (color != null){
            c = readColor(color);
            colors.put("FOLLOWED_HYPERLINK", c); colors.put("folHlink", c);
        }
        
        // tx1 and tx2 are always rewritten from dk1 and dk2; if a scheme has no dk1, getColor
        // returns black and tx1 becomes black.
        colors.put("tx1", getColor("dk1"));
        colors.put("tx2", getColor("dk2"));
    }

    /**
     * Returns black when the slot holds neither sysClr nor srgbClr. If both are present, sysClr
     * wins.
     */
    private Color readColor(Element color) {
        Element child = XmlHelper.getChild(color, "a:sysClr");
        String string;
        if (child != null){
            string = XmlHelper.getAttribute(child, "val");
            // Only the keyword is used and lastClr is not read: window gives white, windowText
            // gives black, and any other value also gives white.
            if (string.equalsIgnoreCase("window")) // white background
                return new Color(0x00FFFFFF);
            else
            if (string.equalsIgnoreCase("windowText")) // text color
                return new Color(0x00000000);
            else
                return Color.WHITE;
        }

        child = XmlHelper.getChild(color, "a:srgbClr");
        int value;
        if (child != null){
            string = XmlHelper.getAttribute(child, "val");
            // The hex text goes through a long before the int cast, and new Color(int) keeps the
            // low 24 bits as opaque red, green and blue: FF8000 gives red 255, green 128 and blue
            // 0.
            value = (int)Long.parseLong(string, 16);
            return new Color(value);
        }

        return new Color(0);
    }

    // get the theme color for specified slot
    public Color getColor(int row) {
        // An empty table, whether before any load or after a failed one, gives black for every
        // index.
        if (colors.size()==0)
            return Color.BLACK;

        // Indexes 0 to 11 go through slotNames to the upper-case keys; for a slot the scheme
        // lacked, the lookup yields null.
        if (row > 11)
            return Color.WHITE;
        else
            return (Color)colors.get(slotNames[row]);
    }

    // get the theme color for specified slot
    public Color getColor(String slot) {
        // The lookup is exact first. On a miss, bg1 and bg2 in any letter case are retried as lt1
        // and lt2, and any other miss retries the same key.
        Color c = (Color)colors.get(slot);
        if (c == null){
            if (slot.equalsIgnoreCase("bg1"))
                slot = "lt1";
            else if (slot.equalsIgnoreCase("bg2"))
                slot = "lt2";
            c = (Color)colors.get(slot);
        }

        // Unknown slots give black; for example, getColor("accent9") returns Color.BLACK.
        return (c != null) ? c : Color.BLACK;
    }

    // load the theme from a stream; errors are ignored
    void loadFromStream(InputStream is) {
        // Any exception while reading, including a failed hex parse, ends loading silently and
        // keeps whatever slots were stored before it.
        try{
            XmlReaderFactory factory = new XmlReaderFactory();
            new NamespaceContext("http://schemas.openxmlformats.org/drawingml/2006/main");
            // The reader is created for the element and attribute enums, so names come back as
            // enum constants that the switches below compare.
            XmlReader xr = factory.createReader(ElementTag.class, AttributeName.class, is, null);

            // The root's attributes are scanned first, and a name attribute sets themeName from
            // the reader's text.
            Iterator iter = xr.attributeNames().iterator();
            while (iter.hasNext()){
                AttributeName an = (AttributeName)iter.next();
                switch (an) {
                    case name:
                        themeName = xr.text();
                        break;
                }
            }

            // The root's children are then walked; only themeElements is entered, and inside it
            // only clrScheme is loaded.
            iter = xr.childNames().iterator();
            while (iter.hasNext()){
                ElementTag et = (ElementTag)iter.next();
                switch (et) {
                    case themeElements:
                        Iterator iter2 = xr.childNames().iterator();
                        while (iter2.hasNext()){
                            ElementTag et2 = (ElementTag)iter2.next();
                            switch (et2) {
                                case clrScheme:
                                    loadScheme(xr);
                                    break;
                            }
                        }
                        break;
                }
            }
        }
        catch (Exception e) {
        }
    }

    private void loadScheme(XmlReader xr) throws XmlException {

        // Slot elements are matched by tag, and the switch skips any child it does not list.
        Iterator iter = xr.childNames().iterator();
        while (iter.hasNext()){
            ElementTag et = (ElementTag)iter.next();
            switch (et) {
                case dk1:
                    Color c = readColor(xr);
                    // Unlike the element loader, this path stores only the upper-case key and the
                    // scheme name, with no bg1 or bg2 aliases and no tx keys until the end.
                    colors.put("DARK_1", c); colors.put("dk1", c); break;
                case lt1:
                    c = readColor(xr);
                    colors.put("LIGHT_1", c); colors.put("lt1", c); break;
                case dk2:
                    c = readColor(xr);
                    colors.put("DARK_2", c); colors.put("dk2", c); break;
                case lt2:
                    c = readColor(xr);
                    colors.put("LIGHT_2", c); colors.put("lt2", c); break;
                case accent1:
                    c = readColor(xr);
                    colors.put("ACCENT_1", c); colors.put("accent1", c); break;
                case accent2:
                    c = readColor(xr);
                    colors.put("ACCENT_2", c); colors.put("accent2", c); break;
                case accent3:
                    c = readColor(xr);
                    colors.put("ACCENT_3", c); colors.put("accent3", c); break;
                case accent4:
                    c = readColor(xr);
                    colors.put("ACCENT_4", c); colors.put("accent4", c); break;
                case accent5:
                    c = readColor(xr);
                    colors.put("ACCENT_5", c); colors.put("accent5", c); break;
                case accent6:
                    c = readColor(xr);
                    colors.put("ACCENT_6", c); colors.put("accent6", c); break;
                case hlink:
                    c = readColor(xr);
                    colors.put("HYPERLINK", c); colors.put("hlink", c); break;
                case folHlink:
                    c = readColor(xr);
                    colors.put("FOLLOWED_HYPERLINK", c); colors.put("folHlink", c); break;
            }
        }

        // As in the element loader, tx1 and tx2 copy dk1 and dk2, and each is black when its
        // source is missing.
        colors.put("tx1", getColor("dk1"));
        colors.put("tx2", getColor("dk2"));
    }

    /**
     * Returns black when no sysClr or srgbClr child carries a val attribute, as the
     * element-based overload does when neither child is present.
     */
    private Color readColor(XmlReader xr) throws XmlException {
        // The first sysClr or srgbClr child with a val attribute decides the color, and other
        // children are passed over.
        Iterator iter = xr.childNames().iterator();
        while (iter.hasNext()){
            ElementTag et = (ElementTag)iter.next();
            switch (et) {
                case sysClr:
                    Iterator iter2 = xr.attributeNames().iterator();
                    while (iter2.hasNext()){
                        AttributeName an = (AttributeName)iter2.next();
                        switch (an) {
                            case val:
                                String val = xr.text();
                                // Same mapping as the element overload: window gives white,
                                // windowText gives black, and any other keyword gives white.
                                if (val.equalsIgnoreCase("window")) // white background
                                    return new Color(0x00FFFFFF);
                                else
                                if (val.equalsIgnoreCase("windowText")) // text color
                                    return new Color(0x00000000);
                                else
                                    return Color.WHITE;
                        }
                    }
                    // A sysClr without val falls through to the next child instead of returning.
                    break;
                case srgbClr:
                    iter2 = xr.attributeNames().iterator();
                    while (iter2.hasNext()){
                        AttributeName an = (AttributeName)iter2.next();
                        switch (an) {
                            case val:
                                String val = xr.text();
                                // The text is parsed as a long and cast to int as in the element
                                // overload; text that is not hex throws NumberFormatException,
                                // which loadFromStream catches.
                                int c = (int)Long.parseLong(val, 16);
                                return new Color(c);
                        }
                    }
                    break;
            }
        }

        return new Color(0);
    }
}
