/*
 * Keeps the tables of one sheet in a list and walks that list to find a table by its top-left
 * cell, rename header columns, collect names, and reapply or mark column formulas. It also reads a
 * styles resource bundled with the classes. load walks the root's children, turning each dxf into
 * a FormatProperties appended to dxfs, and each tableStyle into a TableStyle whose elements point
 * into dxfs by position and which is registered on the workbook by name. Because table style
 * elements look up dxfs by index, the dxfs section must come before tableStyles in the resource.
 * Color, border, pattern, rotation and number format values are converted by the helper methods at
 * the end.
 */
package com.selnotia.spreadsheet;

import com.selnotia.TableColumn;
import com.selnotia.style.ColorUtil;
import com.selnotia.style.RgbColor;
import com.selnotia.style.ThemeColor;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlEscaper;
import com.selnotia.opc.XmlHelper;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import com.selnotia.ss.Workbook;

public class StyleSheet {
    /**
     * Raw list that should hold only SpreadsheetTable objects; every accessor casts its elements,
     * so anything else stored here makes them throw ClassCastException.
     */
    private ArrayList styles = new ArrayList();
    /**
     * Sheet whose workbook supplies the palette, number formats and table style registry used
     * while loading.
     */
    SheetImpl context;
    
    public StyleSheet(SheetImpl context) {
        this.context = context;
    }
    
    public SpreadsheetTable createTable(String name, StyleSource range) {
        // The number passed to the constructor is two more than the table count before the add,
        // e.g. with three tables held the new one gets 5; since removeTable lowers the count, a
        // number can be handed out again after a removal.
        SpreadsheetTable table = new SpreadsheetTable(name, range, 2+styles.size());
        table.setName(name);
        table.setRange(range);
        styles.add(table);
        return table;
    }
    
    public int size() {
        return styles.size();
    }
    
    /**
     * Appends as is, with no duplicate check and no number assigned here; the same table added
     * twice is held twice.
     */
    public void addTable(SpreadsheetTable table) {
        styles.add(table);
    }
    
    /**
     * List.remove drops only the first element equal to the argument; a table not held is ignored.
     */
    public void removeTable(SpreadsheetTable table) {
        styles.remove(table);
    }
    
    /**
     * The index is the position in insertion order, shifted by removals; out of range throws
     * IndexOutOfBoundsException.
     */
    public SpreadsheetTable getTable(int i) {
        return (SpreadsheetTable)styles.get(i);
    }
    
    public SpreadsheetTable findTable(int row, int col) {
        for (int i=0; i<styles.size(); i++) {
            SpreadsheetTable table = (SpreadsheetTable)styles.get(i);
            // The range is refreshed on each lookup so the comparison uses current bounds; only
            // the top-left cell matches, so a cell inside a table's body returns nothing for that
            // table.
            Bounds range = table.refreshRange();
            if (range.getFirstRow()==row && range.getFirstCol()==col)
                return table;
        }
        // Reached when no table starts at the given cell.
        return null;
    }
    
    /**
     * The column of a table whose header cell is at row, col takes name.
     */
    public void renameColumn(int row, int col, String name) {
        // Every table is offered the rename; each table decides whether row, col is one of its
        // header cells.
        for (int i=0; i<styles.size(); i++) {
            ((SpreadsheetTable)styles.get(i)).renameColumn(row, col, name);
        }
    }
    
    /**
     * Appends each table name to names in list order and maps name to table; when two tables share
     * a name, names holds both but the map keeps the later table.
     */
    public void collectNames(ArrayList<String> names, HashMap<String, SpreadsheetTable> sheetNames) {
        for (int i=0; i<styles.size(); i++) {
            SpreadsheetTable table = (SpreadsheetTable)styles.get(i);
            String name = table.getName();
            names.add(name);
            sheetNames.put(name, table);
        }
    }
    
    /**
     * Runs over every column of every table; each TableColumn must be a Column or the cast throws
     * ClassCastException.
     */
    public void resolveColumnNames(Workbook book) {
        for (int ii=0; ii<styles.size(); ii++) {
            SpreadsheetTable t = (SpreadsheetTable)styles.get(ii);
            for (TableColumn tableColumn : t.getColumns()) {
                Column column = (Column)tableColumn;
                String formula = column.getRawFormula();
                // Null or empty raw formulas are skipped, so those columns keep whatever formula
                // state they had.
                if (formula!=null && formula.length()>0) {
                    column.setFormula(formula);
                }
                String subtotal = column.getLabel();
                // The label, when non-empty, is handed over as the subtotal formula; empty or null
                // labels are skipped the same way.
                if (subtotal!=null && subtotal.length()>0) {
                    column.setSubtotalFormula(subtotal);
                }
            }
        }
    }
    
    
    /**
     * Flags the parsed formula tokens and subtotal tokens of every column of every table as used;
     * a column whose tokens are null is skipped.
     */
    public void markStylesUsed() {
        for (int ii=0; ii<styles.size(); ii++) {
            SpreadsheetTable t = (SpreadsheetTable)styles.get(ii);
            for (TableColumn tableColumn : t.getColumns()) {
                Column column = (Column)tableColumn;
                DrawObject tokens = column.getFormulaTokens();
                if (tokens!=null)
                    tokens.setUsed();
                DrawObject subtotal = column.getSubtotalTokens();
                if (subtotal!=null)
                    subtotal.setUsed();
            }
        }
    }
    
    
    /**
     * Element names the reader is created with in load; the parsers switch on these constants, so
     * each spelling must match the XML local name exactly, case included.
     */
    public static enum ElementName {
        styleSheet,
        numFmts,numFmt,
        borders,border,top,left,right,bottom,horizontal,vertical,diagonal,color,
        fills,fill,patternFill,bgColor,fgColor,
        fonts,font,b,charset,condense,extend,family,name,i,outline,scheme,shadow,strike,sz,u,vertAlign,
        cellStyleXfs,
        xf,
        alignment,protection,
        cellStyles,cellStyle,
        cellXfs,
        colors,indexedColors,rgbColor,
        dxfs,dxf,
        extLst,
        
        rFont,gradientFill,stop,tableStyles,tableStyle,tableStyleElement
    }
    
    /**
     * Attribute names for the same reader; several spellings such as name, outline, horizontal,
     * vertical, top, bottom, left and right also exist in ElementName, and the two stay apart by
     * enum type.
     */
    public static enum AttributeName {
        numFmtId,formatCode,
        count,
        diagonalDown,diagonalUp,outline,
        style,
        patternType,
        val,
        applyAlignment,applyBorder,applyFill,applyFont,applyNumberFormat,applyProtection,
        borderId,
        fillId,
        fontId,
        pivotButton,quotePrefix,
        xfId,
        name,
        
        builtinId,
        iLevel,
        hidden,
        customBuiltin,
        horizontal,
        indent,
        justifyLastLine,
        readingOrder,
        relativeIndent,
        shrinkToFit,
        textRotation,
        vertical,
        wrapText,
        locked,
        
        rgb,
        type,top,bottom,left,right,degree,
        
        defaultTableStyle,defaultPivotStyle,pivot,dxfId,size,
        
        auto,indexed,theme,tint
    }
   
    /**
     * One FormatProperties per dxf, in file order; a table style element's dxfId is an index into
     * this list.
     */
    private ArrayList dxfs = new ArrayList();
    
    // Resolves a color element from its auto, indexed, rgb, theme and tint attributes.
    RgbColor parseColor(XmlReader xr) throws XmlException {
        // val holds the palette index; it stays 0 unless a branch below finds one, and it is what
        // the fallback after a parse error returns.
        int val = 0;
        String auto = null;
        String indexed = null;
        String rgb = null;
        String theme = null;
        String tint = null;
        // Attributes are only collected here; which one wins is decided by the order of the checks
        // below.
        for (Iterator iter = xr.attributeNames().iterator(); iter.hasNext(); ) {
            AttributeName name = (AttributeName)iter.next();
            switch(name) {
                case rgb:
                    rgb = xr.text();
                    break;
                case auto:
                    auto = xr.text();
                    break;
                case indexed:
                    indexed = xr.text();
                    break;
                case theme:
                    theme = xr.text();
                    break;
                case tint:
                    tint = xr.text();
                    break;
            }
        }
        
        try {
            // auto="1" wins over every other attribute and yields color 0.
            if (auto!=null && auto.equalsIgnoreCase("1"))
                return new RgbColor(0);
            // indexed comes next and returns at once, ignoring rgb, theme and tint; e.g. "64"
            // normalizes to 0, "65" to 1 and "80" to the default 0.
            if (indexed!=null) {
                val = normalizeIndex(Integer.parseInt(indexed),0);
                return new RgbColor(val);
            }
            int rgbval = -1;
            if (rgb!=null) {
                // Parsed as a long before narrowing, so an eight-digit hex value with the top bit
                // set, e.g. "FFFF0000", does not overflow; the cast keeps the low 32 bits as an
                // int. The nearest palette index is then looked up.
                rgbval = (int)Long.parseLong(rgb, 16);
                val = context.getBook().getPalette().findNearestIndex(rgbval, 8);
            }
            // A theme replaces any rgb result, since both rgbval and val are overwritten here.
            if (theme!=null) {
                rgbval = ThemeColor.paletteColor(Integer.parseInt(theme)).getRGB();
                val = context.getBook().getPalette().findNearestIndex(rgbval, 8);
            }
            if (tint!=null) {
                double d = Double.parseDouble(tint);
                double tinted = 1.0-d;
            
                
                context.getBook().getPalette().getRed(val);
                context.getBook().getPalette().getGreen(val);
                context.getBook().getPalette().getBlue(val);
                // The base color for tinting is the palette entry at val, unless rgb or theme
                // supplied an exact value, which is used instead.
                int color = context.getBook().getPalette().getColor(val);
                if (rgbval!=-1)	
                    color=rgbval;
                // ColorUtil.tint applies the parsed tint, and the nearest palette index is looked
                // up again for the tinted color.
                color = ColorUtil.tint(new Color(color), d).getRGB();
                val = context.getBook().getPalette().findNearestIndex(color, 8);
                RgbColor clr = new RgbColor(color, val);
                // With a theme, the result also keeps the theme number, the untinted value and the
                // tint alongside the tinted color.
                if (theme!=null)
                    return new ThemeColor(clr, Integer.parseInt(theme), rgbval, Double.parseDouble(tint));
            
                return clr;
            }
            // No tint: rgbval is still -1 when neither rgb nor theme was given.
            return new RgbColor(rgbval, val);
        } catch(NumberFormatException e) {
            // A non-numeric indexed, rgb, theme or tint value is printed, and the val found so far
            // is returned below.
            e.printStackTrace();
        }
        return new RgbColor(val);
    }
    
    /**
     * Index rule: values up to 63 pass through unchanged (negatives too), 64 and 65 map to 0 and
     * 1, and anything higher becomes def.
     */
    public static int normalizeIndex(int i, int def) {
        if (i<=63)
            return i;
        if (i<=65)
            return i-64;
        return def;
    }
    
    // Loads the differential formats and table styles of the bundled styles.xml.
    public void load() {
        // The stream is closed by try-with-resources; when the resource is absent nothing is
        // loaded and dxfs stays empty.
        try (InputStream in = getClass().getResourceAsStream("/com/selnotia/styles.xml")) {
            if (in!=null) {
                
                XmlReaderFactory xmlFactory = new XmlReaderFactory();
                NamespaceContext namespace = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
                {
                    namespace.add("r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                    namespace.add("mc","http://schemas.openxmlformats.org/markup-compatibility/2006");
                }

                XmlReader xr = xmlFactory.createReader(ElementName.class, AttributeName.class, in, null);
                
                
                
                // Top-level children are handled in document order; sections other than
                // tableStyles and dxfs fall through the switch untouched.
                for (Iterator iter = xr.childNames().iterator(); iter.hasNext(); ) {
                    ElementName name = (ElementName)iter.next();
                        
                    switch(name) {
                        case tableStyles:
                            parseTableStyles(xr);
                            break;
                        case dxfs:
                            parseDxfs(xr, context);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including NumberFormatException or IndexOutOfBoundsException from the
            // parsers, is printed and swallowed, so whatever was already added to dxfs and the
            // workbook stays.
            e.printStackTrace();
        }
    }
    
    private void parseDxfs(XmlReader xr, SheetImpl context) throws XlsException, XmlException {
        // The count attribute is read and its value dropped; the list grows by the dxf children
        // actually present.
        XmlHelper.readAttribute(xr, AttributeName.count);
        
        for (Iterator iter = xr.childElements(ElementName.dxf).iterator(); iter.hasNext(); ) {
            
            // A fresh FormatProperties per dxf keeps flags from one dxf out of the next.
            FormatProperties fp = new FormatProperties(context);
            parseDxf(xr, fp);
            dxfs.add(fp);
        }
    }
    
    /**
     * Fills one FormatProperties from the children of a dxf: each recognised child sets flags on
     * fp through setters and then stores its values, while unrecognised children leave fp
     * untouched. Numbers are parsed on the spot, so a bad value throws out of the whole load.
     */
    private void parseDxf(XmlReader xr, FormatProperties fp) throws XlsException, XmlException {
        for (Iterator iter = xr.childNames().iterator(); iter.hasNext(); ) {
            ElementName e = (ElementName)iter.next();
            switch(e) {
                case font:
                    fp.setFontBold(true);
                    for (Iterator iter2 = xr.childNames().iterator(); iter2.hasNext(); ) {
                        ElementName name = (ElementName)iter2.next();

                        switch(name) {
                            case u:
                                fp.setFontCharset(true);
                                fp.setFontWeight((short)1);
                                break;
                            case strike:
                                {
                                // val defaults to true when the strike element has no val
                                // attribute.
                                boolean val = readBoolean(xr, AttributeName.val, true);
                                fp.setFontCondensed(true);
                                fp.setFontExtended(val);
                                }
                                break;
                            case b:
                                fp.setFontItalic(true);
                                fp.setFontShadow(true);
                                fp.setFontOutline(true);
                                break;
                            case i:
                                fp.setFontItalic(true);
                                fp.setFontStrike(true);
                                fp.setFontUnderline(true);
                                break;
                            case color:
                                fp.setShrinkFlag(true);
                                // The font color goes through parseColor, like every other color
                                // read here.
                                fp.setFillColor(parseColor(xr));
                                break;
                        }
                    }
                    break;
                 case border:
                    fp.setLeftBorder(true);
                    int border = 0;
                    String byValue = null;
                    for (Iterator iter2 = xr.childNames().iterator(); iter2.hasNext(); ) {
                        ElementName name = (ElementName)iter2.next();
                        // Reset for each side, so a side without a style attribute maps to 0
                        // instead of inheriting the previous side's style.
                        byValue = null;
                        for (Iterator iter5 = xr.attributeNames().iterator(); iter5.hasNext(); ) {
                            AttributeName name2 = (AttributeName)iter5.next();
                            switch(name2) {
                                case style:
                                    byValue = xr.text();
                                    break;
                            }
                        }
                        switch(name) {
                            
                            case top:
                                fp.setTopBorder(true);
                                // borderStyleIndex turns the style name into the stored byte, e.g.
                                // "thin" gives 1 and "double" gives 6.
                                border = borderStyleIndex(byValue);
                                fp.getBorders().topStyle = (byte)border;
                                // Only a color child is read inside each side; other children are
                                // skipped.
                                for (Iterator iter3 = xr.childNames().iterator(); iter3.hasNext(); ) {
                                    ElementName name3 = (ElementName)iter3.next();
                                    switch(name3) {
                                        case color:
                                            fp.getBorders().topColor = parseColor(xr);
                                            break;
                                    }
                                }
                                break;
                            case right:
                                fp.setDiagonalUp(true);
                                border = borderStyleIndex(byValue);
                                fp.getBorders().rightStyle = (byte)border;
                                for (Iterator iter3 = xr.childNames().iterator(); iter3.hasNext(); ) {
                                    ElementName name3 = (ElementName)iter3.next();
                                    switch(name3) {
                                        case color:
                                            fp.getBorders().rightColor = parseColor(xr);
                                            break;
                                    }
                                }
                                break;
                            case left:
                                fp.setBorderLeftSet(true);
                                border = borderStyleIndex(byValue);
                                fp.getBorders().leftStyle = (byte)border;
                                for (Iterator iter3 = xr.childNames().iterator(); iter3.hasNext(); ) {
                                    ElementName name3 = (ElementName)iter3.next();
                                    switch(name3) {
                                        case color:
                                            fp.getBorders().leftColor = parseColor(xr);
                                            break;
                                    }
                                }
                                break;
                            case bottom:
                                fp.setBottomBorder(true);
                                border = borderStyleIndex(byValue);
                                fp.getBorders().bottomStyle = (byte)border;
                                for (Iterator iter3 = xr.childNames().iterator(); iter3.hasNext(); ) {
                                    ElementName name3 = (ElementName)iter3.next();
                                    switch(name3) {
                                        case color:
                                            fp.getBorders().bottomColor = parseColor(xr);
                                            break;
                                    }
                                }
                                break;
                            case horizontal:
                                fp.setBorderLeftSet(true);
                                border = borderStyleIndex(byValue);
                                fp.getBorders().horizontalStyle = (byte)border;
                                for (Iterator iter3 = xr.childNames().iterator(); iter3.hasNext(); ) {
                                    ElementName name3 = (ElementName)iter3.next();
                                    switch(name3) {
                                        case color:
                                            fp.getBorders().horizontalColor = parseColor(xr);
                                            break;
                                    }
                                }
                                break;
                            case vertical:
                                fp.setDiagonalDown(true);
                                border = borderStyleIndex(byValue);
                                fp.getBorders().verticalStyle = (byte)border;
                                for (Iterator iter3 = xr.childNames().iterator(); iter3.hasNext(); ) {
                                    ElementName name3 = (ElementName)iter3.next();
                                    switch(name3) {
                                        case color:
                                            fp.getBorders().verticalColor = parseColor(xr);
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                 case fill:
                    fp.setBorderRightSet(true);
                    for (Iterator iter2 = xr.childNames().iterator(); iter2.hasNext(); ) {
                        ElementName name = (ElementName)iter2.next();
                        switch(name) {
                            case patternFill:
                                fp.setBorderTopSet(true);
                                // A missing patternType gives fill style 1, the same value "solid"
                                // maps to.
                                String pt = XmlHelper.readAttribute(xr, AttributeName.patternType);
                                if (pt!=null)
                                    fp.setFillStyle((byte)patternIndex(pt));
                                else
                                    fp.setFillStyle((byte)1);
                                RgbColor fg = null;
                                RgbColor bg = null;
                                for (Iterator iter3 = xr.childNames().iterator(); iter3.hasNext(); ) {
                                    ElementName name3 = (ElementName)iter3.next();
                                    switch(name3) {
                                        case fgColor:
                                            fg = parseColor(xr);
                                            break;
                                        case bgColor:
                                            bg = parseColor(xr);
                                            break;
                                    }
                                }
                                // Trace: fg alone goes to setBorderColor. With bg and fill style
                                // 1, bg replaces it and fg, if present, goes to setPatternColor;
                                // e.g. solid with fg A and bg B ends with border color B and
                                // pattern color A. With any other style, bg goes to
                                // setPatternColor and fg stays as border color.
                                if (fg!=null) {
                                    fp.setBorderBottomSet(true);
                                    fp.setBorderColor(fg);
                                }
                                if (bg!=null) {
                                    if (fp.getFillStyle()==1) {
                                        fp.setBorderBottomSet(true);
                                        fp.setBorderColor(bg);
                                        if (fg!=null) {
                                            fp.setDiagonalSet(true);
                                            fp.setPatternColor(fg);
                                        }
                                    } else {
                                        fp.setDiagonalSet(true);
                                        fp.setPatternColor(bg);
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case alignment:
                    fp.setWrapped(true);
                    String verticalAlign = null;
                    String horizontalAlign = null;
                    String indent = null;
                    String wrapText = null;
                    String shrinkToFit = null;
                    String textRotation = null;
                    String readingOrder = null;
                    // Only these seven attributes are kept; their values are applied after the
                    // loop.
                    for (Iterator iter3 = xr.attributeNames().iterator(); iter3.hasNext(); ) {
                        AttributeName name3 = (AttributeName)iter3.next();
                        switch(name3) {
                            case vertical:
                                verticalAlign = xr.text();
                                break;
                            case horizontal:
                                horizontalAlign = xr.text();
                                break;
                            case wrapText:
                                wrapText = xr.text();
                                break;
                            case textRotation:
                                textRotation = xr.text();
                                break;
                            case indent:
                                indent = xr.text();
                                break;
                            case shrinkToFit:
                                shrinkToFit = xr.text();
                                break;
                            case readingOrder:
                                readingOrder = xr.text();
                                break;
                        }
                    }	
                    // Matching is case-insensitive; an unrecognised value still sets the flag just
                    // below but leaves the vertical alignment unchanged. Codes run 0 to 4 for top,
                    // center, bottom, justify and distributed.
                    if (verticalAlign!=null) {
                        fp.setMerged(true);
                        if (verticalAlign.equalsIgnoreCase("Top"))
                            fp.setVerticalAlign(0);
                        else if (verticalAlign.equalsIgnoreCase("Center"))
                            fp.setVerticalAlign(1);
                        else if (verticalAlign.equalsIgnoreCase("Bottom"))
                            fp.setVerticalAlign(2);
                        else if (verticalAlign.equalsIgnoreCase("justify"))
                            fp.setVerticalAlign(3);
                        else if (verticalAlign.equalsIgnoreCase("distributed"))
                            fp.setVerticalAlign(4);
                    }
                    // Horizontal codes run 0 to 7 in the order tested, with "Across" and
                    // "centerContinuous" both giving 6; unrecognised values set only the flag.
                    if (horizontalAlign!=null) {
                        fp.setShrinkToFit(true);
                        if (horizontalAlign.equalsIgnoreCase("General"))
                            fp.setHorizontalAlign(0);
                        else if (horizontalAlign.equalsIgnoreCase("Left"))
                            fp.setHorizontalAlign(1);
                        else if (horizontalAlign.equalsIgnoreCase("Center"))
                            fp.setHorizontalAlign(2);
                        else if (horizontalAlign.equalsIgnoreCase("Right"))
                            fp.setHorizontalAlign(3);
                        else if (horizontalAlign.equalsIgnoreCase("Fill"))
                            fp.setHorizontalAlign(4);
                        else if (horizontalAlign.equalsIgnoreCase("Justify"))
                            fp.setHorizontalAlign(5);
                        else if (horizontalAlign.equalsIgnoreCase("Across") || horizontalAlign.equalsIgnoreCase("centerContinuous"))
                            fp.setHorizontalAlign(6);
                        else if (horizontalAlign.equalsIgnoreCase("distributed"))
                            fp.setHorizontalAlign(7);
                    }

                    // Only the presence of wrapText is checked, so wrapText="0" sets the same
                    // flags as "1".
                    if (wrapText!=null) {
                        fp.setJustified(true);
                        fp.setAngled(true);
                    }
                    if (textRotation!=null) {
                        fp.setCentered(true);
                        // The rotation passes through convertRotation, e.g. 135 becomes -45 and
                        // 255 becomes 91; a non-integer value throws NumberFormatException.
                        fp.setRotationAngle((short)convertRotation(Integer.parseInt(textRotation)));
                    }

                    // indent must be a decimal integer or parseInt throws.
                    if (indent!=null) {
                        fp.setIndented(true);
                        fp.setPatternIndex(Integer.parseInt(indent));
                    }
                    if (readingOrder!=null) {
                        fp.setLocked(true);
                        // readingOrder is narrowed to short before widening back, so values past
                        // 32767 wrap, e.g. 32768 becomes -32768.
                        fp.setIndentLevel((int)(short)Integer.parseInt(readingOrder));
                    }
                    break;
                case numFmt:
                    fp.setDiagonalBorder(true);
                    String numFmtId = null;
                    String format = null;
                    for (Iterator iter3 = xr.attributeNames().iterator(); iter3.hasNext(); ) {
                        AttributeName name3 = (AttributeName)iter3.next();
                        switch(name3) {
                            case numFmtId:
                                numFmtId = xr.text();
                                break;
                            case formatCode:
                                format = XmlEscaper.unescape(xr.text());
                                break;
                        }
                    }	
                    // A missing or non-numeric numFmtId leaves -1, since parseInt on null throws
                    // and is caught, and -1 sends getNumberFormat to the workbook lookup.
                    int fmtId = -1;
                    try {
                        fmtId = Integer.parseInt(numFmtId);
                    } catch(Exception ex) {
                        
                    }
                    fp.setEmbeddedObject(getNumberFormat(fmtId,  format));
                    break;
            }
        }
    }
    
    /**
     * Reads the tableStyles attributes, drops their values, then hands each tableStyle child to
     * parseTableStyle in order.
     */
    private void parseTableStyles(XmlReader xr) throws XlsException, XmlException {
        String name = "";
        String type = "";
        int dxfIdx = -1;
        
        for (Iterator iter2 = xr.attributeNames().iterator(); iter2.hasNext(); ) {
            AttributeName a = (AttributeName)iter2.next();
            switch(a) {
                case count:
                    xr.readInt();
                    break;
                case defaultTableStyle:
                    xr.text();
                    break;
                case defaultPivotStyle:
                    xr.text();
                    break;
            }
        }	
        
        for (Iterator iter = xr.childElements(ElementName.tableStyle).iterator(); iter.hasNext(); ) {
            parseTableStyle(xr);
        }
    }
    
    private void parseTableStyle(XmlReader xr) throws XlsException, XmlException {
        
        Workbook book = context.getBook();
        
        String name = "";
        boolean pivot = false;
        // tCount stays -1 when there is no count attribute; name defaults to empty and pivot to
        // false.
        int tCount = -1;
        for (Iterator iter2 = xr.attributeNames().iterator(); iter2.hasNext(); ) {
            AttributeName a = (AttributeName)iter2.next();
            switch(a) {
                case count:
                    tCount = xr.readInt();
                    break;
                case name:
                    name = xr.text();
                    break;
                case pivot:
                    pivot = xr.readBoolean();
                    break;
            }
        }	
                
        TableStyle ts = new TableStyle();
        ts.setName(name);
        ts.setStyleCount(tCount);
        // The pivot attribute value is what goes to setRowStripes.
        ts.setRowStripes(pivot);

        // Element positions 0, 1, 2 and on follow element order, not the type attribute.
        int index = 0;
        for (Iterator iter = xr.childElements(ElementName.tableStyleElement).iterator(); iter.hasNext(); ) {
            String elType = "";
            int dxfId = -1;
            int size = -1;
            for (Iterator iter2 = xr.attributeNames().iterator(); iter2.hasNext(); ) {
                AttributeName a = (AttributeName)iter2.next();
                switch(a) {
                    case type:
                        elType = xr.text();
                        break;
                    case dxfId:
                        dxfId = xr.readInt();
                        break;
                    case size:
                        size = xr.readInt();
                        break;
                }
            }
            // dxfId must index an entry already in dxfs; a missing dxfId leaves -1 and get throws
            // IndexOutOfBoundsException, which ends loading through load's catch.
            ts.setElement(index, elType, (FormatProperties)dxfs.get(dxfId), size);
            index++;
        }
        // Keyed by name, so a later style with the same name replaces an earlier one, and unnamed
        // styles all share the empty key.
        book.pivotsByName.put(name, ts);
    }
    
    /**
     * Returns defaultValue when attrib is absent; otherwise the reader must report that same
     * constant first, or AssertionError is thrown, and the value comes from readBoolean.
     */
    protected static boolean readBoolean(XmlReader xr, Enum attrib, boolean defaultValue) throws XmlException {
        Iterator iter = xr.attributeEnums(attrib).iterator(); 
        if (iter.hasNext()) {
            if (iter.next() != attrib)
                throw new AssertionError();
            return xr.readBoolean();
        }
        return defaultValue;
    }
    
    // Maps an OOXML pattern type name to its fill pattern index.
    public int patternIndex(String val) {
        
        // null gives 0, the same index as "none".
        if (val==null)
            return 0;
        // The table is rebuilt on each call.
        HashMap patterns = new HashMap();
        patterns.put("none","0");
        patterns.put("solid","1");
        patterns.put("mediumGray","2");
        patterns.put("darkGray","3");
        patterns.put("lightGray","4");
        patterns.put("darkHorizontal","5");
        patterns.put("darkVertical","6");
        patterns.put("darkDown","7");
        patterns.put("darkUp","8");
        patterns.put("darkGrid","9");
        patterns.put("darkTrellis","10");
        patterns.put("lightHorizontal","11");
        patterns.put("lightVertical","12");
        patterns.put("lightDown","13");
        patterns.put("lightUp","14");
        patterns.put("lightGrid","15");
        patterns.put("lightTrellis","16");
        patterns.put("gray125","17");
        patterns.put("gray0625","18");
        
        
        // The lookup is case-sensitive: "gray125" gives 17, but "Gray125" finds nothing and
        // parseInt on null throws NumberFormatException.
        String idx = (String)patterns.get(val);
        return Integer.parseInt(idx);
    }
    
    // Maps an OOXML border style name to its line style index.
    private static int borderStyleIndex(String style) {
        // null and "none" in any case give 0 before the lookup.
        if (style==null || style.equalsIgnoreCase("none"))
            return 0;
        HashMap indices = new HashMap();
        indices.put("none","0");
        indices.put("thin","1");
        indices.put("medium","2");
        indices.put("dashed","3");
        indices.put("dotted","4");
        indices.put("thick","5");
        indices.put("double","6");
        indices.put("hair","7");
        indices.put("mediumdashed","8");
        indices.put("dashdot","9");
        indices.put("mediumdashdot","10");
        indices.put("dashdotdot","11");
        indices.put("mediumdashdotdot","12");
        indices.put("slantdashdot","13");
        
        
        // The style is lowercased before the lookup, so "mediumDashed" gives 8; unknown names
        // throw NumberFormatException from parseInt on null.
        String idx = (String)indices.get(style.toLowerCase());
        return Integer.parseInt(idx);
    }
    
    /**
     * Angles up to 90 are returned unchanged, negatives included; 91 to 180 become 90 minus angle,
     * e.g. 180 gives -90; 255 gives 91; any other value above 180 gives 0.
     */
    private int convertRotation(int angle) {
        int tmpAngle;
        if (angle > 90) {
            if (angle > 180) {
                if (angle == 255) {
                    tmpAngle = 91;
                } else {
                    tmpAngle = 0;
                }
            } else {
                tmpAngle = 90 - angle;
            }
        } else {
            tmpAngle = angle;
        }
        return tmpAngle;
    }
    
    public NumberFormatCode getNumberFormat(int id, String format) {
        NumberFormatCode nfc = null;
        Workbook book = context.getBook();
        if (nfc!=null)
            return nfc;
        // With no usable id or no format code, the workbook's format for the id is returned, even
        // when the id is -1.
        if (id==-1 || format==null) {
            return book.getFormat(id);
        } else {
            nfc = new NumberFormatCode();
            // The parse options come from the workbook context, and the code is parsed from a
            // CharBuffer over the format text.
            FormatOptions opt = book.getContext().configFor(1|0x40000000);
            
            CharBuffer cb = new CharBuffer(book.getContext(), new TextBuffer(format));
            nfc.parseInto(book.getContext(), cb, null, opt);
            // The parsed code passes through book.copyFill, and that result is what is returned.
            return book.copyFill(nfc);
        }
    }
    
}
