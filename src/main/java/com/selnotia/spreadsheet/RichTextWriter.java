package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.l.condition.CfContext;
import com.selnotia.l.condition.CfRule;
import com.selnotia.l.condition.RuleKind;
import com.selnotia.l.condition.SortType;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.filter.AutoFilter2;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.style.BorderSpec;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a workbook as a spreadsheetml package (.xlsx): the workbook part with its sheets, a
 * worksheet part for each sheet with the values, formulas and formats of its cells, its merged
 * cells and its auto filter, the shared strings, and the styles with the cell formats and the
 * differential formats that the pivot tables, tables and rules of the sheets use.
 */
public class RichTextWriter extends OoxmlPartBase {

    static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

    static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n";

    /** The names of the fill patterns by their code. */
    private static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
            "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical",
            "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};

    /** The names of the border styles by their code. */
    private static final String[] BORDER_STYLES = {null, "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
            "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};

    private static final String[] HORIZONTAL = {"general", "left", "center", "right", "fill", "justify",
            "centerContinuous", "distributed"};

    private static final String[] VERTICAL = {"top", "center", "bottom", "justify", "distributed"};

    /**
     * Whether the file keeps the calculated values as they are; otherwise it asks for a full
     * calculation when it is opened, as no calculation chain is written.
     */
    private boolean strictMode;

    private final List<String> strings = new ArrayList<String>();

    private final Map<String, Integer> stringIndexes = new HashMap<String, Integer>();

    private int stringCount;

    private final List<CellData> xfs = new ArrayList<CellData>();

    private final Map<CellData, Integer> xfIndexes = new IdentityHashMap<CellData, Integer>();

    /** The ids given to the number formats past the built-in ones, from 164 on. */
    private final Map<NumberFormatCode, Integer> formatIds = new IdentityHashMap<NumberFormatCode, Integer>();

    public RichTextWriter(PackageStore packageStore, Workbook workbook) {
        super(packageStore, workbook);
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /**
     * Writes the parts of the workbook into the package.
     */
    public void write() throws IOException, XlsException {
        writeParts();
    }

    @Override
    public void writeParts() throws IOException, XlsException {
        Workbook book = this.workbook;
        collectKeys(book, indexByKey);
        xfs.clear();
        xfIndexes.clear();
        formatIds.clear();
        xfs.add(book.getDefaultStyle());
        xfIndexes.put(book.getDefaultStyle(), 0);

        partWriter.buildStringTable(packageStore);
        Relationships bookRels = new Relationships();
        int sheetCount = book.getSheetCount();
        String[] sheetIds = new String[sheetCount];
        for (int i = 0; i < sheetCount; i++) {
            String part = "xl/worksheets/sheet" + (i + 1) + ".xml";
            writeSheet(book.getSheetAt(i), part);
            sheetIds[i] = bookRels.add(new Relationship("/" + part, REL_NS + "/worksheet"));
        }
        writeStyles();
        bookRels.add(new Relationship("/xl/styles.xml", REL_NS + "/styles"));
        if (!strings.isEmpty()) {
            writeSharedStrings();
            bookRels.add(new Relationship("/xl/sharedStrings.xml", REL_NS + "/sharedStrings"));
        }

        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<workbook xmlns=\"" + MAIN_NS + "\" xmlns:r=\"" + REL_NS + "\">");
        if (book.isDate1904()) {
            sw.write("<workbookPr date1904=\"1\"/>");
        }
        sw.write("<sheets>");
        for (int i = 0; i < sheetCount; i++) {
            SheetImpl sheet = book.getSheetAt(i);
            sw.write("<sheet name=\"" + escapeXml(sheet.getName()) + "\" sheetId=\"" + (i + 1) + "\"");
            short hidden = sheet.getHiddenState();
            if (hidden == 1) {
                sw.write(" state=\"hidden\"");
            } else if (hidden > 1) {
                sw.write(" state=\"veryHidden\"");
            }
            sw.write(" r:id=\"" + sheetIds[i] + "\"/>");
        }
        sw.write("</sheets>");
        writeDefinedNames(sw);
        if (!strictMode) {
            sw.write("<calcPr fullCalcOnLoad=\"1\"/>");
        }
        sw.write("</workbook>");
        writePart("xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", sw);

        writeRelationshipsPart("xl/_rels/workbook.xml.rels", bookRels);
        Relationships packageRels = new Relationships();
        packageRels.add(new Relationship("xl/workbook.xml", REL_NS + "/officeDocument"));
        writeRelationshipsPart("_rels/.rels", packageRels);
    }

    /**
     * Writes the defined names with the text of their formulas; the built-in ones (print areas
     * and titles, filter ranges) take the _xlnm. prefix.
     */
    private void writeDefinedNames(StringWriter sw) {
        FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
        StringBuilder names = new StringBuilder();
        int count = workbook.getDefinedNameCount();
        for (int i = 0; i < count; i++) {
            DefinedName name = workbook.getNameEntry(i);
            if (name == null || name.getName() == null || name.isDeleted() || name.formula == null) {
                continue;
            }
            String formula = name.formatFormula(workbook, 0, 0, options);
            if (formula.startsWith("=")) {
                formula = formula.substring(1);
            }
            names.append("<definedName name=\"").append(name.isBuiltIn() ? "_xlnm." : "")
                    .append(escapeXml(name.getName())).append('"');
            if (name.getSheetIndex() >= 0) {
                names.append(" localSheetId=\"").append(name.getSheetIndex()).append('"');
            }
            if (name.isHidden()) {
                names.append(" hidden=\"1\"");
            }
            names.append('>').append(escapeXml(formula)).append("</definedName>");
        }
        if (names.length() > 0) {
            sw.write("<definedNames>");
            sw.write(names.toString());
            sw.write("</definedNames>");
        }
    }

    private void writePart(String name, String contentType, StringWriter content) throws IOException {
        OutputStream out = packageStore.createPart(name, contentType);
        out.write(content.toString().getBytes("UTF-8"));
    }

    private void writeRelationshipsPart(String name, Relationships rels) throws IOException {
        StringWriter sw = new StringWriter();
        writeRelationships(sw, rels);
        OutputStream out = packageStore.createPart(name);
        out.write(sw.toString().getBytes("UTF-8"));
    }

    private void writeSheet(SheetImpl sheet, String part) throws IOException, XlsException {
        FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<worksheet xmlns=\"" + MAIN_NS + "\" xmlns:r=\"" + REL_NS + "\">");
        sw.write("<sheetData>");
        for (int row = Math.max(sheet.getFirstRowIndex(), 0); row <= sheet.getLastRowIndex(); row++) {
            CellRow cells = sheet.getRow(row);
            if (cells == null) {
                continue;
            }
            StringBuilder cellXml = new StringBuilder();
            for (int col = cells.getMinIndex(); col <= cells.getLastIndex(); col++) {
                CellRecord cell = cells.getCell(col);
                if (cell != null) {
                    writeCell(sheet, row, col, cell, options, cellXml);
                }
            }
            if (cellXml.length() > 0) {
                sw.write("<row r=\"" + (row + 1) + "\">");
                sw.write(cellXml.toString());
                sw.write("</row>");
            }
        }
        sw.write("</sheetData>");

        RowGroup filter = sheet.getFormatInfo();
        if (filter != null && filter.getRange() != null) {
            writeTableFilter(new XmlWriter(sw), filter, true);
        }

        RangeList merged = sheet.getMergedAreas();
        if (merged != null && merged.size() > 0) {
            sw.write("<mergeCells count=\"" + merged.size() + "\">");
            for (int i = 0; i < merged.size(); i++) {
                CellRange3 range = merged.get(i);
                sw.write("<mergeCell ref=\"" + reference(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                        range.getLastCol()) + "\"/>");
            }
            sw.write("</mergeCells>");
        }

        Relationships sheetRels = new Relationships();
        String drawingId = writeDrawing(sheet, sheetRels);
        if (drawingId != null) {
            sw.write("<drawing r:id=\"" + drawingId + "\"/>");
        }
        String legacyDrawingId = writeComments(sheet, sheetRels);
        if (legacyDrawingId != null) {
            sw.write("<legacyDrawing r:id=\"" + legacyDrawingId + "\"/>");
        }
        sw.write("</worksheet>");
        writePart(part, "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", sw);
        if (sheetRels.size() > 0) {
            writeRelationshipsPart(relsPathFor(part), sheetRels);
        }
    }

    /**
     * Writes the drawing part of the sheet with the charts, pictures and shapes it anchors (all
     * but the comments and check boxes, which go to the VML drawing), and adds it to the sheet's
     * relationships.
     *
     * @return the id of the drawing's relationship, or null when the sheet has nothing to draw
     */
    private String writeDrawing(SheetImpl sheet, Relationships sheetRels) throws IOException, XlsException {
        ShapeGroup shapes = sheet.getDrawingContainer();
        boolean hasDrawing = false;
        for (int i = 0; i < shapes.size() && !hasDrawing; i++) {
            Shape shape = shapes.get(i);
            hasDrawing = !shape.isDeleted() && !(shape instanceof ThreadedCommentThread && shape.shapeType == 4)
                    && !(shape instanceof CheckBoxObject);
        }
        if (!hasDrawing) {
            return null;
        }
        String drawingPath = nextDrawingName();
        partWriter.saveSheet(packageStore, sheet);
        return sheetRels.add(new Relationship("/" + drawingPath, REL_NS + "/drawing"));
    }

    /**
     * Writes the comments part of the sheet and the VML drawing that holds the comments' note
     * shapes, and adds both to the sheet's relationships.
     *
     * @return the id of the VML drawing's relationship, or null when the sheet has no comment
     */
    private String writeComments(SheetImpl sheet, Relationships sheetRels) throws IOException, XlsException {
        ShapeGroup shapes = sheet.getDrawingContainer();
        boolean hasComments = false;
        for (int i = 0; i < shapes.size() && !hasComments; i++) {
            Shape shape = shapes.get(i);
            hasComments = shape instanceof ThreadedCommentThread && shape.shapeType == 4;
        }
        if (!hasComments) {
            return null;
        }
        String commentsPath = nextCommentName(false);
        new CommentsWriter().writeCommentsXml(packageStore, sheet, commentsPath, this,
                new ArrayList<ThreadedCommentThread>());
        sheetRels.add(new Relationship("/" + commentsPath, REL_NS + "/comments"));
        String vmlPath = nextVmlDrawingName();
        partWriter.writeVmlDrawing(packageStore, sheet, vmlPath);
        return sheetRels.add(new Relationship("/" + vmlPath, REL_NS + "/vmlDrawing"));
    }

    private void writeCell(SheetImpl sheet, int row, int col, CellRecord cell, FormatOptions options,
            StringBuilder out) {
        int style = styleIndex(cell.getStyle());
        String formula = cell.hasFormula() ? sheet.getFormulaText(row, col, options) : null;
        if (formula != null && formula.startsWith("=")) {
            formula = formula.substring(1);
        }
        boolean hasFormula = formula != null && formula.length() > 0;
        String type = null;
        String value = null;
        if (cell.isNumber()) {
            value = number(cell.getNumber());
        } else if (cell.isString()) {
            if (hasFormula) {
                type = "str";
                value = escapeXml(cell.text);
            } else {
                type = "s";
                value = String.valueOf(stringIndex(cell.text));
            }
        } else if (cell.isBoolean()) {
            type = "b";
            value = cell.getBoolean() ? "1" : "0";
        } else if (cell.isError()) {
            type = "e";
            short code = cell.getErrorCode();
            value = escapeXml(WorkbookXmlReader.ERROR_TEXTS[code >= 1 && code <= 7 ? code - 1 : 2]);
        }
        if (value == null && !hasFormula && style == 0) {
            return;
        }
        out.append("<c r=\"").append(WorkbookXmlReader.columnName(col)).append(row + 1).append('"');
        if (style != 0) {
            out.append(" s=\"").append(style).append('"');
        }
        if (type != null) {
            out.append(" t=\"").append(type).append('"');
        }
        out.append('>');
        if (hasFormula) {
            out.append("<f>").append(escapeXml(formula)).append("</f>");
        }
        if (value != null) {
            out.append("<v>").append(value).append("</v>");
        }
        out.append("</c>");
    }

    private static String number(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    private int stringIndex(String text) {
        stringCount++;
        Integer index = stringIndexes.get(text);
        if (index == null) {
            index = strings.size();
            strings.add(text);
            stringIndexes.put(text, index);
        }
        return index;
    }

    private int styleIndex(CellData style) {
        if (style == null) {
            return 0;
        }
        Integer index = xfIndexes.get(style);
        if (index == null) {
            index = xfs.size();
            xfs.add(style);
            xfIndexes.put(style, index);
        }
        return index;
    }

    private void writeSharedStrings() throws IOException {
        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<sst xmlns=\"" + MAIN_NS + "\" count=\"" + stringCount + "\" uniqueCount=\"" + strings.size() + "\">");
        for (String text : strings) {
            boolean preserve = text.length() > 0
                    && (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1)));
            sw.write(preserve ? "<si><t xml:space=\"preserve\">" : "<si><t>");
            sw.write(escapeXml(text));
            sw.write("</t></si>");
        }
        sw.write("</sst>");
        writePart("xl/sharedStrings.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml",
                sw);
    }

    private void writeStyles() throws IOException {
        Workbook book = this.workbook;
        List<FontFormat> fonts = new ArrayList<FontFormat>();
        Map<FontFormat, Integer> fontIndexes = new IdentityHashMap<FontFormat, Integer>();
        List<String> fills = new ArrayList<String>();
        fills.add("<fill><patternFill patternType=\"none\"/></fill>");
        fills.add("<fill><patternFill patternType=\"gray125\"/></fill>");
        List<String> borders = new ArrayList<String>();
        borders.add("<border><left/><right/><top/><bottom/><diagonal/></border>");
        Map<Integer, String> numFmts = new java.util.TreeMap<Integer, String>();
        StringBuilder cellXfs = new StringBuilder();

        FontFormat defaultFont = book.getFontAt(0);
        if (defaultFont != null) {
            fonts.add(defaultFont);
            fontIndexes.put(defaultFont, 0);
        }
        for (CellData xf : xfs) {
            int numFmtId = numberFormatId(xf.styleRef, numFmts);
            int fontId = 0;
            if (xf.font != null) {
                Integer index = fontIndexes.get(xf.font);
                if (index == null) {
                    index = fonts.size();
                    fonts.add(xf.font);
                    fontIndexes.put(xf.font, index);
                }
                fontId = index;
            }
            int fillId = indexOf(fills, fillXml(xf.pattern, xf.foreground, xf.background));
            int borderId = indexOf(borders, borderXml(xf.data));
            cellXfs.append("<xf numFmtId=\"").append(numFmtId).append("\" fontId=\"").append(fontId)
                    .append("\" fillId=\"").append(fillId).append("\" borderId=\"").append(borderId)
                    .append("\" xfId=\"0\"");
            if (xf.flagT) {
                cellXfs.append(" applyNumberFormat=\"1\"");
            }
            if (xf.flagU) {
                cellXfs.append(" applyFont=\"1\"");
            }
            if (xf.flagX) {
                cellXfs.append(" applyFill=\"1\"");
            }
            if (xf.flagW) {
                cellXfs.append(" applyBorder=\"1\"");
            }
            if (xf.flagV) {
                cellXfs.append(" applyAlignment=\"1\"");
            }
            if (xf.enabled) {
                cellXfs.append(" applyProtection=\"1\"");
            }
            if (xf.quotePrefix) {
                cellXfs.append(" quotePrefix=\"1\"");
            }
            cellXfs.append('>');
            int horizontal = xf.getHAlign();
            if (horizontal > 0 || xf.rowIndex != 2 || xf.wrapText || xf.getIndent() > 0 || xf.rotation != 0
                    || xf.shrinkToFit || xf.readingOrder != 0) {
                cellXfs.append("<alignment");
                if (horizontal > 0 && horizontal < HORIZONTAL.length) {
                    cellXfs.append(" horizontal=\"").append(HORIZONTAL[horizontal]).append('"');
                }
                if (xf.rowIndex != 2 && xf.rowIndex >= 0 && xf.rowIndex < VERTICAL.length) {
                    cellXfs.append(" vertical=\"").append(VERTICAL[xf.rowIndex]).append('"');
                }
                if (xf.rotation != 0) {
                    cellXfs.append(" textRotation=\"").append(xf.rotation).append('"');
                }
                if (xf.wrapText) {
                    cellXfs.append(" wrapText=\"1\"");
                }
                if (xf.getIndent() > 0) {
                    cellXfs.append(" indent=\"").append(xf.getIndent()).append('"');
                }
                if (xf.shrinkToFit) {
                    cellXfs.append(" shrinkToFit=\"1\"");
                }
                if (xf.readingOrder != 0) {
                    cellXfs.append(" readingOrder=\"").append(xf.readingOrder).append('"');
                }
                cellXfs.append("/>");
            }
            if (!xf.locked || xf.flagLo) {
                cellXfs.append("<protection locked=\"").append(xf.locked ? 1 : 0).append("\" hidden=\"")
                        .append(xf.flagLo ? 1 : 0).append("\"/>");
            }
            cellXfs.append("</xf>");
        }

        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<styleSheet xmlns=\"" + MAIN_NS + "\">");
        if (!numFmts.isEmpty()) {
            sw.write("<numFmts count=\"" + numFmts.size() + "\">");
            for (Map.Entry<Integer, String> format : numFmts.entrySet()) {
                sw.write("<numFmt numFmtId=\"" + format.getKey() + "\" formatCode=\""
                        + escapeXmlAttribute(format.getValue(), false) + "\"/>");
            }
            sw.write("</numFmts>");
        }
        sw.write("<fonts count=\"" + fonts.size() + "\">");
        for (FontFormat font : fonts) {
            writeFont(sw, font, "font");
        }
        sw.write("</fonts>");
        sw.write("<fills count=\"" + fills.size() + "\">");
        for (String fill : fills) {
            sw.write(fill);
        }
        sw.write("</fills>");
        sw.write("<borders count=\"" + borders.size() + "\">");
        for (String border : borders) {
            sw.write(border);
        }
        sw.write("</borders>");
        sw.write("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        sw.write("<cellXfs count=\"" + xfs.size() + "\">");
        sw.write(cellXfs.toString());
        sw.write("</cellXfs>");
        sw.write("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
        sw.write("<dxfs count=\"" + indexByKey.size() + "\">");
        for (FormatProperties dxf : indexByKey.keySet()) {
            writeDxf(sw, dxf);
        }
        sw.write("</dxfs>");
        sw.write("</styleSheet>");
        writePart("xl/styles.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", sw);
    }

    private static int indexOf(List<String> list, String item) {
        int index = list.indexOf(item);
        if (index < 0) {
            index = list.size();
            list.add(item);
        }
        return index;
    }

    /**
     * The id of a number format in the file; a format past the built-in ones is listed with its
     * code in numFmts.
     */
    private int numberFormatId(NumberFormatCode format, Map<Integer, String> numFmts) {
        if (format == null) {
            return 0;
        }
        int id = formatId(format);
        if (id >= 164 && !numFmts.containsKey(id)) {
            TextBuffer code = new TextBuffer();
            format.formatTo(workbook.getContext(), workbook.getContext().configFor(1073741825), code);
            numFmts.put(id, code.toString());
        }
        return id;
    }

    /**
     * The id of a number format in the file: a built-in format keeps its index in the format
     * table, and the others are numbered from 164 on in the order they are met.
     */
    private int formatId(NumberFormatCode format) {
        int index = workbook.getStyleIndexOf(format);
        if (index < 0) {
            index = workbook.getStyleIndexOf(workbook.internFormat(format));
        }
        if (index >= 0 && index < workbook.getContext().getProfile().builtinFormats.length) {
            return index;
        }
        NumberFormatCode key = workbook.getFormatFor(index);
        Integer id = formatIds.get(key);
        if (id == null) {
            id = 164 + formatIds.size();
            formatIds.put(key, id);
        }
        return id;
    }

    private static String fillXml(int pattern, RgbColor foreground, RgbColor background) {
        if (pattern <= 0 || pattern >= PATTERNS.length) {
            return "<fill><patternFill patternType=\"none\"/></fill>";
        }
        StringWriter sw = new StringWriter();
        sw.write("<fill><patternFill patternType=\"" + PATTERNS[pattern] + "\">");
        if (foreground != null) {
            writeColorElement(sw, "fgColor", foreground);
        }
        if (background != null) {
            writeColorElement(sw, "bgColor", background);
        }
        sw.write("</patternFill></fill>");
        return sw.toString();
    }

    private static String borderXml(BorderSpec border) {
        StringWriter sw = new StringWriter();
        sw.write("<border");
        if (border.showDiagonalUp) {
            sw.write(" diagonalUp=\"1\"");
        }
        if (border.showDiagonalDown) {
            sw.write(" diagonalDown=\"1\"");
        }
        sw.write(">");
        writeBorderSide(sw, "left", border.leftStyle, border.leftColor);
        writeBorderSide(sw, "right", border.rightStyle, border.rightColor);
        writeBorderSide(sw, "top", border.topStyle, border.topColor);
        writeBorderSide(sw, "bottom", border.bottomStyle, border.bottomColor);
        writeBorderSide(sw, "diagonal", border.diagonalStyle, border.diagonalColor);
        sw.write("</border>");
        return sw.toString();
    }

    private static void writeBorderSide(StringWriter sw, String side, int style, RgbColor color) {
        if (style <= 0 || style >= BORDER_STYLES.length) {
            sw.write("<" + side + "/>");
            return;
        }
        sw.write("<" + side + " style=\"" + BORDER_STYLES[style] + "\">");
        if (color != null) {
            writeColorElement(sw, "color", color);
        }
        sw.write("</" + side + ">");
    }

    /**
     * Writes a font as a font element of the styles, or as the run properties of rich text when
     * tag is rPr, whose font name element is rFont.
     */
    public void writeFont(StringWriter sw, FontFormat font, String tag) {
        sw.write("<" + tag + ">");
        if (font.bold) {
            sw.write("<b/>");
        }
        if (font.italic) {
            sw.write("<i/>");
        }
        if (font.strikeout) {
            sw.write("<strike/>");
        }
        if (font.condense) {
            sw.write("<condense/>");
        }
        if (font.outline) {
            sw.write("<outline/>");
        }
        if (font.shadow) {
            sw.write("<shadow/>");
        }
        if (font.underline) {
            int style = font.underlineStyle;
            sw.write(style == 2 ? "<u val=\"double\"/>" : style == 0x21 ? "<u val=\"singleAccounting\"/>"
                    : style == 0x22 ? "<u val=\"doubleAccounting\"/>" : "<u/>");
        }
        if (font.escapement == 1) {
            sw.write("<vertAlign val=\"superscript\"/>");
        } else if (font.escapement == 2) {
            sw.write("<vertAlign val=\"subscript\"/>");
        }
        if (font.height > 0) {
            sw.write("<sz val=\"" + number(font.height / 20.0) + "\"/>");
        }
        if (font.getColor() != null) {
            writeColorElement(sw, "color", font.getColor());
        }
        if (font.fontName != null) {
            sw.write("<" + ("rPr".equals(tag) ? "rFont" : "name") + " val=\"" + escapeXmlAttribute(font.fontName, false)
                    + "\"/>");
        }
        if (font.family > 0) {
            sw.write("<family val=\"" + font.family + "\"/>");
        }
        if (font.charset > 0) {
            sw.write("<charset val=\"" + font.charset + "\"/>");
        }
        sw.write("</" + tag + ">");
    }

    /**
     * Writes a differential format with the groups and values that it sets, in the way the style
     * reader reads them back.
     */
    private void writeDxf(StringWriter sw, FormatProperties dxf) {
        sw.write("<dxf>");
        if (dxf.isFontBold()) {
            sw.write("<font>");
            if (dxf.isFontItalic() && dxf.isFontShadow()) {
                sw.write(dxf.isFontOutline() ? "<b/>" : "<b val=\"0\"/>");
            }
            if (dxf.isFontItalic() && dxf.isFontStrike()) {
                sw.write(dxf.isFontUnderline() ? "<i/>" : "<i val=\"0\"/>");
            }
            if (dxf.isFontCondensed()) {
                sw.write(dxf.isFontExtended() ? "<strike/>" : "<strike val=\"0\"/>");
            }
            if (dxf.isFontCharset()) {
                int underline = dxf.getFontWeight();
                sw.write("<u val=\"" + (underline == 0 ? "none" : underline == 2 ? "double"
                        : underline == -1 ? "singleAccounting" : underline == -2 ? "doubleAccounting" : "single") + "\"/>");
            }
            if (dxf.isFontKerning()) {
                sw.write("<sz val=\"" + number(dxf.getFontHeight() / 20.0) + "\"/>");
            }
            if (dxf.isShrinkFlag() && dxf.getFillColor() != null) {
                writeColorElement(sw, "color", dxf.getFillColor());
            }
            if (dxf.textRotated && dxf.formatName != null) {
                sw.write("<name val=\"" + escapeXmlAttribute(dxf.formatName, false) + "\"/>");
            }
            if (dxf.formatHidden && dxf.formatCode != null) {
                sw.write("<scheme val=\"" + escapeXmlAttribute(dxf.formatCode, false) + "\"/>");
            }
            sw.write("</font>");
        }
        if (dxf.isDiagonalBorder() && dxf.getEmbeddedObject() != null) {
            NumberFormatCode format = dxf.getEmbeddedObject();
            TextBuffer code = new TextBuffer();
            format.formatTo(workbook.getContext(), workbook.getContext().configFor(1073741825), code);
            sw.write("<numFmt numFmtId=\"" + formatId(format) + "\" formatCode=\""
                    + escapeXmlAttribute(code.toString(), false) + "\"/>");
        }
        if (dxf.isBorderRightSet()) {
            sw.write("<fill><patternFill");
            if (dxf.isBorderTopSet() && dxf.getFillStyle() >= 0 && dxf.getFillStyle() < PATTERNS.length) {
                sw.write(" patternType=\"" + PATTERNS[dxf.getFillStyle()] + "\"");
            }
            sw.write(">");
            if (dxf.isBorderBottomSet() && dxf.getBorderColor() != null) {
                writeColorElement(sw, dxf.getFillStyle() == 1 ? "bgColor" : "fgColor", dxf.getBorderColor());
            }
            if (dxf.isDiagonalSet() && dxf.getPatternColor() != null) {
                writeColorElement(sw, "bgColor", dxf.getPatternColor());
            }
            sw.write("</patternFill></fill>");
        }
        if (dxf.isWrapped()) {
            sw.write("<alignment");
            if (dxf.isShrinkToFit() && dxf.getHorizontalAlign() >= 0 && dxf.getHorizontalAlign() < HORIZONTAL.length) {
                sw.write(" horizontal=\"" + HORIZONTAL[dxf.getHorizontalAlign()] + "\"");
            }
            if (dxf.isMerged() && dxf.getVerticalAlign() >= 0 && dxf.getVerticalAlign() < VERTICAL.length) {
                sw.write(" vertical=\"" + VERTICAL[dxf.getVerticalAlign()] + "\"");
            }
            if (dxf.isCentered()) {
                sw.write(" textRotation=\"" + dxf.getRotationAngle() + "\"");
            }
            if (dxf.isJustified()) {
                sw.write(" wrapText=\"" + (dxf.isAngled() ? 1 : 0) + "\"");
            }
            if (dxf.isIndented()) {
                sw.write(" indent=\"" + dxf.getPatternIndex() + "\"");
            }
            if (dxf.isQuotePrefix()) {
                sw.write(" shrinkToFit=\"" + (dxf.isMirrored() ? 1 : 0) + "\"");
            }
            if (dxf.isLocked()) {
                sw.write(" readingOrder=\"" + dxf.getIndentLevel() + "\"");
            }
            sw.write("/>");
        }
        if (dxf.isLeftBorder()) {
            BorderSpec border = dxf.getBorders();
            sw.write("<border>");
            if (dxf.isTopBorder()) {
                writeBorderSide(sw, "left", border.leftStyle, border.leftColor);
            }
            if (dxf.isDiagonalUp()) {
                writeBorderSide(sw, "right", border.rightStyle, border.rightColor);
            }
            if (dxf.isRightBorder()) {
                writeBorderSide(sw, "top", border.topStyle, border.topColor);
            }
            if (dxf.isBottomBorder()) {
                writeBorderSide(sw, "bottom", border.bottomStyle, border.bottomColor);
            }
            if (dxf.isDiagonalDown()) {
                writeBorderSide(sw, "vertical", border.verticalStyle, border.verticalColor);
            }
            if (dxf.isBorderLeftSet()) {
                writeBorderSide(sw, "horizontal", border.horizontalStyle, border.horizontalColor);
            }
            sw.write("</border>");
        }
        if (dxf.isReservedFlag2()) {
            sw.write("<protection");
            if (dxf.isReservedFlag()) {
                sw.write(" hidden=\"" + (dxf.isReservedFlag4() ? 1 : 0) + "\"");
            }
            sw.write(" locked=\"" + (dxf.isReservedFlag3() ? 1 : 0) + "\"/>");
        }
        sw.write("</dxf>");
    }

    private static String reference(int firstRow, int firstCol, int lastRow, int lastCol) {
        String first = WorkbookXmlReader.columnName(firstCol) + (firstRow + 1);
        if (firstRow == lastRow && firstCol == lastCol) {
            return first;
        }
        return first + ":" + WorkbookXmlReader.columnName(lastCol) + (lastRow + 1);
    }

    /**
     * Writes an autoFilter element with the filter columns that have criteria. sheetFilter tells
     * that the filter is the sheet's own, whose range the sheet keeps; otherwise it is the range
     * the filter was given, as for the filter of a table or a pivot table.
     */
    public void writeTableFilter(XmlWriter writer, RowGroup filter, boolean sheetFilter) {
        CellRange2 range = sheetFilter ? filter.getRange() : filter.getSavedRange();
        writer.startElement("autoFilter");
        if (range != null) {
            writer.writeRawAttribute("ref", reference(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                    range.getLastCol()));
        }
        int count = filter.getRowCount();
        for (int i = 0; i < count; i++) {
            AutoFilter2 column = filter.getRow(i);
            if (column.hasNoConditions() && !column.dirtyFlag) {
                continue;
            }
            writer.startElement("filterColumn");
            writer.writeRawIntAttribute("colId", column.selectedIndex >= 0 ? column.selectedIndex : i);
            if (column.dirtyFlag) {
                writer.writeRawAttribute("hiddenButton", "1");
            }
            if (column.autoRecalc) {
                writer.writeRawAttribute("showButton", "0");
            }
            if (column.isCustom()) {
                writer.startElement("top10");
                if (!column.isDescendingFlag()) {
                    writer.writeRawAttribute("top", "0");
                }
                if (column.isPercentFlag()) {
                    writer.writeRawAttribute("percent", "1");
                }
                writer.writeRawIntAttribute("val", column.getTopCountValue());
                if (column.getFirstValue() != null) {
                    writer.writeRawAttribute("filterVal", escapeXml(column.getFirstValue()));
                }
                writer.endElement();
            } else if (column.valueList != null && !column.valueList.isEmpty()) {
                writer.startElement("filters");
                for (String value : column.valueList) {
                    writer.startElement("filter");
                    writer.writeRawAttribute("val", escapeXml(value));
                    writer.endElement();
                }
                writer.endElement();
            } else if (!column.hasNoConditions()) {
                writer.startElement("customFilters");
                if (column.isAllowed()) {
                    writer.writeRawAttribute("and", "1");
                }
                writeCustomFilter(writer, column.getFirstOperator(), column.getFirstValue());
                writeCustomFilter(writer, column.getSecondOperator(), column.getSecondValue());
                writer.endElement();
            }
            writer.endElement();
        }
        writer.endElement();
    }

    private static void writeCustomFilter(XmlWriter writer, int operator, String value) {
        if (operator == 0) {
            return;
        }
        writer.startElement("customFilter");
        if (operator != 2) {
            writer.writeRawAttribute("operator", WorkbookXmlReader.operatorName(operator));
        }
        writer.writeRawAttribute("val", escapeXml(value));
        writer.endElement();
    }

    /**
     * Writes a sortState element: the sorted range and a sortCondition for each rule, with the
     * differential format of a rule that sorts by a colour.
     */
    public void writeTableRange(XmlWriter writer, CfContext sort) {
        if (sort.range == null) {
            return;
        }
        writer.startElement("sortState");
        writer.writeRawAttribute("ref", reference(sort.range.getFirstRow(), sort.range.getFirstCol(),
                sort.range.getLastRow(), sort.range.getLastCol()));
        int count = sort.ruleSet.ruleCount();
        for (int i = 0; i < count; i++) {
            CfRule rule = sort.ruleSet.getRule(i);
            writer.startElement("sortCondition");
            if (rule.type == SortType.Descending || (rule.type == SortType.OnBottom && rule.kind != RuleKind.value)) {
                writer.writeRawAttribute("descending", "1");
            }
            if (rule.kind == RuleKind.cellColor || rule.kind == RuleKind.fontColor) {
                writer.writeRawAttribute("sortBy", rule.kind.name());
            } else if (rule.kind == RuleKind.icon) {
                writer.writeRawAttribute("sortBy", "icon");
            }
            if (rule.range != null) {
                writer.writeRawAttribute("ref", reference(rule.range.getFirstRow(), rule.range.getFirstCol(),
                        rule.range.getLastRow(), rule.range.getLastCol()));
            }
            if (rule.kind != RuleKind.value && rule.kind != RuleKind.icon) {
                writer.writeRawIntAttribute("dxfId", internKey(rule.getFormat()));
            }
            writer.endElement();
        }
        writer.endElement();
    }
}
