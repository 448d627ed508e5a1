/*
 * Reads an xlsx package's styles part and its core, app and custom property parts into the
 * workbook model. loadStyles walks the top-level children of the styles part in document order.
 * Number formats, fonts, fills and borders are first gathered into the reader's own map and lists.
 * Each cellXfs entry then resolves its numFmtId, fontId, fillId and borderId against that gathered
 * state, and each table style resolves dxfId against the differential formats read just before.
 * loadDocumentProperties reads the three property parts one after another into the view list's
 * DocumentProperties and CustomPropertySet.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.encryption.DocumentProperties;
import com.selnotia.encryption.Property;
import com.selnotia.encryption.VariantType;
import com.selnotia.format.FontSpec;
import com.selnotia.format.RGBColor;
import com.selnotia.ooxml.AttributeReader;
import com.selnotia.ooxml.WorkbookPart;
import com.selnotia.util.BadRefException;
import com.selnotia.util.FontOwner;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatStyle;
import com.selnotia.util.RangeSpec;
import com.selnotia.util.StringUtil;
import com.selnotia.util.TextBuffer;
import com.selnotia.xml.NamespaceResolver;
import com.selnotia.xml.XmlReadException;
import com.selnotia.xml.XmlReader;
import com.selnotia.xml.XmlReaderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Reads through the partSource and viewList fields it inherits. Its four collections only ever
 * grow, and cell formats look them up by zero-based id. So the result depends on each source list
 * being complete before cellXfs is read.
 */
public class StyleSheetReader extends XlsxPartReader {
    /**
     * Target model: receives cell formats, differential formats and table styles, and is also used
     * to parse font children and colors and to resolve number formats for differential formats.
     */
    WorkbookStyles styles;
    /**
     * Maps each numFmtId string, exactly as written in the part, to its unescaped format code.
     * readCellFormat looks up custom codes here. Keys are compared as strings, so "164" and " 164"
     * would be different entries.
     */
    private HashMap numFmtCodes;
    /**
     * Fill objects in the order they were read. A fillId on an xf element is a direct index into
     * this list. loadFills adds one entry per child element of each fill element.
     */
    private ArrayList fillList;
    /**
     * Parsed fonts in document order, indexed by fontId. Entry 0 also sets the view list's default
     * font. A font is registered with the view list only when a cell format refers to it.
     */
    private ArrayList fontList;
    /**
     * Border objects in document order, indexed by an xf element's borderId. Slots 0 to 4 of each
     * border's styles and colors arrays hold top, bottom, left, right and diagonal.
     */
    private ArrayList borderList;

    /**
     * Hands the package part and view list to the superclass and starts with an empty
     * number-format map and empty font, fill and border lists. Nothing is read until loadStyles or
     * loadDocumentProperties is called.
     */
    public StyleSheetReader(WorkbookStyles styles, ViewList viewList, WorkbookPart workbookPart) {
        super(workbookPart, viewList);
        this.styles = styles;
        numFmtCodes = new HashMap();
        fillList = new ArrayList();
        fontList = new ArrayList();
        borderList = new ArrayList();
    }

    /**
     * Empty override. All reading in this class is done through loadStyles and
     * loadDocumentProperties.
     */
    @Override
    public void parse2() throws IOException, BadRefException {
    }

    /**
     * Loads the styles from the /xl/styles.xml part.
     */
    public void loadStyles() {

        // Declared outside the try block so that the finally block can close the reader even when
        // parsing fails part-way.
        XmlReader er = null;

        try {
            ViewList sheet = viewList;
            // A null stream means the package has no styles part. The method then returns with
            // nothing loaded, and the finally block still runs with a null reader.
            InputStream stylesDocInputStream = partSource
                    .getPartStream("/xl/styles.xml");

            // no styles part ?
            if (stylesDocInputStream == null)
                return;

            // stax parsing
            XmlReaderFactory staxReader = new XmlReaderFactory();
            // The main spreadsheet namespace is made the default, so unprefixed element names
            // resolve against it. The r, mc and x14 prefixes are registered so that elements and
            // attributes using them can be resolved as well.
            NamespaceResolver namespaceResolver = new NamespaceResolver(
                    "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespaceResolver
                    .addNamespace("r",
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespaceResolver.addNamespace("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            namespaceResolver.addNamespace("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
            // The reader is typed by the StyleElement and StyleAttribute enums, which is why every
            // element and attribute below comes back as one of their constants. The view list's
            // xmlContext is shared with the reader.
            er = staxReader.createReader(namespaceResolver,
                    com.selnotia.ss.StyleSheetReader.StyleElement.class, com.selnotia.ss.StyleSheetReader.StyleAttribute.class, stylesDocInputStream,
                    sheet.xmlContext);

            // Visits the direct children of the root element in document order. Because cellXfs
            // indexes fonts, fills and borders by position, those sections have to come before
            // cellXfs in the part for ids to resolve. The spreadsheet schema orders them that way.
            Iterator styleElements = er.childElements().iterator();
            while (styleElements.hasNext()) {
                com.selnotia.ss.StyleSheetReader.StyleElement styleElement = (com.selnotia.ss.StyleSheetReader.StyleElement) styleElements.next();

                // Each case hands the same reader to a loader, which consumes that section's
                // children before the loop moves on to the next top-level element.
                switch (styleElement) {
                case numFmts:
                    loadNumberFormats(er);
                    break;

                case fonts:
                    loadFonts(er);
                    break;

                case fills:
                    loadFills(er);
                    break;

                case borders:
                    loadBorders(er);
                    break;

                // Relies on numFmtCodes, fontList, fillList and borderList, which must already be
                // filled by the earlier cases.
                case cellXfs:
                    loadCellFormats(er);
                    break;

                // Differential formats fill styles.differentialFormats. That list must exist
                // before tableStyles, whose elements look formats up by dxfId.
                case dxfs:
                    loadDifferentialFormats(er);
                    break;
                case tableStyles:
                	loadTableStyles(er);
                	break;
                // Replaces palette entries with the colors listed under indexedColors.
                case colors:
                	loadIndexedColors(er);
                	break;
                // Other sections, such as cellStyleXfs, cellStyles and extLst, are not read by
                // this method.
                default:
                }
            }
        } catch (Exception exp) {
            // Any exception from a loader, including NumberFormatException or
            // IndexOutOfBoundsException from a bad id, ends the whole walk. Sections already
            // loaded stay in the model, and later ones are not read.
            exp.printStackTrace();
        } finally {
            // Errors while closing are swallowed, so a close failure never hides the outcome of
            // parsing.
            try {
                if (er != null) {
                    er.close();
                }
            } catch (Exception closeError) {

            }
        }
    }
    
    /**
     * Writes palette entries in order starting at 0. For example, the third rgbColor element sets
     * palette index 2.
     */
    private void loadIndexedColors(XmlReader er) throws XmlReadException, BadRefException {
        String temp;
        int i = 0;

        // Walks indexedColors elements; for each one, every rgbColor child is read in turn, and
        // any other element kind ends in an AssertionError.
        Iterator e1s = er.elements(StyleElement.indexedColors).iterator();
        while (e1s.hasNext()) {
            StyleElement se1 = (StyleElement)e1s.next();
            switch (se1) {
            case indexedColors:
            	Iterator e2s = er.elements(StyleElement.rgbColor).iterator();
                while (e2s.hasNext()) {
                	StyleElement se2 = (StyleElement)e2s.next();
                    switch (se2) {
	                    case rgbColor:
	                    	// The attribute is null when the rgbColor element has no rgb
	                    	// attribute. That entry is then skipped, but the index still advances.
	                    	temp = AttributeReader.read(er, StyleAttribute.rgb);
	                    	if(temp != null) {
		                    	// Parsed as a long first because eight-digit ARGB values overflow
		                    	// int. For example, "FF00FF00" is 4278255360 as a long, and the
		                    	// cast gives -16711936 with the same bit pattern. Integer.parseInt
		                    	// would throw on that input.
		                    	int color = (int)Long.parseLong(temp, 16);
		                    	viewList.getPalette().setColor(i, color);
	                    	}
	                    	// Incremented even when no rgb value was present, so each later color
	                    	// keeps the palette slot matching its position in the list.
	                    	i++;
	                    	break;
	                    default:
	                        throw new AssertionError();
                    }
                }
                break;
            default:
                throw new AssertionError();
            }
        }
    }

    /**
     * 
     * <pre>
     * Each numFmt element in the NumFmts element contains a single number format.
     * The only valid numFmt attributes are numFmtId and formatCode.
     * The numFmtId is the id for the given number format and is used by the cell and cellStyle elements to specify the number format used by them.
     * The formatCode is a number format display pattern that will be applied to the cell.
     * 
     * @param er
     * 
     * @throws XmlReadException
     */
    private void loadNumberFormats(XmlReader er)
            throws XmlReadException {

        /*
         * parse numFmt elements
         */
        Iterator numFmtElements = er.elements(StyleElement.numFmt)
                .iterator();
        // One iteration per numFmt child. Each entry updates both the local code map and, when the
        // id is numeric, the view list's number format table.
        while (numFmtElements.hasNext()) {

            StyleElement numFmtElement = (StyleElement) numFmtElements
                    .next();

            // numFmt element
            if (numFmtElement != StyleElement.numFmt)
                throw new AssertionError();

            // With no numFmtId attribute, the entry is stored under a null key. With no
            // formatCode, the code defaults to "@".
            String numFmtId = null;
            String formatCode = "@";

            // parse attributes
            Iterator attributes = er.attributes().iterator();
            while (attributes.hasNext()) {
                StyleAttribute numFmtAttribute = (StyleAttribute) attributes
                        .next();
                switch (numFmtAttribute) {
                case numFmtId:
                    numFmtId = er.readString();
                    break;

                case formatCode:
                    // The stored code is unescaped first, so both the map and the view list hold
                    // the decoded pattern text.
                    formatCode = StringUtil.unescape(er.readString());
                    break;

                default:
                }
            }

            // Stored before the numeric check, so readCellFormat can still find a code whose id is
            // not a number. A repeated id replaces the earlier code.
            numFmtCodes.put(numFmtId, formatCode);
	        // The value -1 marks an id that failed to parse, including a null id. Such an entry is
	        // kept only in numFmtCodes.
	        int exten = -1;
	        try {
                exten = Integer.parseInt(numFmtId);
            }catch(Exception ex) {}
	        if(exten != -1) {
		        ViewList vl = viewList;
		        // Fills every empty slot from 0 up to and including the id with a placeholder, so
		        // the slot for the id exists before it is fetched. For example, id 164 creates a
		        // number format for any missing index between 0 and 164, then sets the code on
		        // slot 164.
		        for(int ix = 0; ix <= exten; ix++ ) {
			        if(vl.getNumberFormat(ix) == null)
				    	vl.createNumberFormat(ix, ix, false);
		        }
	        	// get the number format at this index
	        	NumberFormatStyle f = vl.getNumberFormat(exten);

	        	// read number format code
	            FormatOptions grs = vl.getFormatContext().getOption(1073741825);
		        // The format code is wrapped in a TextBuffer and RangeSpec built on the view
		        // list's format context. The code is then parsed into the style using the option
		        // object fetched just above.
		        RangeSpec rs = new RangeSpec(vl.getFormatContext(), new TextBuffer(formatCode));
	
	        	// set the number format code
	        	f.setFormatCode(vl.getFormatContext(), rs, null, grs);
	        }
        }
    }

    private void loadFonts(XmlReader er)
            throws XmlReadException, BadRefException {

        // The font loop only collects fonts. The view list is touched once, after the loop, to set
        // the default font.
        ViewList vl = viewList;
        /*
         * parse font elements
         */
        Iterator fontElements = er.elements(StyleElement.font).iterator();
        while (fontElements.hasNext()) {
            StyleElement fontElement = (StyleElement) fontElements.next();
            //use default Font for default values
            FontSpec font = new FontSpec((FontOwner) null);
            font.name = "Arial";
            font.size = 200;
            
            //parse font child elements
            XmlReader font_er = er.subReader(null, 
            		WorkbookStyles.FontElement.class,
            		WorkbookStyles.FontAttribute.class);
            // The sub-reader is scoped to the current font element and typed by WorkbookStyles'
            // font enums, so styles.readFont decodes the children such as name, sz, b and color.
            styles.readFont(font_er, font);
            // Added even when the font element had no children, so list positions keep matching
            // fontId values.
            this.fontList.add(font);
        }
        
        // With no fonts read, the view list's default font is left unchanged.
        if(this.fontList.size() < 1)
        	return;
        
        //update workbook default font
        FontSpec font = (FontSpec)this.fontList.get(0);
        // The first font in the list, id 0, becomes the workbook default font name and size.
        vl.setDefaultFont(font.name, font.size);
    }

    /**
     * Fills are kept as plain Fill records. readCellFormat copies their pattern, colors and
     * gradient fields into a cell format when an xf refers to them.
     */
    private void loadFills(XmlReader er) throws XmlReadException {
        String fillPatternType;

        /*
         * parse fill elements
         */
        Iterator fillElements = er.elements(StyleElement.fill).iterator();
        while (fillElements.hasNext()) {
            // The fill element itself carries nothing that is read. Only its children produce Fill
            // entries.
            fillElements.next();

            // parse fill sub elements, each one adds a fill to the fill list
            Iterator fillSubElements = er.childElements().iterator();
            while (fillSubElements.hasNext()) {
                StyleElement fillSubElement = (StyleElement) fillSubElements.next();
                // A new Fill is created for every child and added after the switch. A child that
                // is neither patternFill nor gradientFill therefore still adds an entry, with
                // Fill's default field values.
                Fill fill = new Fill();
                switch (fillSubElement) {
                case patternFill:

                    // get fill pattern
                    fillPatternType = AttributeReader.read(er, StyleAttribute.patternType);
                    // The patternType value, which is null when the attribute is absent, is turned
                    // into the numeric pattern code through patternIndex.
                    fill.pattern = patternIndex(fillPatternType);

                    // parse pattern fill elements
                    Iterator patternFillElements = er.childElements().iterator();
                    while (patternFillElements.hasNext()) {
                        StyleElement patternFillElement = (StyleElement) patternFillElements.next();
                        switch (patternFillElement) {
                        case fgColor:
                            // Colors are decoded by readColor through a sub-reader typed with the
                            // font enums, the same path used for font and border colors.
                            fill.foreground = readColor(er.subReader(null, 
                            		WorkbookStyles.FontElement.class,
                            		WorkbookStyles.FontAttribute.class));
                            break;

                        case bgColor:
                            fill.background = readColor(er.subReader(null, 
                            		WorkbookStyles.FontElement.class,
                            		WorkbookStyles.FontAttribute.class));
                            break;

                        default:
                        }
                    }
                    break;

                case gradientFill:
                	// Gradient fills ignore patternType. readPatternOrGradientFill sets pattern,
                	// colors and gradient style from the gradient's attributes and stops.
                	readPatternOrGradientFill(er, fill);
                    break;
                }

                // append new fill to the fill list
                fillList.add(fill);
            }
        }

    }
    
    /**
     * Offsets and degree default to 0 and type to null when their attributes are missing. Those
     * defaults take part in the matching below, so a path gradient with no offsets is treated like
     * one with all offsets set to 0.
     */
    private void readPatternOrGradientFill(XmlReader er, Fill fill) throws XmlReadException{
    	
    	///read attributes
		Iterator attributes = er.attributes().iterator();
		StyleAttribute attribute;
		double top = 0, bottom = 0, left = 0, right = 0;
		double degree = 0;
		String type = null;
		while (attributes.hasNext()) {
			attribute = (StyleAttribute) attributes.next();
			
			switch (attribute) {
			case type :
				type = er.readString();
				break;
			case top :
				top = er.readDouble();
				break;
			case bottom :
				bottom = er.readDouble();
				break;
			case left :
				left = er.readDouble();
				break;
			case right :
				right = er.readDouble();
				break;
			case degree :
				degree = er.readDouble();
				break;
			}
			
		}
		
		///read element
		Iterator e1s, e2s;
		ArrayList colors = new ArrayList();
		// Collects the colors of every stop in document order. The stop position attribute is not
		// read, so only the order and number of stops matter.
		e1s = er.elements(StyleElement.stop).iterator();
		while(e1s.hasNext()) {
			@SuppressWarnings("unused")
			StyleElement element = (StyleElement)e1s.next();
			e2s = er.elements(StyleElement.color).iterator();
			while(e2s.hasNext()) {
				@SuppressWarnings("unused")
				StyleElement element2 = (StyleElement)e2s.next();
				colors.add(readColor(er.subReader(null, 
						WorkbookStyles.FontElement.class,
						WorkbookStyles.FontAttribute.class)));
			}
		}
		
		// A path gradient is classified by its four offsets, checked in this order. All 0.5 gives
		// From_Center variant 1. All 1 gives From_Corner variant 4. Top and bottom 1 gives variant
		// 3. Left and right 1 gives variant 2. All 0 gives variant 1. The all-1 test must come
		// before the top/bottom test, or it would produce variant 3. Any other combination leaves
		// the style fields as they were.
		if(type != null && type.equalsIgnoreCase("path")) {
			if(top == 0.5 && bottom == 0.5 &&  left == 0.5 && right == 0.5) {
				fill.gradientStyle = gradientStyle("From_Center");
				fill.gradientVariant = 1;
			}else if(top == 1 && bottom == 1 &&  left == 1 && right == 1) {
				fill.gradientStyle = gradientStyle("From_Corner");
				fill.gradientVariant = 4;
			}else if(top == 1.0 && bottom == 1.0){
				fill.gradientStyle = gradientStyle("From_Corner");
				fill.gradientVariant = 3;
			}else if(left == 1.0 && right == 1.0){
				fill.gradientStyle = gradientStyle("From_Corner");
				fill.gradientVariant = 2;
			}else if(top == 0 && bottom == 0 &&  left == 0 && right == 0) {
				fill.gradientStyle = gradientStyle("From_Corner");
				fill.gradientVariant = 1;
			}
		} else {
			// With exactly three stops, the variant is 3 and the degree chooses the style: 90
			// gives Horizontal, 135 gives Diagonl_Down, 0 gives Vertical and 45 gives Diagonl_Up.
			// Any other angle sets no style. All other stop counts are passed to
			// applyGradientDegree.
			if(colors.size() == 3){
				fill.gradientVariant = 3;
				if(degree == 90.0)
					fill.gradientStyle = gradientStyle("Horizontal");
				if(degree == 135.0)
					fill.gradientStyle = gradientStyle("Diagonl_Down");
				if(degree == 0.0)
					fill.gradientStyle = gradientStyle("Vertical");
				if(degree == 45.0)
					fill.gradientStyle = gradientStyle("Diagonl_Up");
			}else
				applyGradientDegree(fill, degree);
		}
		// The first two stop colors become foreground and background, and any third stop color is
		// not stored on the fill. The pattern is set to 51 for every gradient, whichever branch
		// was taken above.
		fill.foreground = (RGBColor)colors.get(0);
		fill.background = (RGBColor)colors.get(1);
		fill.pattern = 51;
		
    }

    /**
     * Each border element becomes one Border. Its sides go into the fixed slots 0 to 4 that
     * readCellFormat reads back.
     */
    private void loadBorders(XmlReader er) throws XmlReadException {

        /*
         * parse border elements
         */
        Iterator borderElements = er.elements(StyleElement.border)
                .iterator();
        while (borderElements.hasNext()) {
            StyleElement borderElement = (StyleElement) borderElements
                    .next();

            // create a border
            Border border = new Border();
            // hasDiagonalAttr records whether either diagonal attribute appeared. bUp and bDown
            // hold their parsed values and are applied only if a diagonal child is present.
            boolean hasDiagonalAttr = false;
            boolean bDown = false;
            boolean bUp = false;

            /*
             * parse the attributes of a border element
             */
            Iterator attributes = er.attributes().iterator();
            while (attributes.hasNext()) {
                StyleAttribute attribute = (StyleAttribute) attributes
                        .next();
                switch (attribute) {
                case diagonalUp:
                    bUp = er.readBoolean();
                    hasDiagonalAttr = true;
                    break;
                case diagonalDown:
                    bDown = er.readBoolean();
                    hasDiagonalAttr = true;
                    break;
                default:
                }
            }
            // without diagonal attributes neither diagonal direction is used
            if(!hasDiagonalAttr){
                bDown = false;
                bUp = false;
            }

            /*
             * parse sub elements of a border
             */
            Iterator borderSubElements = er.childElements().iterator();
            while (borderSubElements.hasNext()) {
                StyleElement borderSubElement = (StyleElement) borderSubElements
                        .next();
                switch (borderSubElement) {
                // The side numbers here (top 0, bottom 1, left 2, right 3, with diagonal using 4)
                // must match the array slots that readCellFormat copies into the alignment's top,
                // bottom, left, right and diagonal fields.
                case top:
                    readBorderSide(er, border, 0);
                    break;

                case bottom:
                    readBorderSide(er, border, 1);
                    break;

                case left:
                    readBorderSide(er, border, 2);
                    break;

                case right:
                    readBorderSide(er, border, 3);
                    break;

                // The diagonal element gets the direction flags read from the parent border's
                // attributes, because that is where the direction is declared.
                case diagonal:
                    readDiagonalBorder(er, border, bUp,
                    		bDown);
                    break;

                default:
                }

            }

            // append border to border list
            borderList.add(border);
        }

    }

    /**
     * Writes one side slot of the border. A missing style or "none" leaves the slot at its initial
     * value, and readCellFormat treats a style of 0 as no line on that side.
     */
    private void readBorderSide(XmlReader er, Border border, int side)
            throws XmlReadException {

        String temp;
        RGBColor color;

        // get the border line style
        temp = AttributeReader.read(er, StyleAttribute.style);
        if ((temp != null) && (!temp.equalsIgnoreCase("none"))) {
            // The name is matched case-insensitively by borderStyleIndex. For example, "thin"
            // stores 1 and "mediumDashed" stores 8.
            border.styles[side] = borderStyleIndex(temp);
        }

        // read the border color. if no color is specified, the color will
        // remain at its default
        Iterator borderColorElements = er
                .elements(StyleElement.color).iterator();
        // When several color children are present, each one overwrites the slot, so the last color
        // wins.
        while (borderColorElements.hasNext()) {
            StyleElement borderColorElement = (StyleElement) borderColorElements
                    .next();

            XmlReader borderColor_er = er.subReader(null, 
            		WorkbookStyles.FontElement.class,
            		WorkbookStyles.FontAttribute.class);
            color = readColor(borderColor_er);
            border.colors[side] = color;
        }

    }

    /**
     * Uses slot 4 of the border arrays. Unlike the other sides, it also stores the two direction
     * flags.
     */
    private void readDiagonalBorder(XmlReader er, Border border,
                                    boolean bUp, boolean bDown) throws XmlReadException {

        String temp;
        RGBColor color;

        // get the border line style
        temp = AttributeReader.read(er, StyleAttribute.style);
        if ((temp != null) && (!temp.equalsIgnoreCase("none"))) {
            border.styles[4] = borderStyleIndex(temp);
        }

        // read the border color. if no color is specified, the color will
        // remain at its default
        Iterator borderColorElements = er
                .elements(StyleElement.color).iterator();
        while (borderColorElements.hasNext()) {
            StyleElement borderColorElement = (StyleElement) borderColorElements
                    .next();

            XmlReader borderColor_er = er.subReader(null, 
            		WorkbookStyles.FontElement.class,
            		WorkbookStyles.FontAttribute.class);
            color =  readColor(borderColor_er);
            border.colors[4] = color;
        }

        // set diagonal lines parameters
        border.diagonalUp = bUp;
        border.diagonalDown = bDown;
    }

    /**
     * Produces one CellFormatEntry per xf element. Its position in styles.cellFormats equals its
     * position in cellXfs.
     */
    private void loadCellFormats(XmlReader er)
            throws BadRefException, XmlReadException {

        ViewList vl = viewList;

        /*
         * parse xf elements
         */
        Iterator xfElements = er.elements(StyleElement.xf)
                .iterator();
        while (xfElements.hasNext()) {
            StyleElement xfElement = (StyleElement) xfElements.next();

            // create default format
            CellFormatEntry cellFormat = new CellFormatEntry();
            // Starting values: vertical alignment 2, the same value readCellAlignment gives
            // "Bottom", locked true and hidden false. Any of these can be overridden by the xf's
            // alignment and protection children.
            cellFormat.verticalAlignment = 2;
            cellFormat.locked = true;
            cellFormat.hidden = false;

            // copy default format and style from the workbook
            cellFormat.setFormatRecord(vl.getFormatRecord(0));
            cellFormat.setNumberFormat(vl.getNumberFormat(0));
            cellFormat.setStyleRecord(vl.getStyleRecord(0));

            // read the cell format into the cellFormat object
            readCellFormat(er, cellFormat);

            // add the format to the stylesheet format object list
            styles.cellFormats.add(cellFormat);
        }
    }
    
    /**
     * Reads one xf element into cellFormat and returns the same object. Each applyX flag set here
     * comes from whether the matching id attribute was present, not from the applyX attributes.
     */
    private CellFormatEntry readCellFormat(XmlReader er, CellFormatEntry cellFormat) throws BadRefException, XmlReadException {
    	ViewList vl = viewList;
        String fontId = null, fillId = null, borderId = null, applyNumberFormat, applyFont, applyFill, applyAlignment;
        boolean applyBorder;
        String numFmtId = null;
        String quotePrefix = null;
        String xfId = null;
        /*
         * parse attributes of xf elements
         */
        Iterator attributes = er.attributes()
                .iterator();
        // Only the attributes named in the cases are kept. Every other attribute the enum knows is
        // passed over.
        while (attributes.hasNext()) {
            StyleAttribute attribute = (StyleAttribute) attributes
                    .next();
            switch (attribute) {
            case applyNumberFormat:
                applyNumberFormat = er.readString();
                break;

            case applyFont:
                applyFont = er.readString();
                break;

            case applyFill:
                applyFill = er.readString();
                break;

            case applyBorder:
                applyBorder = er.readBoolean();
                break;

            case applyAlignment:
                applyAlignment = er.readString();
                break;

            case xfId:
                xfId = er.readString();
                break;

            case borderId:
                borderId = er.readString();
                break;
                
            case quotePrefix:
                quotePrefix = er.readString();
                break;

            case numFmtId:
                numFmtId = er.readString();
                break;

            case fontId:
                fontId = er.readString();
                break;

            case fillId:
                fillId = er.readString();
                break;
            }
        }
        
        ///apply number format
        if ((numFmtId != null) && (!numFmtId.equalsIgnoreCase("0"))) {
        	cellFormat.applyNumberFormat = true;
        	String nformat = (String)numFmtCodes.get(numFmtId);
        	if(nformat != null) {
	        	NumberFormatStyle style = new NumberFormatStyle(0, false);
	            FormatOptions grs = vl.getFormatContext().getOption(1073741825);
		        RangeSpec rs = new RangeSpec(vl.getFormatContext(), new TextBuffer(nformat));
	
	        	// set the number format code
	        	style.setFormatCode(vl.getFormatContext(), rs, null, grs);
	            
	        	// register the number format and apply it
	        	cellFormat.setNumberFormat(vl.registerNumberFormat(style));
        	}else
        		cellFormat.setNumberFormat(vl.getNumberFormat(Integer.parseInt(numFmtId)));
        }
        
        
        ///apply font
        if (fontId != null) {
        	cellFormat.applyFont = true;

        	// Resolves the id by position in fontList. A non-numeric id throws
        	// NumberFormatException and an out-of-range id throws IndexOutOfBoundsException;
        	// either one ends loadStyles through its catch block.
        	FontSpec font = (FontSpec)fontList.get(Integer.parseInt(fontId));
        	
        	//register the font with the workbook
        	font = vl.registerFont(font);
        	cellFormat.setFont(font);
        	
        	// When the font color's type value is 4, the cell format's font color is set
        	// explicitly to RGBColor(0).
        	if(font.getColor().getType() == 4) {
        		cellFormat.fontColor.set(new RGBColor(0));
        	}
        }
        
        if(fillId != null) {
        	// Copies the fill's gradient style and variant and passes its pattern and both colors
        	// to setPattern. For a gradient fill, that is pattern 51 with the first two stop
        	// colors.
        	Fill fill = (Fill)fillList.get(Integer.parseInt(fillId));
        	cellFormat.gradientStyle = fill.gradientStyle;
        	cellFormat.gradientVariant = fill.gradientVariant;
        	cellFormat.setPattern(fill.pattern, fill.foreground, fill.background);
        	
        	// mark the fill as applied
        	cellFormat.applyFill = true;
        }
        
        // Sets applyBorder from the presence of borderId, then copies the referenced border's
        // sides into the alignment object.
        if (borderId != null) {
        	cellFormat.applyBorder = true;
	        vl.getPalette();
	        
	        // read border format
	        int borderIndex = Integer.parseInt(borderId);
	        Border border = (Border)borderList.get(borderIndex);

	        // A side is copied only when its style is nonzero, and its color only comes with it. A
	        // side with a color but no style leaves the alignment's existing side values in place.
	        // The byte cast keeps the style codes 0 to 13 unchanged.
	        if(border.styles[0] != 0) {
	        	cellFormat.alignment.topStyle = (byte)border.styles[0];
	        	cellFormat.alignment.topColor = border.colors[0];
	        }
	        
	        if(border.styles[1] != 0) {
	        	cellFormat.alignment.bottomStyle = (byte)border.styles[1];
	        	cellFormat.alignment.bottomColor = border.colors[1];
	        }
	        
	        if(border.styles[2] != 0) {
	        	cellFormat.alignment.leftStyle = (byte)border.styles[2];
	        	cellFormat.alignment.leftColor = border.colors[2];
	        }

	        if(border.styles[3] != 0) {
	        	cellFormat.alignment.rightStyle = (byte)border.styles[3];
	        	cellFormat.alignment.rightColor = border.colors[3];
	        }
	        
	        // The diagonal flags are copied only alongside a nonzero diagonal style, so a border
	        // whose diagonal is "none" never changes the alignment's diagonal direction.
	        if(border.styles[4] != 0) {
	        	cellFormat.alignment.diagonalStyle = (byte)border.styles[4];
	        	cellFormat.alignment.diagonalColor =  border.colors[4];
	        	cellFormat.alignment.diagonalUp = border.diagonalUp;
	        	cellFormat.alignment.diagonalDown = border.diagonalDown;
	        }

        }
        
        ///sub elements
        Iterator
        cellformatsubelements = er.childElements().iterator();
        // Children are read after the attributes. The alignment and protection children therefore
        // override the defaults and the values copied from record 0.
        while (cellformatsubelements.hasNext()) {
        	StyleElement cellformatsubelement = (StyleElement) cellformatsubelements.next();
        	switch (cellformatsubelement) {
        	
        	case alignment:
        		readCellAlignment(er, cellFormat);
        		break;
        	
        	// The presence of a protection element alone sets applyProtection. Only locked and
        	// hidden attributes actually given change the defaults (true and false) set by
        	// loadCellFormats.
        	case protection:
        		cellFormat.applyProtection = true;
        		Iterator protectionattributes = er.attributes().iterator();
        		
        		while (protectionattributes.hasNext()) {
        			StyleAttribute protectionattribute = (StyleAttribute) protectionattributes.next();
        			switch (protectionattribute) {
	        			case locked:
	        				cellFormat.locked =  er.readBoolean();
	        				break;
	        			case hidden:
	        				cellFormat.hidden = er.readBoolean();
	        				break;
        			}
        		}
        		break;

        	default:
        	}
        }

        // Only the value "1", in any case, sets quotePrefix. Any other value, or no attribute,
        // leaves the field as it was.
        if((quotePrefix != null) && (quotePrefix.equalsIgnoreCase("1")))
        	cellFormat.quotePrefix = true;
        
        return cellFormat;
    }
    
    /**
     * Applies one alignment element to a cell format and marks applyAlignment whenever the element
     * is present, even if it has no attributes. Name values are matched case-insensitively. An
     * unrecognised value leaves the earlier setting in place.
     */
    private void readCellAlignment(XmlReader cellStyleXfsAlignmentReader, CellFormatEntry cellStyleXfsFormat) throws BadRefException, XmlReadException {
    	
    	cellStyleXfsFormat.applyAlignment =  true;
    	String horizontal = null;
    	String vertical = null, indent = null,  wrapText = null, textRotation = null, readingOrder = null;
    	Iterator  alignmentattributes = cellStyleXfsAlignmentReader.attributes().iterator();
        while (alignmentattributes.hasNext()) {
        	StyleAttribute alignmentattribute = (StyleAttribute) alignmentattributes.next();
            switch (alignmentattribute) {
                case vertical:
                	vertical = cellStyleXfsAlignmentReader.readString();
                	break;
                case horizontal:
                	horizontal = cellStyleXfsAlignmentReader.readString();
                	break;      
                case indent:
                	indent = cellStyleXfsAlignmentReader.readString();
                	break;      
                case wrapText:
                	wrapText = cellStyleXfsAlignmentReader.readString();
                	break;
                case shrinkToFit:
                	// The shrinkToFit value is read so the attribute is consumed, but it is not
                	// stored anywhere.
                	cellStyleXfsAlignmentReader.readString();
                	break;  
                case textRotation:
                	textRotation = cellStyleXfsAlignmentReader.readString();
                	break;  
                case readingOrder:
                	readingOrder = cellStyleXfsAlignmentReader.readString();
                	break;  
            }
        }        
        
        // "Top", "Center", "Bottom", "justify" and "distributed" map to 0 to 4. The default of 2
        // from loadCellFormats therefore equals "Bottom".
        if(vertical != null) {
        	if(vertical.equalsIgnoreCase("Top"))
        		cellStyleXfsFormat.verticalAlignment = 0;
        	else if (vertical.equalsIgnoreCase("Center"))
        		cellStyleXfsFormat.verticalAlignment = 1;
        	else if (vertical.equalsIgnoreCase("Bottom"))
        		cellStyleXfsFormat.verticalAlignment = 2;
        	else if (vertical.equalsIgnoreCase("justify"))
        		cellStyleXfsFormat.verticalAlignment = 3;
        	else if (vertical.equalsIgnoreCase("distributed"))
        		cellStyleXfsFormat.verticalAlignment = 4;
        }
        
        // The horizontal names map to 0 to 7. Both "Across" and "centerContinuous" give 6.
        if(horizontal != null) {
        	if(horizontal.equalsIgnoreCase("General"))
        		cellStyleXfsFormat.setHorizontalAlignment((short) 0);
        	else if (horizontal.equalsIgnoreCase("Left"))
        		cellStyleXfsFormat.setHorizontalAlignment((short)1);
        	else if (horizontal.equalsIgnoreCase("Center"))
        		cellStyleXfsFormat.setHorizontalAlignment((short)2);
        	else if (horizontal.equalsIgnoreCase("Right"))
        		cellStyleXfsFormat.setHorizontalAlignment((short)3);
        	else if (horizontal.equalsIgnoreCase("Fill"))
        		cellStyleXfsFormat.setHorizontalAlignment((short)4);
        	else if (horizontal.equalsIgnoreCase("Justify"))
        		cellStyleXfsFormat.setHorizontalAlignment((short)5);
        	else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
        		cellStyleXfsFormat.setHorizontalAlignment((short)6);
        	else if (horizontal.equalsIgnoreCase("distributed"))
        		cellStyleXfsFormat.setHorizontalAlignment((short)7);

        }

        if(wrapText != null) {
        	// Only "1" or "true" (any case) counts as true. Any other value present, such as "0",
        	// sets the field to false.
        	cellStyleXfsFormat.wrapText = wrapText.equals("1") || wrapText.equalsIgnoreCase("true");
        }
        
        if(textRotation != null) {
        	// The schema value is converted before storing. For example, 135 is stored as -45 and
        	// 255 as 91; see convertRotation.
        	cellStyleXfsFormat.rotation = (short) convertRotation(Integer.parseInt(textRotation));
        }
        
        // indent and readingOrder must be integers. A non-numeric value throws
        // NumberFormatException, which ends the whole styles load in loadStyles' catch block.
        if(indent != null) {
        	cellStyleXfsFormat.setIndent(Integer.parseInt(indent));
        }
        
        if(readingOrder != null) {
        	cellStyleXfsFormat.readingOrder = (short) Integer.parseInt(readingOrder);
        }
        
    }
    
    /**
     * Builds one DifferentialFormat per dxf element. Each format is bound to sheet 0 of the view
     * list and appended in order, so a tableStyleElement's dxfId indexes into the resulting list.
     */
    private void loadDifferentialFormats(XmlReader er)
            throws BadRefException, XmlReadException {

        ViewList vl = viewList;
        SheetImpl tempSheet = vl.getSheet(0);
        /*
         * read the count attribute of the dxfs element
         */
        String temp = AttributeReader.read(er, StyleAttribute.count);

        // parse dxf elements
        Iterator dxfElements = er.elements(StyleElement.dxf).iterator();
        // The loop reuses the same reader for every dxf. readDifferentialFormat consumes that
        // dxf's children before the next dxf is reached.
        while (dxfElements.hasNext()) {
            StyleElement dxfElement = (StyleElement) dxfElements.next();

            // create a new diff format object
            DifferentialFormat format = new DifferentialFormat(tempSheet);
            readDifferentialFormat(er, format);
            styles.differentialFormats.add(format);
        }
    }
    
    /**
     * Reads the tableStyles section. Its count and default-style attributes are parsed into
     * locals, and each tableStyle child is handed to readTableStyle.
     */
    private void loadTableStyles(XmlReader er)
            throws BadRefException, XmlReadException {

        ViewList vl = viewList;
        vl.getSheet(0);
        /*
         * parse attributes of the tableStyles element
         */
        String defaultTableStyleName= "", defaultPivotStyle = "";
        int defaultStyleCount = -1;
        Iterator attributes = er.attributes().iterator();
        while (attributes.hasNext()) {
            StyleAttribute attribute = (StyleAttribute) attributes.next();
            switch (attribute) {
	            case count:
	                defaultStyleCount = er.readInt();
	                break;
	            case defaultTableStyle:
	                defaultTableStyleName = er.readString();
	                break;
	            case defaultPivotStyle:
	                defaultPivotStyle = er.readString();
	                break;
            }
        }

        // parse tableStyle elements
        Iterator elements = er.elements(StyleElement.tableStyle).iterator();
        // The element value itself is discarded. readTableStyle reads the current tableStyle's
        // attributes and children from the same reader.
        while (elements.hasNext()) {
        	elements.next();
        	readTableStyle(er);
        }
    }
    
    /**
     * Builds one TableStyle from the current tableStyle element and stores it under its name in
     * both styles.tableStyles and the view list's tableStyles. A missing name gives "", and a
     * missing count gives -1.
     */
    private void readTableStyle(XmlReader er) throws BadRefException, XmlReadException {
    	ViewList vl = viewList;
    	StyleAttribute attr;
    	String name = "";
    	boolean pivot = false;
    	int count = -1;
        Iterator attributes = er.attributes().iterator();
        while (attributes.hasNext()) {
            attr = (StyleAttribute) attributes.next();
            switch (attr) {
	            case count: {
	            	count = er.readInt();
	                break;
	            }
	            case pivot: {
	            	pivot = er.readBoolean();
	                break;
	            }
	            case name: {
	            	name = er.readString();
	                break;
	            }	
	        }
        }
        TableStyle ts = new TableStyle();
        ts.setName(name);
        ts.setCount(count);
        ts.setPivot(pivot);
        // Each tableStyleElement is added with a running index starting at 0. Its type defaults to
        // "", and dxfId and size default to -1.
        Iterator elements = er.elements(StyleElement.tableStyleElement).iterator();
        int index = 0;
        while (elements.hasNext()) {
        	elements.next();
            String type = "";
            int dxfId = -1;
            int size = -1;

            // read table style elements attributes
            Iterator sattributes = er.attributes().iterator();
            while (sattributes.hasNext()) {
                StyleAttribute attribute = (StyleAttribute) sattributes
                        .next();
                switch (attribute) {
                case type:
                	type = er.readString();
                    break;

                case dxfId:
                    dxfId = er.readInt();
                    break;

                case size:
                    size = er.readInt();
                	break;
                }
            }
            // A dxfId of 0 or more is resolved by position in styles.differentialFormats, so
            // differential formats must already be loaded. A missing dxfId of -1 adds the element
            // with a null format.
            ts.addElement(index++, type,  dxfId >= 0 ? styles.differentialFormats.get(dxfId) : null, size);
        }
        
        styles.tableStyles.put(name, ts);
        vl.tableStyles.put(name, ts);
    }
    /**
     * Unlike cell formats, every property set on a differential format is paired with a setHasX
     * flag. This lets the format record which properties the dxf actually supplies, as opposed to
     * values left at their defaults.
     */
    private void readDifferentialFormat(XmlReader er, DifferentialFormat format) throws BadRefException, XmlReadException {
        
        ViewList vl = viewList;
        String temp = "";
        Iterator sattributes;
        
        // read dxf sub elements
        Iterator dxfChildElements = er.childElements().iterator();
        while (dxfChildElements.hasNext()) {
            StyleElement dxfChildElement = (StyleElement) dxfChildElements.next();
            switch (dxfChildElement) {
            case alignment:

            	//format with alignment elements
                format.setHasAlignment(true);

                // read alignment attributes
                sattributes = er.attributes().iterator();
                
                String vertical = null, horizontal = null, indent = null,  wrapText = null, textRotation = null, readingOrder = null;
                while (sattributes.hasNext()) {
                	StyleAttribute alignmentattribute = (StyleAttribute) sattributes.next();
                    switch (alignmentattribute) {
	                    case vertical:
	                    	vertical = er.readString();
	                    	break;
	                    case horizontal:
	                    	horizontal = er.readString();
	                    	break;      
	                    case indent:
	                    	indent = er.readString();
	                    	break;      
	                    case wrapText:
	                    	wrapText = er.readString();
	                    	break;
	                    case shrinkToFit:
	                    	er.readString();
	                    	break;  
	                    case textRotation:
	                    	textRotation = er.readString();
	                    	break;  
	                    case readingOrder:
	                    	readingOrder = er.readString();
	                    	break;  
                    }
                }        
                
                // Uses the same name-to-number mapping as readCellAlignment. When the vertical
                // value is not recognised, the has-flag is still set but no alignment value is
                // set.
                if(vertical != null) {
                	//set format vertical alignment
                	format.setHasVerticalAlignment(true);
                	
                	if(vertical.equalsIgnoreCase("Top"))
                		format.setVerticalAlignment(0);
                	else if (vertical.equalsIgnoreCase("Center"))
                		format.setVerticalAlignment(1);
                	else if (vertical.equalsIgnoreCase("Bottom"))
                		format.setVerticalAlignment(2);
                	else if (vertical.equalsIgnoreCase("justify"))
                		format.setVerticalAlignment(3);
                	else if (vertical.equalsIgnoreCase("distributed"))
                		format.setVerticalAlignment(4);
                }
                
                if(horizontal != null) {
                	//set format horizontal alignment
                	format.setHasHorizontalAlignment(true);
                	
                	if(horizontal.equalsIgnoreCase("General"))
                		format.setHorizontalAlignment(0);
                	else if (horizontal.equalsIgnoreCase("Left"))
                		format.setHorizontalAlignment(1);
                	else if (horizontal.equalsIgnoreCase("Center"))
                		format.setHorizontalAlignment(2);
                	else if (horizontal.equalsIgnoreCase("Right"))
                		format.setHorizontalAlignment(3);
                	else if (horizontal.equalsIgnoreCase("Fill"))
                		format.setHorizontalAlignment(4);
                	else if (horizontal.equalsIgnoreCase("Justify"))
                		format.setHorizontalAlignment(5);
                	else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
                		format.setHorizontalAlignment(6);
                	else if (horizontal.equalsIgnoreCase("distributed"))
                		format.setHorizontalAlignment(7);

                }

                if(wrapText != null) {
                	//set format wrap text
                	format.setHasWrapText(true);
                	
                	// As with cell formats, only "1" or "true" counts as true.
                	format.setWrapText(wrapText.equals("1") || wrapText.equalsIgnoreCase("true"));
                }
                
                if(textRotation != null) {
                	//set format orientation
                	format.setHasRotation(true);
                	
                	// Converted with convertRotation. For example, a textRotation of 180 is stored
                	// as -90.
                	format.setRotation((short)convertRotation(Integer.parseInt(textRotation)));
                }
                
                if(indent != null) {
                	//set format indent level
                	format.setHasIndent(true);
                	
                	format.setIndent(Integer.parseInt(indent));
                }
                
                if(readingOrder != null) {
                	//set format reading order
                	format.setHasReadingOrder(true);
                	
                	// The value is narrowed to short and then widened back to int. For example,
                	// 70000 becomes 70000 - 65536 = 4464.
                	format.setReadingOrder((int)(short)Integer.parseInt(readingOrder));
                }
                break;

            // Unlike cellXfs, a dxf carries its number format inline. The id and code are passed
            // together to styles.getNumberFormat.
            case numFmt:
                format.setHasNumberFormat(true);
                
                // parse the numFmt elements
                String fmtStr = null, fmtCode = null;
                Iterator numFmtAttributes = er.attributes().iterator();
                while (numFmtAttributes.hasNext()) {
                    StyleAttribute fmtAttribute = (StyleAttribute) numFmtAttributes.next();
                    switch (fmtAttribute) {
                        case numFmtId:
                            fmtStr = er.readString();
                            break;
                        case formatCode:
                            fmtCode = StringUtil.unescape(er.readString());
                            break;
                    }
                }
                
                // -1 stands in for a missing or non-numeric numFmtId. The code string read from
                // formatCode is passed along in either case.
                int index = -1;
                try{
                	index =  Integer.parseInt(fmtStr);
                }catch(Exception ex){}
                format.setNumberFormat(styles.getNumberFormat(index, fmtCode));
                
                break;
                
            // Font properties are read straight from the dxf's font children rather than through
            // styles.readFont. Children not listed in the cases, such as name or sz, are not read.
            case font:
            	//dxf has font props
            	format.setHasFont(true);

                // parse font properties
            	
                Iterator dxfFontChildElements = er.childElements().iterator();
                while (dxfFontChildElements.hasNext()) {

                	StyleElement dxfFontChildElement = (StyleElement) dxfFontChildElements.next();
                    switch (dxfFontChildElement) {
                    case b:
                    	//set to bold font
                    	format.setHasFontStyle(true);
                    	
                    	format.setHasBold(true);
                    	// Reads the val attribute through readBooleanAttribute with true as the
                    	// last argument.
                    	format.setBold(readBooleanAttribute(er, StyleAttribute.val, true));
                    	break;

                    case i:
                    	//set to italic font
                    	format.setHasFontStyle(true);
                    	
                    	format.setHasItalic(true);
                    	format.setItalic(readBooleanAttribute(er, StyleAttribute.val, true));
                    	break;

                    case u:
                    	//set to underline font
                    	format.setHasUnderline(true);
                    	
                    	// Underline is always set to 1, whatever val the u element carries.
                    	format.setUnderline((short) 1);
                    	break;

                    case strike:
                    	// The value is read before the flags are set. A strike element therefore
                    	// always marks strikeout as present, and its val attribute gives the
                    	// on/off value.
                    	boolean isStrike = readBooleanAttribute(er, StyleAttribute.val, true);
                    	format.setHasStrikeout(true);
                    	format.setStrikeout(isStrike);
                    	break;

                    case color:
                    	format.setHasFontColor(true);
                    	// The font color goes through the same readColor path as cell fonts and
                    	// fills.
                    	format.setFontColor(readColor(er.subReader(null, 
                    			WorkbookStyles.FontElement.class,
                    			WorkbookStyles.FontAttribute.class)));
                        break;
                        
                    default:
                    }
                }
                break;
            case fill:
            	//dxf has fill props
            	format.setHasFill(true);

            	Iterator fillchildElements = er.childElements().iterator();
                while (fillchildElements.hasNext()) {
                	StyleElement fillchildElement = (StyleElement) fillchildElements.next();
                    switch (fillchildElement) {
                    // A patternFill with no patternType is stored as pattern 1. The pattern has to
                    // be set here, before the color children, because the bgColor case below
                    // branches on it.
                    case patternFill:
                    	//set to fill pattern
                    	format.setHasPattern(true);
                    	
                    	temp = AttributeReader.read(er, StyleAttribute.patternType);
                    	if(temp != null) {
                    		format.setPattern((byte)patternIndex(temp));    
                    	} else {
                    		//default pattern when no patternType is given
                    		format.setPattern((byte)1);
                         }
                    	      		
                    	// parse colors for fill pattern
                        Iterator patternFillElements = er.childElements().iterator();
                        while (patternFillElements.hasNext()) {
                            StyleElement patternFillElement = (StyleElement) patternFillElements.next();
                            switch (patternFillElement) {
                            case fgColor:
                            	//set to foreground color
                            	format.setHasPatternForeground(true);
                            	
                                format.setPatternForeground(readColor(er.subReader(null, 
                                		WorkbookStyles.FontElement.class,
                                		WorkbookStyles.FontAttribute.class)));
                                break;

                            case bgColor:
                            	XmlReader colorReader = er.subReader(null, 
                                		WorkbookStyles.FontElement.class,
                                		WorkbookStyles.FontAttribute.class);
                            	// When the pattern is 1, the bgColor is stored as the pattern
                            	// foreground. For any other pattern it is stored as the
                            	// background. Because of this, the same bgColor element lands in
                            	// different slots depending on patternType.
                            	if(format.getPattern() == 1) {
                                	format.setHasPatternForeground(true);
                                	
                                	format.setPatternForeground(readColor(colorReader));                            		
                            	} else {
                            		//set to background color
                                	format.setHasPatternBackground(true);
                                	
                                    format.setPatternBackground(readColor(colorReader));                            		
                            	}

                                break;

                            default:
                            }
                        }
                    	break;
                    default:
                    }
                }
            	
            	break;
            case border:
            	//dxf has border props
            	format.setHasBorder(true);

            	// temp is cleared before each border child is read. A child without a style
            	// attribute therefore gets style 0 from borderStyleIndex rather than the previous
            	// side's style.
            	temp = null;
            	Iterator dxfBorderChildElements = er.childElements().iterator();
                while (dxfBorderChildElements.hasNext()) {
                	StyleElement dxfBorderChildElement = (StyleElement) dxfBorderChildElements.next();
                	temp = null;
                	Iterator borderChildtAttributes = er.attributes().iterator();
                    while (borderChildtAttributes.hasNext()) {
                        StyleAttribute borderChildAttribute = (StyleAttribute) borderChildtAttributes.next();
                    	switch (borderChildAttribute) {
	                    case style:
	                        temp = er.readString();  
	                        break;        
	                	}
                    }
                    // Left, right, top, bottom, horizontal and vertical are handled. Other
                    // children, including diagonal, fall to the default and are not read.
                    switch (dxfBorderChildElement) {
                    case left:
                    	//set to border left
                    	format.setHasLeftBorder(true);
                    	 
                       	int ls = borderStyleIndex(temp);
                       	format.getBorder().leftStyle = (byte)ls;
                        // Within a side, each color child overwrites the previous one, so the last
                        // color wins. The same pattern repeats for the other five sides.
                        Iterator leftattributes = er.childElements().iterator();
                        while (leftattributes.hasNext()) {
                        	StyleElement leftchildelement = (StyleElement) leftattributes.next();
                            switch (leftchildelement) {
                            case color:
                            	XmlReader colorer = er.subReader(null, 
	                            		WorkbookStyles.FontElement.class,
	                            		WorkbookStyles.FontAttribute.class);
                            	format.getBorder().leftColor = readColor(colorer);
                            	break;
                            }
                        }
                        break;
                    case right:
                    	//set to border right
                    	format.setHasRightBorder(true);
                    	
                       	int rs = borderStyleIndex(temp);
                       	format.getBorder().rightStyle = (byte)rs;
                        Iterator rightattributes = er.childElements().iterator();
                        while (rightattributes.hasNext()) {
                        	StyleElement rightchildelement = (StyleElement) rightattributes.next();
                            switch (rightchildelement) {
                            case color:
                            	XmlReader colorer = er.subReader(null, 
	                            		WorkbookStyles.FontElement.class,
	                            		WorkbookStyles.FontAttribute.class);
                            	format.getBorder().rightColor = readColor(colorer);
                            	break;
                            }
                        }
                        break;
                	case top:
                    	//set to border top
                    	format.setHasTopBorder(true);
                    	
                       	int ts = borderStyleIndex(temp);
                       	format.getBorder().topStyle = (byte)ts;
                        Iterator topattributes = er.childElements().iterator();
                        while (topattributes.hasNext()) {
                        	StyleElement topchildelement = (StyleElement) topattributes.next();
                            switch (topchildelement) {
                            case color:
                            	XmlReader colorer = er.subReader(null, 
	                            		WorkbookStyles.FontElement.class,
	                            		WorkbookStyles.FontAttribute.class);
                            	format.getBorder().topColor = readColor(colorer);
                            	break;
                            }
                        }
                    	break;
                    case bottom:
                    	//set to border bottom
                    	format.setHasBottomBorder(true);
                    	
                       	int bs = borderStyleIndex(temp);
                       	format.getBorder().bottomStyle = (byte)bs;
                        Iterator bottomattributes = er.childElements().iterator();
                        while (bottomattributes.hasNext()) {
                        	StyleElement bottomchildelement = (StyleElement) bottomattributes.next();
                            switch (bottomchildelement) {
                            case color:
                            	XmlReader colorer = er.subReader(null, 
	                            		WorkbookStyles.FontElement.class,
	                            		WorkbookStyles.FontAttribute.class);
                            	format.getBorder().bottomColor = readColor(colorer);
                            	break;
                            }
                        }
                    	break;
                    case horizontal:
                    	//set to border horizontal
                    	format.setHasHorizontalBorder(true);
                    	
                       	int hs = borderStyleIndex(temp);
                       	format.getBorder().horizontalStyle = (byte)hs;
                        Iterator horizontalattributes = er.childElements().iterator();
                        while (horizontalattributes.hasNext()) {
                        	StyleElement horizontalchildelement = (StyleElement) horizontalattributes.next();
                            switch (horizontalchildelement) {
                            case color:
                            	XmlReader colorer = er.subReader(null, 
	                            		WorkbookStyles.FontElement.class,
	                            		WorkbookStyles.FontAttribute.class);
                            	format.getBorder().horizontalColor = readColor(colorer);
                            	break;
                            }
                        }
                    	break;
                    case vertical:
                    	//set to border vertical
                    	format.setHasVerticalBorder(true);
                    	
                       	int vs = borderStyleIndex(temp);
                       	format.getBorder().verticalStyle = (byte)vs;
                        Iterator verticalattributes = er.childElements().iterator();
                        while (verticalattributes.hasNext()) {
                        	StyleElement verticalchildelement = (StyleElement) verticalattributes.next();
                            switch (verticalchildelement) {
                            case color:
                            	XmlReader colorer = er.subReader(null, 
	                            		WorkbookStyles.FontElement.class,
	                            		WorkbookStyles.FontAttribute.class);
                            	format.getBorder().verticalColor = readColor(colorer);
                            	break;
                            }
                        }
                    	break;
                    default:
                    }
                }
            	break;
            }
        }
    }
    
    /**
     * Element names the styles reader can report. Some constants, such as top, left, horizontal,
     * vertical and color, serve several parent elements, and the surrounding loader decides how
     * each one is read.
     */
    public static enum StyleElement {
        styleSheet,

        // Number Formats
        numFmts,
        numFmt,

        // Borders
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

        // Fills
        fills,
        fill,
        patternFill,
        bgColor,
        fgColor,

        // Fonts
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
        

        // Formats
        cellStyleXfs,
        xf,
        alignment,
        protection,

        // Styles
        cellStyles,
        cellStyle,

        // CellFormats
        cellXfs,
        
        // Colors
        colors,
        indexedColors,
        rgbColor,

        // Differential Formats
        dxfs,
        dxf,
        
        extLst,
        rFont,
        
        // Gradient fill
        gradientFill,
        stop,
        
        tableStyles,
        tableStyle,
        tableStyleElement
    }

    /**
     * Attribute names for the styles part. Constants such as top, left, horizontal, vertical and
     * name are shared between several elements, and the current element decides which case reads
     * them.
     */
    public static enum StyleAttribute {

        // Numbers formats
        numFmtId,
        formatCode,

        // default stuff
        count,

        // border
        diagonalDown,
        diagonalUp,
        outline,
        style,

        // PatternFill
        patternType,

        // font
        val,

        //////////////////////////////////////////////////////////////////
        // CellFormat attributes
        //////////////////////////////////////////////////////////////////

        // - xf --------------------------------------------------------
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

        // - CellStyleXf
        name, 
        builtinId,
        iLevel,
        hidden,
        customBuiltin,

        // - alignment
        horizontal,
        indent,
        justifyLastLine,
        readingOrder,
        relativeIndent,
        shrinkToFit,
        textRotation,
        vertical,
        wrapText,

        // - - protection
        locked,
        
        rgb,
        
        type,
        top, bottom, left, right, degree,
        
        // - - dxf
        dxfId
        , defaultPivotStyle, defaultTableStyle, pivot, size
    }
    
    /**
     * Every color in this class is parsed by the workbook styles object. Fonts, fills and borders
     * therefore all decode colors the same way.
     */
    private RGBColor readColor(XmlReader er) throws XmlReadException {
    	return styles.readColor(er);
    }
    
    /**
     * A null style or "none" gives 0. Any other name is lower-cased and looked up in a table built
     * on each call. For example, "DashDotDot" becomes "dashdotdot" and returns 11.
     */
    private static int borderStyleIndex(String style) {
        if((style == null) || (style.equalsIgnoreCase("none"))) {
            return 0;
        }

        HashMap borderStyles = new HashMap();
        borderStyles.put("none", "0");
        borderStyles.put("thin", "1");
        borderStyles.put("medium", "2");
        borderStyles.put("dashed", "3");
        borderStyles.put("dotted", "4");
        borderStyles.put("thick", "5");
        borderStyles.put("double", "6");
        borderStyles.put("hair", "7");
        borderStyles.put("mediumdashed", "8");
        borderStyles.put("dashdot", "9");
        borderStyles.put("mediumdashdot", "10");
        borderStyles.put("dashdotdot", "11");
        borderStyles.put("mediumdashdotdot", "12");
        borderStyles.put("slantdashdot", "13");
        
        return Integer.parseInt((String)(borderStyles.get(style.toLowerCase())));
    }
    
    /**
     * Converts a schema textRotation value. Values up to 90 are kept, so 45 stays 45. Values from
     * 91 to 180 become 90 minus the value, so 135 gives -45. 255, the schema's vertical
     * stacked-text value, gives 91. Any other value above 180, such as 200, gives 0.
     */
    private int convertRotation(int excelrotation) {
        
        int rotation = excelrotation;
        
        if(excelrotation > 90){
            if(excelrotation > 180){
                if( excelrotation == 255){
                    rotation = 91;
                }else {
                    rotation = 0;
                 }
            }else
                rotation = 90 - excelrotation;
        }
        return rotation;
    }
    
    /**
     * Reads the core, app and custom property parts, in that order. Each loader has its own try
     * block, so a failure or a missing part in one does not stop the others.
     */
    public void loadDocumentProperties() {
    	ViewList vl = viewList;
        loadCoreProperties();
        loadAppProperties();
        loadCustomProperties();
    }
    
    /**
     * Reads the custom properties part into the view list's custom property set. It follows the
     * same open, dispatch, print-on-error and close pattern as loadStyles.
     */
    private void loadCustomProperties() {
        XmlReader er = null;

        try {
            ViewList sheet = viewList;
            InputStream customPropDocInputStream = partSource
                    .getPartStream("/docProps/custom.xml");

            // no custom properties part ?
            if (customPropDocInputStream == null)
                return;

            // stax parsing
            XmlReaderFactory staxReader = new XmlReaderFactory();
            // The custom-properties namespace is the default. The vt prefix is needed for the
            // typed value elements that readCustomProperty reads.
            NamespaceResolver namespaceResolver = new NamespaceResolver("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
            namespaceResolver.addNamespace("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            namespaceResolver.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
            namespaceResolver.addNamespace("dcterms", "http://purl.org/dc/terms/");
            namespaceResolver.addNamespace("dcmitype", "http://purl.org/dc/dcmitype/");
            namespaceResolver.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            namespaceResolver.addNamespace("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
            er = staxReader.createReader(namespaceResolver,
                    com.selnotia.ss.StyleSheetReader.CorePropertyElement.class, com.selnotia.ss.StyleSheetReader.CorePropertyAttribute.class, customPropDocInputStream,
                    sheet.xmlContext);

            // Properties are added into the set owned by the view list, so readCustomProperty's
            // results show up there directly.
            CustomPropertySet cutomProperties = sheet.getCustomProperties();

            Iterator elements = er.childElements().iterator();
            while (elements.hasNext()) {
                com.selnotia.ss.StyleSheetReader.CorePropertyElement element = (com.selnotia.ss.StyleSheetReader.CorePropertyElement) elements.next();

                switch (element) {
                case property:
                    readCustomProperty(er, cutomProperties);
                    break;
                	
                default:
                    // Any top-level child other than property is reported on standard output and
                    // its content is not read.
                    System.out.println("core element need to be handled");
                }
            }
        } catch (Exception exp) {
        	exp.printStackTrace();
        } finally {
            try {
                if (er != null) {
                    er.close();
                }
            } catch (Exception closeError) {

            }
        }
    }
    
    /**
     * Adds one property, identified by its name, fmtid and pid attributes, then sets its type and
     * value from the typed child element. Any attribute that is missing is passed to addProperty
     * as null.
     */
    public void readCustomProperty(XmlReader er, CustomPropertySet cps)
            throws XmlReadException {
    	
    	Property prop = null;
        Iterator attributes = er.attributes().iterator();
        String name, fmtid, pid;
        name = fmtid = pid = null;
        while (attributes.hasNext()) {
            com.selnotia.ss.StyleSheetReader.CorePropertyAttribute attribute = (com.selnotia.ss.StyleSheetReader.CorePropertyAttribute) attributes.next();
            switch (attribute) {
                case name:
                	name = er.readString();
                	break;
                case fmtid:
                	fmtid = er.readString();
                	break;
                case pid:
                	pid = er.readString();
                	break;
            }
        }
        
        // The property is created before its value is known. If it has no recognised value child,
        // it stays in the set with whatever type and value addProperty gave it.
        prop = cps.addProperty(name, fmtid, pid);

        // read core property sub elements
        Iterator elements = er.childElements().iterator();
        while (elements.hasNext()) {
            com.selnotia.ss.StyleSheetReader.CorePropertyElement element = (com.selnotia.ss.StyleSheetReader.CorePropertyElement) elements.next();
            switch (element) {
                case vt_filetime :
                	prop.setValueType(VariantType.DateTime);
                	// The text goes through parseDate, so an unparseable date stores null while
                	// the type is still DateTime.
                	prop.setDateValue(parseDate(er.readString()));
                	break;
                case vt_r8 :
                	prop.setValueType(VariantType.Double);
                	prop.setDouble(er.readDouble());
                	break;
                case vt_i4 :
                	prop.setValueType(VariantType.Int32);
                	prop.setIntValue(er.readInt());
                	break;
                case vt_int :
                	prop.setValueType(VariantType.Int);
                	prop.setInt(er.readInt());
                	break;
                case vt_bool :
                	prop.setValueType(VariantType.Bool);
                	prop.setBool(er.readBoolean());
                	break;
                // Both string element kinds are stored as the single String variant type.
                case vt_lpwstr :
                case vt_lpstr :
                	prop.setValueType(VariantType.String);
                	prop.setStringValue(er.readString());
                	break;
            }
        }
    }
    

/**
 * Element names for the core, custom and app property parts. Prefixed names are written as
 * prefix_localname, using the prefixes registered on the resolvers, and the app-part and custom
 * value names follow.
 */
public static enum CorePropertyElement
{
    cp_category,
    dcterms_created,
    dc_creator,
    dc_description,
    cp_keywords,
    cp_lastModifiedBy,
    cp_lastPrinted,
    dcterms_modified,
    dc_subject,
    dc_title,
    
    //custom
    Properties,
    property, // custom property
	vt_lpwstr, vt_lpstr, /// String
	vt_filetime, /// DateTime
	vt_r8, /// Double 
	vt_i4, /// Int32
	vt_int, /// Int
	vt_bool, /// Bool
	
	//app
	Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs,
	PresentationFormat, Template, TotalTime, Words, HyperlinkBase, DocSecurity, ScaleCrop,
	HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion
}

/**
 * Attributes read from a custom property element; all three are kept as raw strings.
 */
public static enum CorePropertyAttribute
{
	name, fmtid, pid
}

    /**
     * Reads the core properties part into the view list's DocumentProperties. Text fields are
     * copied as read, and date fields go through parseDate.
     */
    private void loadCoreProperties() {
        XmlReader er = null;

        try {
            ViewList sheet = viewList;
            InputStream corePropDocInputStream = partSource
                    .getPartStream("/docProps/core.xml");

            // no core properties part ?
            if (corePropDocInputStream == null)
                return;

            // stax parsing
            XmlReaderFactory staxReader = new XmlReaderFactory();
            NamespaceResolver namespaceResolver = new NamespaceResolver("http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            namespaceResolver.addNamespace("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            namespaceResolver.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
            namespaceResolver.addNamespace("dcterms", "http://purl.org/dc/terms/");
            namespaceResolver.addNamespace("dcmitype", "http://purl.org/dc/dcmitype/");
            namespaceResolver.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            namespaceResolver.addNamespace("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
            er = staxReader.createReader(namespaceResolver,
                    com.selnotia.ss.StyleSheetReader.CorePropertyElement.class, com.selnotia.ss.StyleSheetReader.CorePropertyAttribute.class, corePropDocInputStream,
                    sheet.xmlContext);

            // The same DocumentProperties object is later filled by loadAppProperties, so core and
            // app values end up on one object.
            DocumentProperties coreProps = sheet.getDocumentProperties();

            Iterator elements = er.childElements().iterator();
            while (elements.hasNext()) {
                com.selnotia.ss.StyleSheetReader.CorePropertyElement element = (com.selnotia.ss.StyleSheetReader.CorePropertyElement) elements.next();

                switch (element) {
                case cp_category:
                    coreProps.setCategory(er.readString());
                    break;

                case dcterms_created:
                    // Created, last printed and modified dates become null when the text matches
                    // neither pattern in parseDate.
                    coreProps.setCreationDate(parseDate(er.readString()));
                    break;

                case dc_creator:
                    coreProps.setAuthor(er.readString());
                    break;

                case dc_description:
                    coreProps.setComments(er.readString());
                    break;

                case cp_keywords:
                    coreProps.setKeywords(er.readString());
                    break;

                case cp_lastModifiedBy:
                    coreProps.setLastAuthor(er.readString());
                    break;

                case cp_lastPrinted:
                    coreProps.setLastPrinted(parseDate(er.readString()));
                    break;

                case dcterms_modified:
                    coreProps.setLastSaveDate(parseDate(er.readString()));
                    break;
                    
                case dc_subject:
                    coreProps.setSubject(er.readString());
                    break;
                    
                case dc_title:
                    coreProps.setTitle(er.readString());
                    break;
                	
                default:
                    // An unlisted element is reported on standard output and its content is not
                    // read.
                    System.out.println("core element need to be handled");
                }
            }
        } catch (Exception exp) {
        	exp.printStackTrace();
        } finally {
            try {
                if (er != null) {
                    er.close();
                }
            } catch (Exception closeError) {

            }
        }
    }
    
    /**
     * Reads the extended app properties part into the same DocumentProperties object. Counts are
     * read as integers and flags as booleans.
     */
    private void loadAppProperties() {
        XmlReader er = null;

        try {
            ViewList sheet = viewList;
            InputStream appPropDocInputStream = partSource
                    .getPartStream("/docProps/app.xml");

            // no app properties part ?
            if (appPropDocInputStream == null)
                return;

            // stax parsing
            XmlReaderFactory staxReader = new XmlReaderFactory();
            NamespaceResolver namespaceResolver = new NamespaceResolver("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
            namespaceResolver.addNamespace("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            namespaceResolver.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
            namespaceResolver.addNamespace("dcterms", "http://purl.org/dc/terms/");
            namespaceResolver.addNamespace("dcmitype", "http://purl.org/dc/dcmitype/");
            namespaceResolver.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            namespaceResolver.addNamespace("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
            er = staxReader.createReader(namespaceResolver,
                    com.selnotia.ss.StyleSheetReader.CorePropertyElement.class, com.selnotia.ss.StyleSheetReader.CorePropertyAttribute.class, appPropDocInputStream,
                    sheet.xmlContext);

            // Although the local is named coreProps, it is the same object the core loader filled.
            // Setters here only add to or overwrite its app fields.
            DocumentProperties coreProps = sheet.getDocumentProperties();

            Iterator elements = er.childElements().iterator();
            while (elements.hasNext()) {
                com.selnotia.ss.StyleSheetReader.CorePropertyElement element = (com.selnotia.ss.StyleSheetReader.CorePropertyElement) elements.next();

                switch (element) {
	                case Application:
	                    coreProps.setApplicationName(er.readString());
	                    break;
	
	                case Characters:
	                	coreProps.setCharCount(er.readInt());
	                    break;
	
	                case Company:
	                	coreProps.setCompany(er.readString());
	                    break;
	
	                case Lines:
	                	coreProps.setLineCount(er.readInt());
	                    break;
	
	                case Manager:
	                	coreProps.setManager(er.readString());
	                    break;
	
	                case MMClips:
	                	coreProps.setMultimediaClipCount(er.readInt());
	                    break;
	
	                case Notes:
	                	coreProps.setNoteCount(er.readInt());
	                    break;
	
	                case Pages:
	                	coreProps.setPageCount(er.readInt());
	                    break;
	
	                case Paragraphs:
	                	coreProps.setParagraphCount(er.readInt());
	                    break;
	
	                case PresentationFormat:
	                	coreProps.setPresentationFormat(er.readString());
	                    break;
	
	                case Template:
	                	coreProps.setTemplate(er.readString());
	                    break;
	                    
	                case TotalTime:
	                	// minutes converted to ticks and scaled to milliseconds
	                	coreProps.setTotalEditingTime((int) ((er.readInt() * 10000L * 1000L * 60L) / 10000L));
	                	break;
	
	                case Words:
	                	coreProps.setWordCount(er.readInt());
	                    break;
	
                	case HyperlinkBase:
                		sheet.getCustomProperties().getProperty("_PID_LINKBASE");
                		break;
                	case DocSecurity:
                		coreProps.docSecurity = er.readInt();
                		break;
                	case ScaleCrop:
                		coreProps.scaleCrop = er.readBoolean();
                		break;
                	case HeadingPairs:
                		// Each vector is read with a new map passed in, and the returned result is
                		// stored on the properties object.
                		HashMap<String, Integer> hps = new HashMap<String, Integer>();
                		coreProps.headingPairs = er.readVector(null, hps);
                		break;
                	case TitlesOfParts:
                		hps = new HashMap<String, Integer>();
                		coreProps.titlesOfParts = er.readVector(null, hps);
                		break;	
                	case LinksUpToDate:
                		coreProps.linksUpToDate = er.readBoolean();
                		break;
                	case SharedDoc:
                		coreProps.sharedDoc = er.readBoolean();
                		break;
                	case HyperlinksChanged:
                		coreProps.hyperlinksChanged = er.readBoolean();
                		break;
                	case AppVersion:
                		coreProps.appVersion = er.readString();
                		break;
                	
                default:
                    // An unlisted app element is reported on standard output and its content is
                    // not read.
                    System.out.println("app element need to be handled");
                }
            }
        } catch (Exception exp) {
        	exp.printStackTrace();
        } finally {
            try {
                if (er != null) {
                    er.close();
                }
            } catch (Exception closeError) {

            }
        }
    }
    
    /**
     * Parses a UTC timestamp that ends in a literal Z. Text without fractional seconds is tried
     * first, then text with milliseconds. If both fail, including on null input, both stack traces
     * are printed and null is returned. A value with a numeric offset instead of Z matches neither
     * pattern.
     */
    private Date parseDate(String str) {
        SimpleDateFormat f = null;
        try {
            f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Both formats are set to UTC, so the literal Z suffix is read as UTC rather than the
            // JVM's default zone.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(str);
        } catch (Throwable t) {
        	try {
                f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(str);
        	} catch (Throwable ex) {
        		ex.printStackTrace();
        		t.printStackTrace();
        	}
        }
        return null;
    }
}
