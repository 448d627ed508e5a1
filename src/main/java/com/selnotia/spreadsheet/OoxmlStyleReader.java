/*
 * Reads the style part and the document property parts of an Office Open XML spreadsheet package
 * into a Workbook. readStyles walks the top-level elements of /xl/styles.xml in document order and
 * hands each one to a section reader. The number format, font, fill and border readers fill
 * instance lists that readXf later indexes by id, so those sections must come before cellStyleXfs
 * and cellXfs in the file. Cell formats go into the caller's WorkbookXmlReader.cellXfs, and
 * differential formats go into its dxfs, which readTableStyle looks up by dxfId. readProperties
 * separately reads the core, app and custom property parts, and each part reader prints its
 * exceptions instead of rethrowing them.
 */
package com.selnotia.spreadsheet;

import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.k.DocumentProperties;
import com.selnotia.encryption.Property;
import com.selnotia.encryption.VariantType;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.selnotia.ss.Workbook;

/**
 * Pure reader over an OoxmlPartBase: the package store and workbook passed to the constructor are
 * the sources for every part read here, and the per-instance lists below make one instance good
 * for reading one styles part.
 */
public class OoxmlStyleReader extends OoxmlPartBase
{
    /**
     * Writing is not done through this class, so the abstract write hook is left empty.
     */
    @Override
    public void writeParts() throws IOException, XlsException
    {
    }

    /**
     * Arguments reach the base constructor in the order (part, workbook); the base exposes them as
     * packageStore and workbook, which every reader below uses.
     */
    public OoxmlStyleReader(Workbook wb, PackageStore part)
    {
        super(part, wb);
    }

    /**
     * Custom format codes keyed by numFmtId, filled by readNumFmts and looked up by readXf. A
     * numFmt without an id attribute is stored under -1.
     */
    private HashMap<Integer, String> numFormats = new HashMap<>();
    /**
     * One GradientFillKey per child of each fill element, in document order, so a list position is
     * the fillId that readXf resolves.
     */
    private ArrayList fills = new ArrayList();
    /**
     * FontFormat objects in document order; list position equals the fontId used by readXf, and
     * entry 0 also becomes the workbook's font 0.
     */
    private ArrayList fonts = new ArrayList();
    /**
     * StyleKey objects, one per border element in document order, indexed by borderId in readXf.
     */
    private ArrayList borders = new ArrayList();

    /**
     * Entry point for the styles part; xmlr is the shared sink for cell formats and differential
     * formats and also supplies font and color parsing. When the package has no /xl/styles.xml the
     * workbook is left unchanged.
     */
    public void readStyles(WorkbookXmlReader xmlr)
    {
        XmlReader reader = null;
        try
        {
            Workbook book = this.workbook;
            InputStream stream = this.packageStore.openPart("/xl/styles.xml");
            if (stream == null)
                return;
            XmlReaderFactory parserFactory = new XmlReaderFactory();
            NamespaceContext ns = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            ns.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            ns.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            ns.add("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
            // Binding the reader to ElementName and AttributeName makes childNames, childElements
            // and attributeNames yield those enum constants, which the switches below compare
            // against.
            reader = parserFactory.createReader(ElementName.class, AttributeName.class, stream, book.getContext());
            Iterator iterator0 = reader.childNames().iterator();
            // Stays null until cellStyleXfs has been read; readCellStyles resolves each xfId
            // through this list, so cellStyles must follow cellStyleXfs in the file.
            List<CellData> cellStyleFormats = null;

            // Sections are handled in the order they appear; an element with no case here falls
            // through the switch without any action.
            while (iterator0.hasNext())
            {
                ElementName name = (ElementName) iterator0.next();
                switch (name)
                {
                    case cellXfs:
                        readCellXfs(xmlr, reader);
                        break;
                    case dxfs:
                        readDxfs(xmlr, reader);
                        break;
                    case extLst:
                        readExtLst(reader);
                        break;
                    case colors:
                        readColors(reader);
                        break;
                    case tableStyles:
                        readTableStyles(xmlr, reader);
                        break;
                    case cellStyleXfs:
                        cellStyleFormats = readCellStyleXfs(xmlr, reader);
                        break;
                    case cellStyles:
                        readCellStyles(xmlr, reader, cellStyleFormats);
                        break;
                    case numFmts:
                        readNumFmts(reader);
                        break;
                    case fonts:
                        readFonts(reader, xmlr);
                        break;
                    case fills:
                        readFills(reader, xmlr);
                        break;
                    case borders:
                        readBorders(xmlr, reader);
                        break;
                }
            }

        }
        catch (Exception ex)
        {
            // A failure stops reading at that point; the sections read before it stay applied to
            // the workbook and the lists of this instance.
            ex.printStackTrace();
        }
        finally
        {
            // The reader is ended on both success and failure; any exception from end is dropped
            // so it cannot hide the outcome of the read.
            try
            {
                if (reader != null)
                    reader.end();
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Fills the workbook palette from indexedColors, assigning rgbColor entries to consecutive
     * slots starting at 0. Example: rgb "FF00FF00" parses as 0xFF00FF00, the int cast keeps the
     * bits, and masking with 0xFFFFFF stores 0x00FF00, so the leading alpha byte is dropped.
     */
    private void readColors(XmlReader reader) throws XmlException, XlsException
    {
        int index = 0;
        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.indexedColors))
        {
            // childElements is filtered to the requested name, so any other constant here breaks
            // that contract and is reported with an AssertionError.
            if (en == ElementName.indexedColors)
            {
                for (ElementName cen : (Iterable<ElementName>) reader.childElements(ElementName.rgbColor))
                {
                    if (cen == ElementName.rgbColor)
                    {
                        final String att = XmlHelper.getAttribute(reader, AttributeName.rgb);
                        // An rgbColor without an rgb attribute does not advance index, so every
                        // later color lands one slot lower than its position in the list.
                        if (att != null)
                        {
                            int value = (int) Long.parseLong(att, 16);

                            this.workbook.getPalette().setColor(index++, value & 0xFFFFFF);
                        }
                    }
                    else
                    {
                        throw new AssertionError();
                    }
                }
            }
            else
            {
                throw new AssertionError();
            }
        }
    }

    /**
     * Registers each numFmt twice: its raw code goes into numFormats for readXf, and a parsed
     * NumberFormatCode is created in the workbook under the same id.
     */
    private void readNumFmts(XmlReader reader) throws XmlException
    {
        for (ElementName nfen : (Iterable<ElementName>) reader.childElements(ElementName.numFmt))
        {
            if (nfen == ElementName.numFmt)
            {
                // Defaults used when attributes are missing: id -1 and the text code "@".
                int numFmtId = -1;
                String formatCode = "@";
                for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                {
                    switch (ane)
                    {
                        case numFmtId:
                            numFmtId = reader.readInt();
                            break;
                        case formatCode:
                            formatCode = reader.text();
                            break;

                    }
                }
                // Stored before the id check, so a numFmt lacking numFmtId is kept under key -1
                // but never registered with the workbook.
                this.numFormats.put(numFmtId, formatCode);

                int formatRef = numFmtId;
                if (formatRef != -1)
                {
                    Workbook wb = this.workbook;

                    NumberFormatCode format = wb.getOrCreateNumberFormat(formatRef, formatRef, false);
                    // The same options and engine context serve both parses below, so the two
                    // entries for one id are built under identical settings.
                    FormatOptions options = wb.getContext().configFor(1073741825);
                    EngineContext context = wb.getContext();
                    CharBuffer input = new CharBuffer(context, new TextBuffer(formatCode));
                    // When the code does not parse, the buffer is finished and whatever it holds
                    // becomes the format's literal text, so the format still displays something.
                    boolean ok = format.parseInto(context, input, null, options);
                    if (!ok)
                    {
                        input.finish();
                        format.literalText = new TextBuffer(input.toString());
                    }

                    // Ensures every index from 0 through formatRef has an entry; for example
                    // formatRef 164 creates any missing entries 0 to 164, so the getFill lookup
                    // below finds the format.
                    for (int i = 0; i <= formatRef; i++)
                    {
                        if (wb.getFill(i) == null)
                        {
                            wb.getOrCreateNumberFormat(i, i, false);
                        }
                    }

                    // The code is parsed a second time into the entry getFill returns for this id;
                    // the outcome of this parse is not checked.
                    NumberFormatCode fi = wb.getFill(formatRef);
                    CharBuffer input2 = new CharBuffer(context, new TextBuffer(formatCode));
                    fi.parseInto(context, input2, null, options);


                }

            }
            else
            {
                throw new AssertionError();
            }
        }
    }

    /**
     * Builds one FontFormat per font element and then copies the first into the workbook's font 0.
     * Height 200 is on the twentieths-of-a-point scale that readDxf uses for sz, so a font with no
     * sz child stays at 10 pt.
     */
    private void readFonts(XmlReader reader, WorkbookXmlReader xmlr) throws XmlException, XlsException
    {
        Workbook wb = this.workbook;
        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.font))
        {
            FontFormat fi = new FontFormat((EngineContext) null);
            fi.fontName = "Arial";
            fi.height = 200;


            // bind re-types the same reader to WorkbookXmlReader's tag and attribute enums, so
            // readFont can parse the font's children with its own constants.
            xmlr.readFont(reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class), fi);

            fonts.add(fi);
        }
        // Only the first font updates the workbook default; a color with index 4 is replaced by
        // RgbColor(0) before copyFrom, the same substitution readXf applies to cell fonts.
        if (fonts.size() >= 1)
        {
            FontFormat fi = (FontFormat) fonts.get(0);
            if (fi.getColor().getIndex() == 4)
            {
                RgbColor color = new RgbColor(0);
                fi.setColor(color);
            }
            wb.getFontAt(0).copyFrom(fi);
        }
    }

    /**
     * Turns each fill into GradientFillKey entries: a key is created and appended for every child
     * of the fill, so a fill with one patternFill or gradientFill child yields exactly one list
     * entry and keeps fillId aligned.
     */
    private void readFills(XmlReader reader, WorkbookXmlReader xmlr) throws XmlException
    {
        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.fill))
        {

            for (ElementName pen : (Iterable<ElementName>) reader.childNames())
            {
                // A fresh key per child; it is appended even when the child is neither
                // gradientFill nor patternFill.
                GradientFillKey gf = new GradientFillKey();
                switch (pen)
                {
                    case gradientFill:
                        readGradientFill(xmlr, reader, gf);
                        break;
                    case patternFill:
                        final String ptype = XmlHelper.getAttribute(reader, AttributeName.patternType);
                        // For pattern fills rowIndex holds the code from parsePatternType; readXf
                        // later passes it as the first argument of setFmtAndRanges.
                        gf.rowIndex = parsePatternType(ptype);
                        for (ElementName pctype : (Iterable<ElementName>) reader.childNames())
                        {
                            switch (pctype)
                            {
                                // Foreground and background colors are parsed by
                                // WorkbookXmlReader.readColor on a re-typed view of the reader,
                                // then stored on the key.
                                case fgColor:
                                    final XmlReader fcReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                    final RgbColor fgColor = readColor(fcReader, xmlr);
                                    gf.fillForeground = fgColor;
                                    break;
                                case bgColor:
                                    final XmlReader bReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                    final RgbColor bgColor = readColor(bReader, xmlr);
                                    gf.fillBackground = bgColor;
                                    break;
                            }
                        }
                        break;
                }
                fills.add(gf);
            }
        }
    }

    /**
     * Reads a gradientFill's attributes and stop colors, classifies the gradient into shadingAngle
     * and shadingVariant, and stores the first two stop colors as foreground and background.
     * rowIndex is set to 0x33 for every gradient, distinguishing it from the pattern codes set in
     * readFills.
     */
    private void readGradientFill(WorkbookXmlReader xmlr, XmlReader reader, GradientFillKey gf) throws XmlException
    {
        // Attributes that are absent stay 0, which matters for the equality tests on path
        // gradients below.
        double left = 0, right = 0, top = 0, bottom = 0, degree = 0;
        String type = null;
        for (AttributeName an : (Iterable<AttributeName>) reader.attributeNames())
        {
            switch (an)
            {
                case degree:
                    degree = reader.readDouble();
                    break;
                case left:
                    left = reader.readDouble();
                    break;
                case right:
                    right = reader.readDouble();
                    break;
                case top:
                    top = reader.readDouble();
                    break;
                case bottom:
                    bottom = reader.readDouble();
                    break;
                case type:
                    type = reader.text();
                    break;
            }
        }
        ArrayList<RgbColor> colors = new ArrayList<RgbColor>();
        // Stop colors are collected in document order; each stop contributes the colors of its
        // color children, so three stops give a list of size three.
        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.stop))
        {
            for (ElementName cen : (Iterable<ElementName>) reader.childElements(ElementName.color))
            {
                final XmlReader csReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                final RgbColor color = readColor(csReader, xmlr);
                colors.add(color);
            }
        }

        // Path gradients are classified by their insets, checked in this order: all 0.5 gives
        // From_Center with variant 1; all 1 gives From_Corner 4; top and bottom 1 give variant 3;
        // left and right 1 give variant 2; all 0 gives variant 1. Because all-1 is tested first,
        // it never reaches the top/bottom case. Any other combination leaves angle and variant at
        // the key's defaults.
        if (type != null && type.equalsIgnoreCase("path"))
        {
            if (left == 0.5 && right == 0.5 && top == 0.5 && bottom == 0.5)
            {
                gf.shadingAngle = parseFillDirection("From_Center");
                gf.shadingVariant = 1;
            }
            else if (left == 1 && right == 1 && top == 1 && bottom == 1)
            {
                gf.shadingAngle = parseFillDirection("From_Corner");
                gf.shadingVariant = 4;
            }
            else if (top == 1 && bottom == 1)
            {
                gf.shadingAngle = parseFillDirection("From_Corner");
                gf.shadingVariant = 3;
            }
            else if (left == 1 && right == 1)
            {
                gf.shadingAngle = parseFillDirection("From_Corner");
                gf.shadingVariant = 2;
            }
            else if (left == 0 && right == 0 && top == 0 && bottom == 0)
            {
                gf.shadingAngle = parseFillDirection("From_Corner");
                gf.shadingVariant = 1;
            }
        }
        else if (colors.size() == 3)
        {
            gf.shadingVariant = 3;
            if (degree == 90)
            {
                gf.shadingAngle = (parseFillDirection("Horizontal"));
            }

            if (degree == 135)
            {
                gf.shadingAngle = (parseFillDirection("Diagonl_Down"));
            }

            if (degree == 0)
            {
                gf.shadingAngle = (parseFillDirection("Vertical"));
            }

            if (degree == 45)
            {
                gf.shadingAngle = (parseFillDirection("Diagonl_Up"));
            }

        }
        else
        {
            // Gradients with any other number of stops get their angle and variant from
            // applyGradientAngle, based on degree alone.
            applyGradientAngle(gf, degree);
        }

        // Requires at least two stop colors; with fewer, colors.get throws and the failure ends
        // the styles read in readStyles.
        gf.fillForeground = colors.get(0);
        gf.fillBackground = colors.get(1);
        gf.rowIndex = 0x33;

    }

    /**
     * Reads all border definitions of the style sheet into the border list.
     */
    private void readBorders(WorkbookXmlReader xmlr, XmlReader reader) throws XmlException
    {
        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.border))
        {
            // StyleKey slots used here: sizes and colors index 0 top, 1 bottom, 2 left, 3 right, 4
            // diagonal; bold and italic carry diagonalUp and diagonalDown.
            StyleKey sk = new StyleKey();

            // The diagonal flags come from the border element's own attributes, so they are read
            // before the children, where readDiagonalBorder needs them.
            boolean diagonalUp = false;
            boolean diagonalDown = false;
            for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
            {
                switch (ane)
                {
                    case diagonalDown:
                        diagonalDown = reader.readBoolean();
                        break;
                    case diagonalUp:
                        diagonalUp = reader.readBoolean();
                        break;
                }
            }

            for (ElementName cen : (Iterable<ElementName>) reader.childNames())
            {
                switch (cen)
                {
                    case left:
                        readBorderSide(xmlr, reader, sk, 2);
                        break;
                    case right:
                        readBorderSide(xmlr, reader, sk, 3);
                        break;
                    case top:
                        readBorderSide(xmlr, reader, sk, 0);
                        break;
                    case bottom:
                        readBorderSide(xmlr, reader, sk, 1);
                        break;
                    case diagonal:
                        readDiagonalBorder(xmlr, reader, sk, diagonalUp, diagonalDown);
                        break;
                }
            }

            // Appended even if empty, so list positions match borderId.
            borders.add(sk);
        }
    }

    /**
     * Stores one side's style code and color in slot side. A missing or "none" style leaves the
     * slot at 0, and readXf copies a side only when its code is nonzero, so a color on such a side
     * is never applied. With several color children the last one wins.
     */
    private void readBorderSide(WorkbookXmlReader xmlr, XmlReader reader, StyleKey sk, int side) throws XmlException
    {
        final String style = XmlHelper.getAttribute(reader, AttributeName.style);
        if (style != null && !style.equalsIgnoreCase("none"))
        {
            sk.sizes[side] = borderStyleCode(style);
        }
        for (ElementName cen : (Iterable<ElementName>) reader.childElements(ElementName.color))
        {
            final XmlReader cReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
            final RgbColor color = readColor(cReader, xmlr);
            sk.colors[side] = color;
        }
    }

    /**
     * Same as readBorderSide for slot 4, but also records the up and down flags, which are stored
     * whether or not a diagonal style is present.
     */
    private void readDiagonalBorder(WorkbookXmlReader xmlr, XmlReader reader, StyleKey sk, boolean diagonalUp, boolean diagonalDown) throws XmlException
    {
        final String style = XmlHelper.getAttribute(reader, AttributeName.style);
        if (style != null && !style.equalsIgnoreCase("none"))
        {
            sk.sizes[4] = borderStyleCode(style);
        }
        for (ElementName cen : (Iterable<ElementName>) reader.childElements(ElementName.color))
        {
            final XmlReader cReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
            final RgbColor color = readColor(cReader, xmlr);
            sk.colors[4] = color;
        }
        sk.bold = diagonalUp;
        sk.italic = diagonalDown;
    }

    /**
     * Creates one workbook FormatRef per cellStyle and appends it to workbook.formatRefs, creating
     * that list on first use. xfId is a position in cellStyleFormats, so it must be less than that
     * list's size; builtinId goes to startIndex and iLevel to endIndex.
     */
    private void readCellStyles(WorkbookXmlReader xmlr, XmlReader reader, List<CellData> cellStyleFormats) throws XlsException, XmlException
    {
        Workbook wb = this.workbook;
        Workbook.FormatRef rec = null;
        if (this.workbook.formatRefs == null)
            this.workbook.formatRefs = new ArrayList<>();
        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.cellStyle))
        {
            rec = this.workbook.newFormatRef();

            for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
            {
                switch (ane)
                {
                    case name:
                        rec.name = reader.text();
                        break;
                    case xfId:
                        rec.style = (cellStyleFormats.get(reader.readInt()));
                        break;
                    case builtinId:
                        rec.startIndex = reader.readInt();
                        break;
                    case iLevel:
                        rec.endIndex = reader.readInt();
                        break;
                    case hidden:
                        rec.hidden = reader.readBoolean();
                        break;
                    case customBuiltin:
                        rec.custom = reader.readBoolean();
                        break;
                }
            }
            this.workbook.formatRefs.add(rec);
        }
    }

    /**
     * Builds the cell style formats from cellStyleXfs and returns them for readCellStyles. Each
     * starts with rowIndex 2, the code readAlignment uses for bottom vertical alignment, locked
     * true and flagLo false, then readXf applies the element's attributes and children.
     */
    private List<CellData> readCellStyleXfs(WorkbookXmlReader xmlr, XmlReader reader) throws XlsException, XmlException
    {
        Workbook wb = this.workbook;
        List<CellData> cellStyleFormats = new ArrayList<CellData>();
        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.xf))
        {
            CellData xf = new CellData();
            xf.rowIndex = 2;
            xf.locked = true;
            xf.flagLo = false;
            xf.setFontRef(wb.getFontAt(0));
            xf.setNumberFormat(wb.getFill(0));
            xf.setFontRef(wb.getDefaultFormat());
            readXf(reader, xf);
            cellStyleFormats.add(xf);
        }
        return cellStyleFormats;
    }

    /**
     * Same defaults and parsing as readCellStyleXfs, but results are appended to xmlr.cellXfs in
     * document order instead of being returned.
     */
    private void readCellXfs(WorkbookXmlReader xmlr, XmlReader reader) throws XlsException, XmlException
    {
        Workbook wb = this.workbook;
        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.xf))
        {
            CellData xf = new CellData();
            xf.rowIndex = 2;
            xf.locked = true;
            xf.flagLo = false;
            xf.setFontRef(wb.getFontAt(0));
            xf.setNumberFormat(wb.getFill(0));
            xf.setFontRef(wb.getDefaultFormat());
            readXf(reader, xf);
            xmlr.cellXfs.add(xf);
        }
    }

    /**
     * Applies one xf element to xf in three stages: attributes are collected first, then the font,
     * fill, border and number format ids are resolved against this instance's lists, and finally
     * alignment and protection children and quotePrefix are applied.
     */
    private CellData readXf(XmlReader reader, CellData xf) throws XlsException, XmlException
    {
        Workbook wb = this.workbook;
        // -1 marks an absent attribute. Every id test below is "> 0", so id 0 and an absent id
        // both keep the defaults set by the caller.
        int numFmtId = -1;
        int fontId = -1;
        int xfId = -1;
        int fillId = -1;
        int borderId = -1;
        int rotation = -1;
        String quotePrefix = null;
        boolean applyNumberFormat = false;
        boolean applyFont = false;
        boolean applyFill = false;
        boolean applyBorder = false;
        boolean applyAlignment = false;
        boolean applyProtection = false;

        for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
        {
            switch (ane)
            {
                case numFmtId:
                    numFmtId = reader.readInt();
                    break;
                case fontId:
                    fontId = reader.readInt();
                    break;
                case xfId:
                    xfId = reader.readInt();
                    break;
                case fillId:
                    fillId = reader.readInt();
                    break;
                case borderId:
                    borderId = reader.readInt();
                    break;

                // Each apply attribute is copied straight to its flag; the id blocks below may
                // then force the same flag to true.
                case applyNumberFormat:
                    applyNumberFormat = reader.readBoolean();
                    xf.flagT = applyNumberFormat;
                    break;
                case applyFont:
                    applyFont = reader.readBoolean();
                    xf.flagU = applyFont;

                    break;
                case applyFill:
                    applyFill = reader.readBoolean();
                    xf.flagX = applyFill;
                    break;

                case applyBorder:
                    applyBorder = reader.readBoolean();
                    xf.flagW = applyBorder;
                    break;

                case applyAlignment:
                    applyAlignment = reader.readBoolean();
                    xf.flagV = applyAlignment;
                    break;

                case applyProtection:
                    applyProtection = reader.readBoolean();
                    xf.enabled = applyProtection;
                    break;

                case quotePrefix:
                    quotePrefix = reader.text();
                    break;
            }
        }
        // A nonzero numFmtId forces flagT true. A custom code from numFormats is parsed into a new
        // NumberFormatCode and passed through wb.copyFill; an id without a custom code falls back
        // to the workbook's entry for that id.
        if (numFmtId > 0)
        {
            xf.flagT = true;
            String formatCode = this.numFormats.get(numFmtId);
            if (formatCode != null)
            {
                NumberFormatCode fi2 = new NumberFormatCode(0, false);

                FormatOptions options = wb.getContext().configFor(1073741825);
                EngineContext context = wb.getContext();
                CharBuffer input = new CharBuffer(context, new TextBuffer(formatCode));
                // Unlike readNumFmts, a failed parse here stores the original code text, not the
                // buffer contents, as literal text.
                if (!fi2.parseInto(context, input, null, options))
                    fi2.literalText = new TextBuffer(formatCode);
                xf.setNumberFormat(wb.copyFill(fi2));
            }
            else
            {
                xf.setNumberFormat(wb.getFill(numFmtId));
            }
        }

        // fontId indexes the fonts list, so fonts must have been read first; the font passed
        // through wb.copyFont is what the xf references. A color with index 4 is replaced by
        // RgbColor(0), as in readFonts.
        if (fontId > 0)
        {
            xf.flagU = true;
            FontFormat fi = (FontFormat) fonts.get(fontId);
            fi = wb.copyFont(fi);
            xf.setFontRef(fi);
            if (fi.getColor().getIndex() == 4)
            {
                RgbColor color = new RgbColor(0);
                xf.font.setColor(color);
            }
        }

        // The fill's classification is carried into the xf: shadingAngle into spanRows,
        // shadingVariant into spanCols, and the pattern or gradient code with both colors through
        // setFmtAndRanges.
        if (fillId > 0)
        {
            GradientFillKey gf = (GradientFillKey) fills.get(fillId);

            xf.spanRows = gf.shadingAngle;
            xf.spanCols = gf.shadingVariant;
            xf.setFmtAndRanges(gf.rowIndex, gf.fillForeground, gf.fillBackground);
            xf.flagX = true;
        }

        // Sides are copied only when their style code is nonzero, so a border entry with only
        // colors leaves the xf's border data unchanged. Slots map 0 top, 1 bottom, 2 left, 3
        // right, 4 diagonal.
        if (borderId > 0)
        {
            xf.flagW = true;
            wb.getPalette();
            StyleKey sk = (StyleKey) borders.get(borderId);
            if (sk.sizes[0] != 0)
            {
                xf.data.topStyle = (byte) sk.sizes[0];
                xf.data.topColor = (sk.colors[0]);
            }

            if (sk.sizes[1] != 0)
            {
                xf.data.bottomStyle = (byte) sk.sizes[1];
                xf.data.bottomColor = (sk.colors[1]);
            }

            if (sk.sizes[2] != 0)
            {
                xf.data.leftStyle = (byte) sk.sizes[2];
                xf.data.leftColor = (sk.colors[2]);
            }

            if (sk.sizes[3] != 0)
            {
                xf.data.rightStyle = (byte) sk.sizes[3];
                xf.data.rightColor = (sk.colors[3]);
            }

            if (sk.sizes[4] != 0)
            {
                xf.data.diagonalStyle = (byte) sk.sizes[4];
                xf.data.diagonalColor = (sk.colors[4]);
                xf.data.showDiagonalUp = sk.bold;
                xf.data.showDiagonalDown = sk.italic;

            }
        }


        // Children are handled after all attributes and id lookups, so alignment and protection
        // values override the defaults and anything set above.
        for (ElementName en : (Iterable<ElementName>) reader.childNames())
        {
            switch (en)
            {
                case alignment:
                    readAlignment(reader, xf);
                    break;
                case protection:
                    // A protection child sets enabled even when applyProtection was false; hidden
                    // is stored in flagLo and locked in locked.
                    xf.enabled = true;
                    for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                    {
                        switch (ane)
                        {
                            case hidden:
                                xf.flagLo = reader.readBoolean();
                                break;
                            case locked:
                                xf.locked = reader.readBoolean();
                                break;
                        }
                    }
                    break;
            }
        }

        // Only the text "1" turns quotePrefix on; "true" or any other value leaves it off.
        if (quotePrefix != null && quotePrefix.equalsIgnoreCase("1"))
        {
            xf.quotePrefix = true;
        }

        return xf;
    }

    /**
     * Any alignment element sets flagV, even one without attributes. Vertical values map to
     * rowIndex codes 0 to 4 and horizontal values to setType codes 0 to 7, matched
     * case-insensitively; an unrecognized value leaves the previous setting.
     */
    private void readAlignment(XmlReader reader, CellData xf) throws XlsException, XmlException
    {
        xf.flagV = true;
        String vertical = null;
        String horizontal = null;
        String indent = null;
        boolean wrapText = false;
        boolean shrinkToFit = false;
        String textRotation = null;
        String readingOrder = null;

        for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
        {
            switch (ane)
            {
                case vertical:
                    vertical = reader.text();
                    break;
                case horizontal:
                    horizontal = reader.text();
                    break;
                case indent:
                    indent = reader.text();
                    break;
                case wrapText:
                    wrapText = reader.readBoolean();
                    break;
                case shrinkToFit:
                    shrinkToFit = reader.readBoolean();
                    break;
                case textRotation:
                    textRotation = reader.text();
                    break;
                case readingOrder:
                    readingOrder = reader.text();
                    break;

            }
        }

        if (vertical != null)
        {
            if (vertical.equalsIgnoreCase("Top"))
            {
                xf.rowIndex = 0;
            }
            else if (vertical.equalsIgnoreCase("Center"))
            {
                xf.rowIndex = 1;
            }
            else if (vertical.equalsIgnoreCase("Bottom"))
            {
                xf.rowIndex = 2;
            }
            else if (vertical.equalsIgnoreCase("justify"))
            {
                xf.rowIndex = 3;
            }
            else if (vertical.equalsIgnoreCase("distributed"))
            {
                xf.rowIndex = 4;
            }
        }

        if (horizontal != null)
        {

            if (horizontal.equalsIgnoreCase("General"))
            {
                xf.setType((short) 0);
            }
            else if (horizontal.equalsIgnoreCase("Left"))
            {
                xf.setType((short) 1);
            }
            else if (horizontal.equalsIgnoreCase("Center"))
            {
                xf.setType((short) 2);
            }
            else if (horizontal.equalsIgnoreCase("Right"))
            {
                xf.setType((short) 3);
            }
            else if (horizontal.equalsIgnoreCase("Fill"))
            {
                xf.setType((short) 4);
            }
            else if (horizontal.equalsIgnoreCase("Justify"))
            {
                xf.setType((short) 5);
            }
            else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
            {
                xf.setType((short) 6);
            }
            else if (horizontal.equalsIgnoreCase("distributed"))
            {
                xf.setType((short) 7);
            }
        }

        // wrapText and shrinkToFit are only ever switched on here; a false attribute keeps
        // whatever the xf already had.
        if (wrapText)
        {
            xf.wrapText = true;
        }

        if (shrinkToFit)
        {
            xf.shrinkToFit = true;
        }

        if (textRotation != null)
        {
            // parseInt throws NumberFormatException on a non-integer value; that propagates out
            // through readStyles, which stops reading the styles.
            int rotation = Integer.parseInt(textRotation);
            xf.rotation = (short) convertRotation(rotation);
        }

        // The indent level is stored through setCount; a non-integer value fails as textRotation
        // does above.
        if (indent != null)
        {
            xf.setCount(Integer.parseInt(indent));
        }

        if (readingOrder != null)
        {
            xf.readingOrder = Integer.parseInt(readingOrder);
        }
    }


    /**
     * Reads one differential format (dxf) element into the given format properties.
     */
    public void readDxf(WorkbookXmlReader xmlr, XmlReader reader, FormatProperties fi) throws XlsException, XmlException
    {
        Workbook wb = this.workbook;
        // Each property group follows one pattern: a presence setter is called with true, then the
        // value goes through a separate setter, so consumers can tell which properties this
        // differential format actually specifies. For example, indent calls setIndented(true) and
        // then setPatternIndex with the value.
        for (ElementName en : (Iterable<ElementName>) reader.childNames())
        {
            switch (en)
            {
                case alignment:
                    fi.setWrapped(true);
                    String vertical = null;
                    String horizontal = null;
                    for (final AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                    {
                        switch (ane)
                        {
                            case vertical:
                                vertical = reader.text();
                                break;
                            case horizontal:
                                horizontal = reader.text();
                                break;
                            case indent:
                                fi.setIndented(true);
                                fi.setPatternIndex(reader.readInt());
                                break;
                            case wrapText:
                                fi.setJustified(true);
                                fi.setAngled(reader.readBoolean());
                                break;
                            case shrinkToFit:
                                fi.setQuotePrefix(true);
                                fi.setMirrored(reader.readBoolean());
                                break;
                            case textRotation:
                                int rotation = reader.readInt();
                                fi.setCentered(true);
                                fi.setRotationAngle((short) convertRotation(rotation));
                                break;
                            case readingOrder:
                                fi.setLocked(true);
                                fi.setIndentLevel((short) reader.readInt());
                                break;
                        }
                    }

                    // The vertical presence flag is raised whenever the attribute exists, even if
                    // its value matches none of the five names and no alignment code is stored.
                    if (vertical != null)
                    {
                        fi.setMerged(true);
                        if (vertical.equalsIgnoreCase("Top"))
                        {
                            fi.setVerticalAlign(0);
                        }
                        else if (vertical.equalsIgnoreCase("Center"))
                        {
                            fi.setVerticalAlign(1);
                        }
                        else if (vertical.equalsIgnoreCase("Bottom"))
                        {
                            fi.setVerticalAlign(2);
                        }
                        else if (vertical.equalsIgnoreCase("justify"))
                        {
                            fi.setVerticalAlign(3);
                        }
                        else if (vertical.equalsIgnoreCase("distributed"))
                        {
                            fi.setVerticalAlign(4);
                        }

                    }

                    // Same handling for horizontal, with setShrinkToFit as its presence flag and
                    // the code mapping used by readAlignment.
                    if (horizontal != null)
                    {
                        fi.setShrinkToFit(true);
                        if (horizontal.equalsIgnoreCase("General"))
                        {
                            fi.setHorizontalAlign(0);
                        }
                        else if (horizontal.equalsIgnoreCase("Left"))
                        {
                            fi.setHorizontalAlign(1);
                        }
                        else if (horizontal.equalsIgnoreCase("Center"))
                        {
                            fi.setHorizontalAlign(2);
                        }
                        else if (horizontal.equalsIgnoreCase("Right"))
                        {
                            fi.setHorizontalAlign(3);
                        }
                        else if (horizontal.equalsIgnoreCase("Fill"))
                        {
                            fi.setHorizontalAlign(4);
                        }
                        else if (horizontal.equalsIgnoreCase("Justify"))
                        {
                            fi.setHorizontalAlign(5);
                        }
                        else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
                        {
                            fi.setHorizontalAlign(6);
                        }
                        else if (horizontal.equalsIgnoreCase("distributed"))
                        {
                            fi.setHorizontalAlign(7);
                        }

                    }

                    break;

                case protection:
                    // The protection element raises setReservedFlag2; each of hidden and locked
                    // also raises setReservedFlag and stores its value in flag 4 or flag 3.
                    fi.setReservedFlag2(true);
                    for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                    {
                        switch (ane)
                        {
                            case hidden:
                                fi.setReservedFlag(true);
                                fi.setReservedFlag4(reader.readBoolean());
                                break;
                            case locked:
                                fi.setReservedFlag(true);
                                fi.setReservedFlag3(reader.readBoolean());
                                break;
                        }
                    }

                    break;
                case font:
                    int sz;
                    boolean strike;
                    int code;
                    // setFontBold(true) marks that the dxf has a font block. strike, b and i are
                    // read through readFlag with true as its last argument, each after its own
                    // presence setter.
                    fi.setFontBold(true);
                    for (ElementName fen : (Iterable<ElementName>) reader.childNames())
                    {
                        switch (fen)
                        {

                            case strike:
                                strike = readFlag(reader, AttributeName.val, true);
                                fi.setFontCondensed(true);
                                fi.setFontExtended(strike);
                                break;
                            case color:
                                fi.setShrinkFlag(true);
                                final RgbColor color = readColor(reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class), xmlr);
                                fi.setFillColor(color);
                                break;
                            // Size defaults to 200 when val is missing; otherwise points are
                            // multiplied by 20 and truncated, so val 11 gives 220 and 10.5 gives
                            // 210.
                            case sz:
                                sz = 200;
                                for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                                {
                                    switch (ane)
                                    {
                                        case val:
                                            sz = (int) (reader.readDouble() * 20);
                                            break;
                                    }
                                }
                                fi.setFontKerning(true);
                                fi.setFontHeight(sz);
                                break;
                            case name:
                                for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                                {
                                    switch (ane)
                                    {
                                        case val:
                                            fi.formatName = reader.text();
                                            fi.textRotated = true;
                                            break;
                                    }
                                }
                                break;

                            case scheme:
                                for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                                {
                                    switch (ane)
                                    {
                                        case val:
                                            fi.formatCode = reader.text();
                                            fi.formatHidden = true;
                                            break;
                                    }
                                }
                                break;
                            // Underline code defaults to 1 when val is missing; otherwise it comes
                            // from parseUnderlineType.
                            case u:
                                code = 1;
                                for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                                {
                                    switch (ane)
                                    {
                                        case val:
                                            code = parseUnderlineType(reader.text());
                                            break;
                                    }
                                }
                                fi.setFontCharset(true);
                                fi.setFontWeight((short) code);
                                break;

                            case b:
                                boolean bold = readFlag(reader, AttributeName.val, true);
                                fi.setFontItalic(true);
                                fi.setFontShadow(true);
                                fi.setFontOutline(bold);
                                break;
                            case i:
                                boolean italic = readFlag(reader, AttributeName.val, true);
                                fi.setFontItalic(true);
                                fi.setFontStrike(true);
                                fi.setFontUnderline(italic);
                                break;
                        }
                    }
                    break;
                // setBorderRightSet marks that a fill is present. A patternFill without
                // patternType gets fill style 1; otherwise the code comes from parsePatternType.
                case fill:
                    fi.setBorderRightSet(true);
                    for (ElementName fen : (Iterable<ElementName>) reader.childNames())
                    {
                        switch (fen)
                        {
                            case patternFill:
                                fi.setBorderTopSet(true);
                                final String ptype = XmlHelper.getAttribute(reader, AttributeName.patternType);
                                if (ptype != null)
                                {
                                    byte fs = (byte) parsePatternType(ptype);
                                    fi.setFillStyle(fs);
                                }
                                else
                                {
                                    fi.setFillStyle((byte) 1);
                                }

                                for (ElementName pctype : (Iterable<ElementName>) reader.childNames())
                                {
                                    switch (pctype)
                                    {
                                        case fgColor:
                                            fi.setBorderBottomSet(true);
                                            final XmlReader fcReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                            final RgbColor fgColor = readColor(fcReader, xmlr);
                                            fi.setBorderColor(fgColor);
                                            break;
                                        case bgColor:
                                            final XmlReader bReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                            // With fill style 1, bgColor is stored through the
                                            // same setter as fgColor, so whichever of the two
                                            // comes later in the file wins; with any other style
                                            // it becomes the pattern color.
                                            if (fi.getFillStyle() == 1)
                                            {
                                                fi.setBorderBottomSet(true);
                                                final RgbColor bgColor = readColor(bReader, xmlr);
                                                fi.setBorderColor(bgColor);
                                            }
                                            else
                                            {
                                                fi.setDiagonalSet(true);
                                                final RgbColor bgColor = readColor(bReader, xmlr);
                                                fi.setPatternColor(bgColor);
                                            }

                                            break;
                                    }
                                }
                        }
                    }
                    break;
                // The numFmt's id and code are passed to xmlr.loadSheetFormula, and the format at
                // the index it returns is attached with setEmbeddedObject. formatRef stays -1 and
                // formatCode null when their attributes are missing.
                case numFmt:
                    fi.setDiagonalBorder(true);
                    int formatRef = -1;
                    String formatCode = null;
                    for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                    {
                        switch (ane)
                        {
                            case numFmtId:
                                formatRef = reader.readInt();
                                break;
                            case formatCode:
                                formatCode = reader.text();
                                break;
                        }
                    }
                    fi.setEmbeddedObject(xmlr.getFormatAt(xmlr.loadSheetFormula(formatRef, formatCode)));
                    break;
                // outline defaults to true and is passed to setIgnoreErrors; the diagonal
                // attribute values are read but not stored.
                case border:
                    fi.setLeftBorder(true);
                    int count = 0;
                    String colors = null;
                    int style = 0;
                    int index = 1;
                    boolean outline = true;
                    for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                    {
                        switch (ane)
                        {
                            case diagonalDown:
                                reader.readBoolean();
                                index = 0;
                                break;
                            case diagonalUp:
                                reader.readBoolean();
                                index = 0;
                                break;
                            case outline:
                                outline = reader.readBoolean();
                                break;
                        }
                    }
                    fi.setIgnoreErrors(outline);
                    for (ElementName cen : (Iterable<ElementName>) reader.childNames())
                    {
                        // Each side's style attribute is read before dispatching on the side, and
                        // borderStyleCode maps a missing style to 0, so a side without style
                        // stores code 0 while its color is still read.
                        String style0 = null;
                        for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
                        {
                            switch (ane)
                            {
                                case style:
                                    style0 = reader.text();
                                    break;
                            }
                        }
                        // Every side element raises its own presence setter and stores its style
                        // code and last color child into the matching field of getBorders().
                        switch (cen)
                        {
                            case bottom:
                                fi.setBottomBorder(true);
                                style = borderStyleCode(style0);
                                fi.getBorders().bottomStyle = (byte) style;
                                for (ElementName cc : (Iterable<ElementName>) reader.childNames())
                                {
                                    switch (cc)
                                    {
                                        case color:
                                            final XmlReader cReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                            final RgbColor color = readColor(cReader, xmlr);
                                            fi.getBorders().bottomColor = color;
                                            break;
                                    }
                                }

                                break;
                            case vertical:
                                fi.setDiagonalDown(true);
                                style = borderStyleCode(style0);
                                fi.getBorders().verticalStyle = (byte) style;
                                for (ElementName cc : (Iterable<ElementName>) reader.childNames())
                                {
                                    switch (cc)
                                    {
                                        case color:
                                            final XmlReader cReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                            final RgbColor color = readColor(cReader, xmlr);
                                            fi.getBorders().verticalColor = color;
                                            break;
                                    }
                                }
                                break;
                            case horizontal:
                                fi.setBorderLeftSet(true);
                                style = borderStyleCode(style0);
                                fi.getBorders().horizontalStyle = (byte) style;
                                for (ElementName cc : (Iterable<ElementName>) reader.childNames())
                                {
                                    switch (cc)
                                    {
                                        case color:
                                            final XmlReader cReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                            final RgbColor color = readColor(cReader, xmlr);
                                            fi.getBorders().horizontalColor = color;
                                            break;
                                    }
                                }
                                break;
                            case top:
                                fi.setRightBorder(true);
                                style = borderStyleCode(style0);
                                fi.getBorders().topStyle = (byte) style;
                                for (ElementName cc : (Iterable<ElementName>) reader.childNames())
                                {
                                    switch (cc)
                                    {
                                        case color:
                                            final XmlReader cReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                            final RgbColor color = readColor(cReader, xmlr);
                                            fi.getBorders().topColor = color;
                                            break;
                                    }
                                }
                                break;
                            case left:
                                fi.setTopBorder(true);
                                style = borderStyleCode(style0);
                                fi.getBorders().leftStyle = (byte) style;
                                for (ElementName cc : (Iterable<ElementName>) reader.childNames())
                                {
                                    switch (cc)
                                    {
                                        case color:
                                            final XmlReader cReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                            final RgbColor color = readColor(cReader, xmlr);
                                            fi.getBorders().leftColor = color;
                                            break;
                                    }
                                }
                                break;
                            case right:
                                fi.setDiagonalUp(true);
                                style = borderStyleCode(style0);
                                fi.getBorders().rightStyle = (byte) style;
                                for (ElementName cc : (Iterable<ElementName>) reader.childNames())
                                {
                                    switch (cc)
                                    {
                                        case color:
                                            final XmlReader cReader = reader.bind(WorkbookXmlReader.SheetTag.class, WorkbookXmlReader.SheetAttr.class);
                                            final RgbColor color = readColor(cReader, xmlr);
                                            fi.getBorders().rightColor = color;
                                            break;
                                    }
                                }
                                break;

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Stores the default pivot and table style names on the workbook, then reads each tableStyle.
     * The count attribute is read and discarded; tableStyle elements are not limited by it.
     */
    private void readTableStyles(WorkbookXmlReader xmlr, XmlReader reader) throws XlsException, XmlException
    {
        Workbook wb = this.workbook;
        final SheetImpl sheet = wb.getSheetAt(0);
        for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
        {
            switch (ane)
            {
                case count:
                    int count = reader.readInt();
                    break;

                case defaultPivotStyle:
                    wb.defaultPivotStyle = reader.text();
                    break;

                case defaultTableStyle:
                    wb.defaultTableStyle = reader.text();
                    break;
            }
        }

        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.tableStyle))
        {
            readTableStyle(xmlr, reader);
        }

    }

    /**
     * Builds a TableStyle from one tableStyle element and registers it under its name in both
     * partsByName and stylesByName. Defaults: name "", count -1, pivot and table true, whose
     * values go to setRowStripes and setColStripes.
     */
    private void readTableStyle(WorkbookXmlReader xmlr, XmlReader reader) throws XlsException, XmlException
    {
        Workbook wb = this.workbook;
        String name = "";
        boolean pivot = true;
        boolean table = true;
        int count = -1;
        for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
        {
            switch (ane)
            {
                case name:
                    name = reader.text();
                    break;
                case count:
                    count = (reader.readInt());
                    break;
                case pivot:
                    pivot = (reader.readBoolean());
                    break;
                case table:
                    table = (reader.readBoolean());
                    break;
            }
        }

        TableStyle ts = new TableStyle();
        ts.setName(name);
        ts.setStyleCount(count);
        ts.setRowStripes(pivot);
        ts.setColStripes(table);

        // Elements are numbered 0, 1, 2 in document order and stored at that index by setElement.
        int tableIndex = 0;

        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.tableStyleElement))
        {
            String type = "";
            int dxfID = -1;
            int size = 1;
            for (AttributeName ane : (Iterable<AttributeName>) reader.attributeNames())
            {
                switch (ane)
                {
                    case type:
                        type = reader.text();
                        break;
                    case dxfId:
                        dxfID = (reader.readInt());
                        break;
                    case size:
                        size = reader.readInt();
                        break;
                }
            }
            // dxfId is a position in xmlr.dxfs, so dxfs must precede tableStyles in the file; an
            // element without dxfId gets a null format. size defaults to 1.
            FormatProperties fi = dxfID >= 0 ? xmlr.dxfs.get(dxfID) : null;
            ts.setElement(tableIndex, type, fi, size);
            tableIndex++;
        }

        wb.partsByName.put(name, ts);
        wb.stylesByName.put(name, ts);
    }

    /**
     * Walks the extLst by local name and keeps the raw content of dxfs, slicerStyles and
     * timelineStyles extensions as strings on the workbook. When the same kind appears in several
     * ext entries, the last one overwrites the earlier ones.
     */
    private void readExtLst(XmlReader reader) throws XmlException, IOException
    {
        Relationships relationships = new Relationships();
        for (String enlst : reader.elements())
        {
            if (enlst.equalsIgnoreCase("ext"))
            {


                for (String enx : reader.elements())
                {
                    if (enx.equalsIgnoreCase("dxfs"))
                    {
                        HashMap<String, String> relation2Content = new HashMap<String, String>();
                        // readContent returns the element's content as text and also fills the
                        // passed map.
                        String content = reader.readContent(relation2Content);
                        this.workbook.dxfsStyleName = content;
                        Set<String> xx = relation2Content.keySet();
                        for (String sx : xx)
                        {
                        }
                    }
                    else if (enx.equalsIgnoreCase("slicerStyles"))
                    {
                        HashMap<String, String> relation2Content = new HashMap<String, String>();
                        String content = reader.readContent(relation2Content);
                        this.workbook.slicerStyleName = content;
                        Set<String> xx = relation2Content.keySet();
                        for (String sx : xx)
                        {
                        }
                    }
                    else if (enx.equalsIgnoreCase("timelineStyles"))
                    {
                        HashMap<String, String> relation2Content = new HashMap<String, String>();
                        String content = reader.readContent(relation2Content);
                        this.workbook.timelineStyleName = content;
                        Set<String> xx = relation2Content.keySet();
                        for (String sx : xx)
                        {
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds one FormatProperties per dxf, tied to the first sheet, and appends it to xmlr.dxfs,
     * so list position equals the dxfId used by table styles. The workbook must have at least one
     * sheet when this runs.
     */
    private void readDxfs(WorkbookXmlReader xmlr, XmlReader reader) throws XlsException, XmlException
    {
        final SheetImpl sheet = workbook.getSheetAt(0);

        // The count attribute is fetched and ignored; every dxf child is read regardless of it.
        XmlHelper.getAttribute(reader, AttributeName.count);

        for (ElementName en : (Iterable<ElementName>) reader.childElements(ElementName.dxf))
        {
            final FormatProperties dxf = new FormatProperties(sheet);
            readDxf(xmlr, reader, dxf);
            xmlr.dxfs.add(dxf);
        }
    }

    /**
     * Color parsing is delegated to WorkbookXmlReader so that style colors resolve the same way as
     * colors elsewhere in the workbook.
     */
    private RgbColor readColor(XmlReader reader, WorkbookXmlReader xmlr) throws XmlException
    {
        return xmlr.readColor(reader);
    }

    /**
     * Maps a border style name, case-insensitively, to a code 0 to 13; null or "none" give 0
     * before the table is built. Example: "mediumDashed" lower-cases to "mediumdashed", which maps
     * to "8" and returns 8. A name not in the table makes patterns.get return null, and parseInt
     * then throws NumberFormatException.
     */
    private static int borderStyleCode(String bs)
    {
        if (bs == null || bs.equalsIgnoreCase("none"))
            return 0;
        HashMap<String, String> patterns = new HashMap<String, String>();
        patterns.put("none", "0");
        patterns.put("thin", "1");
        patterns.put("medium", "2");
        patterns.put("dashed", "3");
        patterns.put("dotted", "4");
        patterns.put("thick", "5");
        patterns.put("double", "6");
        patterns.put("hair", "7");
        patterns.put("mediumdashed", "8");
        patterns.put("dashdot", "9");
        patterns.put("mediumdashdot", "10");
        patterns.put("dashdotdot", "11");
        patterns.put("mediumdashdotdot", "12");
        patterns.put("slantdashdot", "13");
        return Integer.parseInt(patterns.get(bs.toLowerCase()));
    }

    /**
     * Converts a file text rotation into the stored value: 0 to 90 pass through; 91 to 180 become
     * 90 minus the value, so 135 gives -45 and 180 gives -90; 255 becomes 91; any other value
     * above 180 becomes 0. Negative input passes through unchanged.
     */
    private int convertRotation(int rotation)
    {
        int result = 0;
        if (rotation > 90)
        {
            if (rotation > 180)
            {
                if (rotation == 255)
                {
                    result = 91;
                }
                else
                {
                    result = 0;
                }
            }
            else
            {
                result = 90 - rotation;
            }
        }
        else
        {
            result = rotation;
        }
        return result;
    }

    // Read MetaData
    public void readProperties()
    {
        Workbook book = this.workbook;
        readCoreProperties();
        readAppProperties();
        readCustomProperties();
    }

    /**
     * Adds one entry to the workbook's custom property set for each property element; other
     * top-level elements only print a message.
     */
    private void readCustomProperties()
    {
        XmlReader reader = null;
        try
        {
            Workbook book = this.workbook;
            InputStream stream = this.packageStore.openPart("/docProps/custom.xml");
            if (stream == null)
                return;
            XmlReaderFactory parserFactory = new XmlReaderFactory();
            NamespaceContext ns = new NamespaceContext("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
            ns.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            ns.add("dc", "http://purl.org/dc/elements/1.1/");
            ns.add("dcterms", "http://purl.org/dc/terms/");
            ns.add("dcmitype", "http://purl.org/dc/dcmitype/");
            ns.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            ns.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
            reader = parserFactory.createReader(PropertyElement.class, PropertyAttribute.class, stream, book.getContext());
            Iterator iterator0 = reader.childNames().iterator();
            CustomPropertySet customProperties = book.getExtraInfo();
            while (iterator0.hasNext())
            {
                PropertyElement name = (PropertyElement) iterator0.next();
                switch (name)
                {
                    case property:
                        readCustomProperty(reader, customProperties);
                        break;
                    default:
                        System.out.println("core element need to be handled");
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.end();
            }
            catch (Exception et)
            {
            }
        }
    }

    /**
     * Creates the property from its name, fmtid and pid attributes (null when absent), then types
     * it from its value element's local name: lpstr and lpwstr as String, filetime as DateTime, r8
     * as Double, i4 as Int32, int as Int, bool as Bool. Any other value element leaves the
     * property without a type or value; with several value elements the last one wins.
     */
    public void readCustomProperty(XmlReader reader, CustomPropertySet custom) throws XmlException
    {
        Property cp = null;
        String name = null;
        String fmtid = null;
        String pid = null;

        for (PropertyAttribute a : (Iterable<PropertyAttribute>) reader.attributeNames())
        {
            switch (a)
            {
                case fmtid:
                    fmtid = reader.text();
                    break;
                case pid:
                    pid = reader.text();
                    break;
                case name:
                    name = reader.text();
                    break;
            }
        }

        cp = custom.addProperty(name, fmtid, pid);
        for (String eled : reader.elements())
        {
            if (eled.equalsIgnoreCase("lpstr") || eled.equalsIgnoreCase("lpwstr"))
            {
                cp.setValueType(VariantType.String);
                cp.setStringValue(reader.text());
            }
            else if (eled.equalsIgnoreCase("filetime"))
            {
                cp.setValueType(VariantType.DateTime);
                // parseDate returns null for text in neither supported format, and that null is
                // stored as the value.
                cp.setValue(parseDate(reader.text()));
            }
            else if (eled.equalsIgnoreCase("r8"))
            {
                cp.setValueType(VariantType.Double);
                cp.setValue(reader.readDouble());
            }
            else if (eled.equalsIgnoreCase("i4"))
            {
                cp.setValueType(VariantType.Int32);
                cp.setIntValue(reader.readInt());
            }
            else if (eled.equalsIgnoreCase("int"))
            {
                cp.setValueType(VariantType.Int);
                cp.setValue(reader.readInt());
            }
            else if (eled.equalsIgnoreCase("bool"))
            {
                cp.setValueType(VariantType.Bool);
                cp.setValue(reader.readBoolean());
            }
        }
    }

    /**
     * Copies core properties into the workbook's DocumentProperties: creator becomes the author,
     * description the comments, lastModifiedBy the last author. created, modified and lastPrinted
     * go through parseDate and may be set to null.
     */
    private void readCoreProperties()
    {
        XmlReader reader = null;
        try
        {
            Workbook book = this.workbook;
            InputStream stream = this.packageStore.openPart("/docProps/core.xml");
            if (stream == null)
                return;
            XmlReaderFactory parserFactory = new XmlReaderFactory();
            NamespaceContext ns = new NamespaceContext("http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            ns.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            ns.add("dc", "http://purl.org/dc/elements/1.1/");
            ns.add("dcterms", "http://purl.org/dc/terms/");
            ns.add("dcmitype", "http://purl.org/dc/dcmitype/");
            ns.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            ns.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
            reader = parserFactory.createReader(PropertyElement.class, PropertyAttribute.class, stream, book.getContext());
            Iterator iterator0 = reader.childNames().iterator();
            DocumentProperties info = book.getEncryptionInfo();
            while (iterator0.hasNext())
            {
                PropertyElement name = (PropertyElement) iterator0.next();
                switch (name)
                {
                    case title:
                        info.setTitle(reader.text());
                        break;
                    case subject:
                        info.setSubject(reader.text());
                        break;
                    case creator:
                        info.setAuthor(reader.text());
                        break;
                    case keywords:
                        info.setKeywords(reader.text());
                        break;
                    case description:
                        info.setComments(reader.text());
                        break;
                    case lastModifiedBy:
                        info.setLastAuthor(reader.text());
                        break;
                    case category:
                        info.setCategory(reader.text());
                        break;
                    case created:
                        info.setCreationDate(parseDate(reader.text()));
                        break;
                    case modified:
                        info.setLastSaveDate(parseDate(reader.text()));
                        break;
                    case lastPrinted:
                        info.setLastPrinted(parseDate(reader.text()));
                        break;
                    default:
                        System.out.println("core element need to be handled");
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.end();
            }
            catch (Exception et)
            {
            }
        }
    }

    /**
     * Copies extended application properties into the same DocumentProperties object used for core
     * properties. Counts are read as ints, the flags as booleans, and HeadingPairs and
     * TitlesOfParts are kept as raw content text.
     */
    private void readAppProperties()
    {


        XmlReader reader = null;
        try
        {
            Workbook book = this.workbook;
            InputStream stream = this.packageStore.openPart("/docProps/app.xml");
            if (stream == null)
                return;
            XmlReaderFactory parserFactory = new XmlReaderFactory();
            NamespaceContext ns = new NamespaceContext("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
            ns.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            ns.add("dc", "http://purl.org/dc/elements/1.1/");
            ns.add("dcterms", "http://purl.org/dc/terms/");
            ns.add("dcmitype", "http://purl.org/dc/dcmitype/");
            ns.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            ns.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
            reader = parserFactory.createReader(PropertyElement.class, PropertyAttribute.class, stream, book.getContext());
            Iterator iterator0 = reader.childNames().iterator();
            DocumentProperties info = book.getEncryptionInfo();
            while (iterator0.hasNext())
            {
                PropertyElement name = (PropertyElement) iterator0.next();
                switch (name)
                {
                    case Template:
                        info.setTemplate((reader.text()));
                        break;
                    case Lines:
                        info.setLineCount((reader.readInt()));
                        break;
                    case Paragraphs:
                        info.setParagraphCount((reader.readInt()));
                        break;
                    case TotalTime:
                        // TotalTime is in minutes and becomes milliseconds: minutes × 10000 × 1000
                        // × 60 / 10000 = minutes × 60000, so 5 gives 300000. The product is
                        // computed in long and then cast to int, so values above 35791 minutes
                        // wrap around.
                        info.setEditTime((int) ((reader.readInt() * 10000l * 1000l * 60L) / 10000));
                        break;
                    case Pages:
                        info.setPageCount((reader.readInt()));
                        break;
                    case Notes:
                        info.setSlideCount((reader.readInt()));
                        break;
                    case Words:
                        info.setWordCount((reader.readInt()));
                        break;
                    case Characters:
                        info.setCharCount((reader.readInt()));
                        break;
                    case Manager:
                        info.setManager(reader.text());
                        break;
                    case Company:
                        info.setCompany(reader.text());
                        break;
                    case Application:
                        info.setApplicationName(reader.text());
                        break;
                    case DocSecurity:
                        info.numberValue = (reader.readInt());
                        break;
                    case ScaleCrop:
                        info.firstFlag = (reader.readBoolean());
                        break;
                    case HeadingPairs:
                        info.firstText = (reader.readContent(new HashMap<String, String>()));
                        break;
                    case TitlesOfParts:
                        info.secondText = (reader.readContent(new HashMap<String, String>()));
                        break;
                    case MMClips:
                        info.setMultimediaClipCount((reader.readInt()));
                        break;
                    case LinksUpToDate:
                        info.secondFlag = (reader.readBoolean());
                        break;
                    case SharedDoc:
                        info.thirdFlag = (reader.readBoolean());
                        break;
                    case HyperlinkBase:
                        book.getExtraInfo().getProperty("_PID_LINKBASE");
                        break;
                    case HyperlinksChanged:
                        info.fourthFlag = (reader.readBoolean());
                        break;
                    case AppVersion:
                        info.thirdText = (reader.text());
                        break;
                    case PresentationFormat:
                        info.setPresentationTarget(reader.text());
                        break;
                    default:
                        System.out.println("app element need to be handled");
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.end();
            }
            catch (Exception et)
            {
            }
        }
    }

    /**
     * Parses an ISO-style timestamp first without and then with milliseconds; text matching
     * neither pattern, such as one with a numeric offset instead of Z, makes both attempts fail,
     * both stack traces are printed, and null is returned.
     */
    private Date parseDate(String dateStr)
    {

        // The dates of the file are in universal time, as the Z at their end says.
        java.util.TimeZone utc = java.util.TimeZone.getTimeZone("UTC");
        try
        {
            // A new formatter is made on every call, so no SimpleDateFormat state is shared
            // between callers.
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(utc);
            return format.parse(dateStr);

        }
        catch (Throwable ex)
        {

            try
            {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(utc);
                return format.parse(dateStr);
            }
            catch (Throwable tx)
            {
                tx.printStackTrace();
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Element names of the styles part. readStyles passes this enum to createReader, and every
     * switch and childElements call compares against these constants, so a constant's spelling
     * must match the element's local name exactly; names such as top, left, vertical and color
     * serve border, alignment and font elements alike.
     */
    public enum ElementName
    {
        styleSheet,
        numFmts,
        numFmt,
        borders,
        border,
        top,
        left,
        right,
        bottom,
        horizontal,
        vertical,
        diagonal,
        color,
        fills,
        fill,
        patternFill,
        bgColor,
        fgColor,
        fonts,
        font,
        b,
        charset,
        condense,
        extend,
        family,
        name,
        i,
        outline,
        scheme,
        shadow,
        strike,
        sz,
        u,
        vertAlign,
        cellStyleXfs,
        xf,
        alignment,
        protection,
        cellStyles,
        cellStyle,
        cellXfs,
        colors,
        indexedColors,
        rgbColor,
        dxfs,
        dxf,
        extLst,
        rFont,
        gradientFill,
        stop,
        tableStyles,
        tableStyle,
        tableStyleElement
    }


    /**
     * Attribute names of the styles part, used through attributeNames and XmlHelper.getAttribute.
     * top, bottom, left and right here are the gradientFill inset attributes, separate from the
     * border side elements of the same names.
     */
    public enum AttributeName
    {
        numFmtId,
        formatCode,
        count,
        diagonalDown,
        diagonalUp,
        outline,
        style,
        patternType,
        val,
        applyAlignment,
        applyBorder,
        applyFill,
        applyFont,
        applyNumberFormat,
        applyProtection,
        borderId,
        fillId,
        fontId,
        pivotButton,
        quotePrefix,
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
        type,
        top,
        bottom,
        left,
        right,
        degree,
        dxfId,
        defaultPivotStyle,
        defaultTableStyle,
        pivot,
        size,
        table
    }

    /**
     * One enum covers the core, app and custom property parts; core elements are lower case while
     * app elements keep their capitalized names, so case must be preserved when editing constants.
     */
    public enum PropertyElement
    {
        category,
        created,
        creator,
        description,
        keywords,
        lastModifiedBy,
        lastPrinted,
        modified,
        subject,
        title,
        Properties,
        property,
        lpwstr,
        lpstr,
        filetime,
        r8,
        i4,
        Application,
        Characters,
        Company,
        Lines,
        Manager,
        MMClips,
        Notes,
        Pages,
        Paragraphs,
        PresentationFormat,
        Template,
        TotalTime,
        Words,
        HyperlinkBase,
        DocSecurity,
        ScaleCrop,
        HeadingPairs,
        TitlesOfParts,
        LinksUpToDate,
        SharedDoc,
        HyperlinksChanged,
        AppVersion
    }

    /**
     * Attributes of a custom property element read by readCustomProperty.
     */
    public enum PropertyAttribute
    {
        name,
        fmtid,
        pid
    }
}
