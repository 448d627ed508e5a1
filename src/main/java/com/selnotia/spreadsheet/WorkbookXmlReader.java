package com.selnotia.spreadsheet;

import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.filter.AutoFilter2;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.style.ColorUtil;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.ThemeColor;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a spreadsheetml package (.xlsx) into a workbook: the sheets of the workbook part and
 * its defined names, the shared strings, the theme colours and the styles, and of each sheet the
 * values, formulas and formats of its cells, its merged cells and its auto filter.
 */
public class WorkbookXmlReader extends OoxmlPartBase {

    /**
     * Names of the elements of the workbook part and of the persons part, spelled as in the file.
     */
    public enum WorkbookTag {
        workbook, workbookPr, sheets, sheet, definedNames, definedName, personList, person
    }

    /**
     * Names of the attributes of the workbook part and of the persons part.
     */
    public enum WorkbookAttr {
        name, sheetId, state, id, localSheetId, hidden, date1904, displayName, userId, providerId
    }

    /**
     * Names of the elements of the worksheet, shared strings and style parts that are read here,
     * spelled as in the file.
     */
    public enum SheetTag {
        worksheet, sheetData, row, c, f, v, is, sst, si, t, r, mergeCells, mergeCell,
        autoFilter, filterColumn, filters, filter, customFilters, customFilter, top10,
        b, i, u, strike, sz, color, name, rFont, family, charset, vertAlign, outline, shadow, condense,
        drawing, legacyDrawing
    }

    /**
     * Names of the attributes of the worksheet, shared strings and style parts; x_and stands for
     * the attribute "and".
     */
    public enum SheetAttr {
        r, s, t, ref, si, val, rgb, theme, tint, indexed, auto, colId, hiddenButton, showButton, x_and,
        operator, top, percent, filterVal, id
    }

    /** The operators of a custom filter, at the index that AutoFilter2 gives each. */
    private static final String[] FILTER_OPERATORS = {null, "lessThan", "equal", "lessThanOrEqual", "greaterThan",
            "notEqual", "greaterThanOrEqual"};

    /** The error texts of the file, at the index of their file code in ERROR_CODES. */
    static final String[] ERROR_TEXTS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};

    private static final byte[] ERROR_CODES = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};

    private static final Pattern CELL_REFERENCE = Pattern.compile("(\\$?)([A-Z]{1,3})(\\$?)([0-9]+)");

    /** The cell formats of the style part, by their index in the file. */
    public final List<CellData> cellXfs = new ArrayList<CellData>();

    /** The differential formats of the style part, by their index in the file. */
    public final List<FormatProperties> dxfs = new ArrayList<FormatProperties>();

    private final List<String> sharedStrings = new ArrayList<String>();

    private final ThemeColorScheme themeColors = new ThemeColorScheme();

    /** The formula of each shared formula of the sheet being read, with the cell it was given in. */
    private final List<SharedFormula> sharedFormulas = new ArrayList<SharedFormula>();

    private static final class SharedFormula {
        final int row;
        final int col;
        final String text;

        SharedFormula(int row, int col, String text) {
            this.row = row;
            this.col = col;
            this.text = text;
        }
    }

    public WorkbookXmlReader(PackageStore packageStore, Workbook workbook) {
        super(packageStore, workbook);
    }

    @Override
    public ThemeColorScheme getColorScheme() {
        return themeColors;
    }

    /**
     * Reads the package into the workbook, which is emptied first.
     */
    @Override
    public void writeParts() throws IOException, XlsException {
        Workbook book = this.workbook;
        book.resetContents(true);
        book.lockRecalc();
        try {
            InputStream theme = packageStore.getInputStream("/xl/theme/theme1.xml");
            if (theme != null) {
                themeColors.loadFromStream(theme);
            }
            OoxmlStyleReader styleReader = new OoxmlStyleReader(book, packageStore);
            styleReader.readStyles(this);
            if (book.docPropParsing) {
                styleReader.readProperties();
            }
            readSharedStrings();
            readWorkbookPart();
        } catch (XmlException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            book.clearLoading();
        }
    }

    private XmlReader open(String part, Class tags, Class attributes) throws IOException, XmlException {
        InputStream in = packageStore.getInputStream(part);
        return in == null ? null : new XmlReaderFactory().createReader(tags, attributes, in, workbook.getContext());
    }

    private void readSharedStrings() throws IOException, XmlException {
        XmlReader reader = open("/xl/sharedStrings.xml", SheetTag.class, SheetAttr.class);
        if (reader == null) {
            return;
        }
        try {
            for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
                if (tag == SheetTag.si) {
                    sharedStrings.add(readText(reader));
                }
            }
        } finally {
            reader.end();
        }
    }

    /**
     * The text of an si or is element: its t element, or the t elements of its runs one after the
     * other.
     */
    private static String readText(XmlReader reader) throws XmlException {
        StringBuilder text = new StringBuilder();
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag == SheetTag.t) {
                text.append(reader.text());
            } else if (tag == SheetTag.r) {
                for (SheetTag run : (Iterable<SheetTag>) reader.childNames()) {
                    if (run == SheetTag.t) {
                        text.append(reader.text());
                    }
                }
            }
        }
        return text.toString();
    }

    private void readWorkbookPart() throws IOException, XmlException, XlsException {
        Relationships rels = readRelationships("/xl/_rels/workbook.xml.rels");
        XmlReader reader = open("/xl/workbook.xml", WorkbookTag.class, WorkbookAttr.class);
        if (reader == null) {
            throw new XlsException("InvalidFile");
        }
        List<String> names = new ArrayList<String>();
        List<String> parts = new ArrayList<String>();
        List<String> states = new ArrayList<String>();
        List<String[]> definedNames = new ArrayList<String[]>();
        try {
            for (WorkbookTag tag : (Iterable<WorkbookTag>) reader.childNames()) {
                switch (tag) {
                case workbookPr:
                    for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                        if (attr == WorkbookAttr.date1904) {
                            workbook.setDate1904(reader.readBoolean());
                        }
                    }
                    break;
                case sheets:
                    for (WorkbookTag sheetTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        if (sheetTag != WorkbookTag.sheet) {
                            continue;
                        }
                        String name = null;
                        String id = null;
                        String state = null;
                        for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                            switch (attr) {
                            case name:
                                name = reader.text();
                                break;
                            case id:
                                id = reader.text();
                                break;
                            case state:
                                state = reader.text();
                                break;
                            default:
                                break;
                            }
                        }
                        Relationship rel = id != null ? rels.get(id) : null;
                        names.add(name);
                        parts.add(rel != null ? "/" + resolvePartPath("xl/", rel.getId()) : null);
                        states.add(state);
                    }
                    break;
                case definedNames:
                    for (WorkbookTag nameTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        if (nameTag != WorkbookTag.definedName) {
                            continue;
                        }
                        String name = null;
                        String sheet = null;
                        String hidden = null;
                        for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                            if (attr == WorkbookAttr.name) {
                                name = reader.text();
                            } else if (attr == WorkbookAttr.localSheetId) {
                                sheet = reader.text();
                            } else if (attr == WorkbookAttr.hidden) {
                                hidden = reader.readBoolean() ? "1" : null;
                            }
                        }
                        definedNames.add(new String[] {name, sheet, reader.text(), hidden});
                    }
                    break;
                default:
                    break;
                }
            }
        } finally {
            reader.end();
        }

        for (int i = 0; i < names.size(); i++) {
            if (i >= workbook.getSheetCount()) {
                workbook.insertSheets(workbook.getSheetCount(), 1);
            }
            workbook.getSheetAt(i).setName(names.get(i));
        }
        FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
        for (String[] name : definedNames) {
            if (name[0] == null || name[2] == null) {
                continue;
            }
            boolean builtIn = name[0].startsWith("_xlnm.");
            String text = builtIn ? name[0].substring(6) : name[0];
            SheetImpl scope = name[1] != null ? workbook.getSheetAt(Integer.parseInt(name[1])) : null;
            workbook.setRangeValue(scope, scope, 0, 0, text, name[2], options);
            DefinedName definedName = workbook.findRefExact(text, scope);
            definedName.setBuiltin(builtIn);
            definedName.setHidden(name[3] != null);
        }
        for (int i = 0; i < names.size(); i++) {
            if (parts.get(i) != null) {
                readSheet(workbook.getSheetAt(i), parts.get(i));
            }
        }
        for (int i = 0; i < states.size(); i++) {
            String state = states.get(i);
            if ("hidden".equals(state)) {
                workbook.getSheetAt(i).setHiddenState((short) 1);
            } else if ("veryHidden".equals(state)) {
                workbook.getSheetAt(i).setHiddenState((short) 2);
            }
        }
    }

    private void readSheet(SheetImpl sheet, String part) throws IOException, XmlException, XlsException {
        XmlReader reader = open(part, SheetTag.class, SheetAttr.class);
        if (reader == null) {
            return;
        }
        sharedFormulas.clear();
        FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
        String drawingId = null;
        String legacyDrawingId = null;
        try {
            for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
                switch (tag) {
                case sheetData:
                    for (SheetTag rowTag : (Iterable<SheetTag>) reader.childNames()) {
                        if (rowTag != SheetTag.row) {
                            continue;
                        }
                        for (SheetTag cellTag : (Iterable<SheetTag>) reader.childNames()) {
                            if (cellTag == SheetTag.c) {
                                readCell(reader, sheet, options);
                            }
                        }
                    }
                    break;
                case mergeCells:
                    for (SheetTag mergeTag : (Iterable<SheetTag>) reader.childNames()) {
                        if (mergeTag != SheetTag.mergeCell) {
                            continue;
                        }
                        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                            if (attr == SheetAttr.ref) {
                                CellRange2 range = parseRange(reader.text());
                                sheet.mergeCells(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                                        range.getLastCol(), false);
                            }
                        }
                    }
                    break;
                case autoFilter:
                    readConditionalFormatting(reader, sheet, true);
                    break;
                case drawing:
                    for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                        if (attr == SheetAttr.id) {
                            drawingId = reader.text();
                        }
                    }
                    break;
                case legacyDrawing:
                    for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                        if (attr == SheetAttr.id) {
                            legacyDrawingId = reader.text();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        } finally {
            reader.end();
        }
        Relationships rels = drawingId != null || legacyDrawingId != null ? readRelationships(relsPathFor(part)) : null;
        if (drawingId != null && rels.getIdOf(drawingId) != null) {
            partWriter.readDrawing(packageStore, sheet, rels.getIdOf(drawingId));
        }
        if (legacyDrawingId != null) {
            readComments(sheet, rels, legacyDrawingId);
        }
    }

    /**
     * Reads the VML drawing that the sheet's legacyDrawing names, which makes the comments' note
     * shapes, then the comments part, which gives them their authors and text.
     */
    private void readComments(SheetImpl sheet, Relationships rels, String legacyDrawingId) throws XlsException {
        String vmlPath = rels.getIdOf(legacyDrawingId);
        if (vmlPath == null) {
            return;
        }
        partWriter.readShapes(packageStore, sheet, vmlPath, true);
        String commentsPath = rels.getIdByType(RichTextWriter.REL_NS + "/comments");
        if (commentsPath != null) {
            partWriter.readLegacyComments(packageStore, sheet, commentsPath, this);
        } else {
            sheet.removeChartObjects();
        }
    }

    private void readCell(XmlReader reader, SheetImpl sheet, FormatOptions options) throws XmlException, XlsException {
        String ref = null;
        int style = 0;
        String type = "n";
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            switch (attr) {
            case r:
                ref = reader.text();
                break;
            case s:
                style = reader.readInt();
                break;
            case t:
                type = reader.text();
                break;
            default:
                break;
            }
        }
        if (ref == null) {
            return;
        }
        int row = parseRow(ref);
        int col = parseColumn(ref);
        String value = null;
        String formula = null;
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            switch (tag) {
            case v:
                value = reader.text();
                break;
            case is:
                value = readText(reader);
                break;
            case f:
                formula = readFormula(reader, row, col);
                break;
            default:
                break;
            }
        }
        CellRecord cell = sheet.getCellWithDefaults(row, col, false, true, false);
        if (style > 0 && style < cellXfs.size()) {
            cell.setStyle(workbook.copyStyle(cellXfs.get(style)));
        }
        if (value != null) {
            switch (type) {
            case "s":
                int index = Integer.parseInt(value.trim());
                cell.setString(index < sharedStrings.size() ? sharedStrings.get(index) : "");
                break;
            case "str":
            case "inlineStr":
                cell.setString(value);
                break;
            case "b":
                cell.setBoolean("1".equals(value.trim()) || "true".equals(value.trim()));
                break;
            case "e":
                cell.setByteValue(errorCode(value.trim()));
                break;
            default:
                if (value.length() > 0) {
                    cell.setNumber(Double.parseDouble(value));
                }
                break;
            }
        }
        if (formula != null && formula.length() > 0) {
            sheet.setCellFormula(options, row, col, new TextBuffer("=" + formula));
        }
    }

    /**
     * The formula of an f element. The first cell of a shared formula gives its text, which the
     * other cells of it take moved by their distance from that cell.
     */
    private String readFormula(XmlReader reader, int row, int col) throws XmlException {
        boolean shared = false;
        int index = -1;
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            if (attr == SheetAttr.t) {
                shared = "shared".equals(reader.text());
            } else if (attr == SheetAttr.si) {
                index = reader.readInt();
            }
        }
        String text = reader.text();
        if (!shared || index < 0) {
            return text;
        }
        while (sharedFormulas.size() <= index) {
            sharedFormulas.add(null);
        }
        if (text.length() > 0) {
            sharedFormulas.set(index, new SharedFormula(row, col, text));
            return text;
        }
        SharedFormula master = sharedFormulas.get(index);
        return master == null ? null : moveReferences(master.text, row - master.row, col - master.col);
    }

    /**
     * Moves the relative cell references of a formula by rows and columns; text in quotes and the
     * names of functions are left as they are.
     */
    static String moveReferences(String formula, int rows, int cols) {
        StringBuilder out = new StringBuilder(formula.length() + 8);
        int n = formula.length();
        int i = 0;
        while (i < n) {
            char ch = formula.charAt(i);
            int j = i + 1;
            if (ch == '"' || ch == '\'') {
                while (j < n && (formula.charAt(j) != ch || (j + 1 < n && formula.charAt(j + 1) == ch && ++j > 0))) {
                    j++;
                }
                j = Math.min(j + 1, n);
                out.append(formula, i, j);
            } else if (Character.isLetterOrDigit(ch) || ch == '$' || ch == '_') {
                while (j < n && (Character.isLetterOrDigit(formula.charAt(j)) || formula.charAt(j) == '$'
                        || formula.charAt(j) == '_' || formula.charAt(j) == '.')) {
                    j++;
                }
                String token = formula.substring(i, j);
                Matcher cell = CELL_REFERENCE.matcher(token);
                if ((j < n && formula.charAt(j) == '(') || !cell.matches()) {
                    out.append(token);
                } else {
                    int col = columnOf(cell.group(2)) + (cell.group(1).isEmpty() ? cols : 0);
                    int row = Integer.parseInt(cell.group(4)) + (cell.group(3).isEmpty() ? rows : 0);
                    out.append(cell.group(1)).append(columnName(col)).append(cell.group(3)).append(row);
                }
            } else {
                out.append(ch);
            }
            i = j;
        }
        return out.toString();
    }

    private static byte errorCode(String text) {
        for (int i = 0; i < ERROR_TEXTS.length; i++) {
            if (ERROR_TEXTS[i].equals(text)) {
                return ERROR_CODES[i];
            }
        }
        return ERROR_CODES[2];
    }

    static int columnOf(String letters) {
        int col = 0;
        for (int i = 0; i < letters.length(); i++) {
            col = col * 26 + (letters.charAt(i) - 'A' + 1);
        }
        return col - 1;
    }

    static String columnName(int col) {
        StringBuilder name = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.toString();
    }

    static int parseColumn(String ref) {
        int i = 0;
        while (i < ref.length() && !Character.isLetter(ref.charAt(i))) {
            i++;
        }
        int start = i;
        while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
            i++;
        }
        return columnOf(ref.substring(start, i).toUpperCase());
    }

    static int parseRow(String ref) {
        int i = 0;
        while (i < ref.length() && !Character.isDigit(ref.charAt(i))) {
            i++;
        }
        return Integer.parseInt(ref.substring(i)) - 1;
    }

    /**
     * The range of a reference such as A1:C5 or A1.
     */
    static CellRange2 parseRange(String ref) {
        ref = ref.replace("$", "");
        int colon = ref.indexOf(':');
        String first = colon < 0 ? ref : ref.substring(0, colon);
        String last = colon < 0 ? ref : ref.substring(colon + 1);
        return new CellRange2(parseRow(first), parseColumn(first), parseRow(last), parseColumn(last));
    }

    /**
     * Reads the children of a font element into the font: the styles, the size in points (kept in
     * twentieths of a point), the name, the family, the character set and the colour.
     */
    public void readFont(XmlReader reader, FontFormat font) throws XmlException {
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            String val = null;
            if (tag != SheetTag.color) {
                for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                    if (attr == SheetAttr.val) {
                        val = reader.text();
                    }
                }
            }
            boolean on = val == null || "1".equals(val) || "true".equals(val);
            switch (tag) {
            case b:
                font.bold = on;
                break;
            case i:
                font.italic = on;
                break;
            case strike:
                font.strikeout = on;
                break;
            case outline:
                font.outline = on;
                break;
            case shadow:
                font.shadow = on;
                break;
            case condense:
                font.condense = on;
                break;
            case u:
                font.underline = !"none".equals(val);
                font.underlineStyle = val == null || "single".equals(val) ? 1 : "double".equals(val) ? 2
                        : "singleAccounting".equals(val) ? 0x21 : "doubleAccounting".equals(val) ? 0x22 : 0;
                break;
            case vertAlign:
                font.escapement = "superscript".equals(val) ? 1 : "subscript".equals(val) ? 2 : 0;
                font.superscript = font.escapement == 1;
                break;
            case sz:
                if (val != null) {
                    font.height = (int) Math.round(Double.parseDouble(val) * 20);
                }
                break;
            case name:
            case rFont:
                if (val != null) {
                    font.fontName = val;
                }
                break;
            case family:
                if (val != null) {
                    font.family = Integer.parseInt(val);
                }
                break;
            case charset:
                if (val != null) {
                    font.charset = Integer.parseInt(val);
                }
                break;
            case color:
                font.setColor(readColor(reader));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The colour of a colour element: automatic, a palette index, a theme colour with its tint, or
     * an ARGB value.
     */
    public RgbColor readColor(XmlReader reader) throws XmlException {
        RgbColor color = new RgbColor(true);
        int theme = -1;
        double tint = 0;
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            switch (attr) {
            case auto:
                color = new RgbColor(true);
                break;
            case indexed:
                color = new RgbColor(reader.readInt());
                break;
            case rgb:
                int argb = (int) Long.parseLong(reader.text(), 16);
                color = new RgbColor(argb, workbook.getPalette().findNearestIndex(argb, 8));
                break;
            case theme:
                theme = reader.readInt();
                break;
            case tint:
                tint = reader.readDouble();
                break;
            default:
                break;
            }
        }
        if (theme >= 0) {
            Color base = themeColors.getColor(theme);
            if (tint != 0) {
                base = ColorUtil.applyTint(base, tint);
            }
            int argb = base.getRGB();
            color = new ThemeColor(new RgbColor(argb, workbook.getPalette().findNearestIndex(argb, 8)), theme, tint);
        }
        return color;
    }

    /**
     * Registers a number format of the file under its id, parsing its code, and returns the id.
     */
    public int loadSheetFormula(int id, String code) throws XlsException {
        if (id < 0) {
            return id;
        }
        for (int k = 0; k <= id; k++) {
            if (workbook.getFormatFor(k) == null) {
                workbook.getOrCreateNumberFormat(k, k, false);
            }
        }
        if (code != null) {
            NumberFormatCode format = workbook.getFormatFor(id);
            FormatOptions options = workbook.getContext().configFor(1073741825);
            CharBuffer text = new CharBuffer(workbook.getContext(), new TextBuffer(code));
            if (!format.parseInto(workbook.getContext(), text, null, options)) {
                format.literalText = new TextBuffer(code);
            }
        }
        return id;
    }

    @Override
    public FormatProperties getNameAt(int index) {
        return index >= 0 && index < dxfs.size() ? dxfs.get(index) : null;
    }

    @Override
    public NumberFormatCode getFormatAt(int index) {
        return workbook.getFormatFor(index);
    }

    /**
     * Reads an autoFilter element and its filter columns. With useSheet the filter is the sheet's
     * own, which takes one filter for each column of the range; otherwise a new filter is made,
     * such as that of a table or of a pivot table, with a filter for each column the file lists.
     */
    public RowGroup readConditionalFormatting(XmlReader xml, SheetImpl sheet, boolean useSheet)
            throws XmlException, XlsException {
        XmlReader reader = xml.bind(SheetTag.class, SheetAttr.class);
        CellRange2 range = null;
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            if (attr == SheetAttr.ref) {
                range = parseRange(reader.text());
            }
        }
        RowGroup rowGroup;
        if (useSheet) {
            rowGroup = sheet.getFormatInfo();
            if (range != null) {
                rowGroup.validateRange(range);
                rowGroup.setRange(range);
                rowGroup.newInserter().insertRows(range);
            }
        } else {
            rowGroup = new RowGroup(sheet);
            if (range != null) {
                rowGroup.setRange(range);
            }
        }
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag != SheetTag.filterColumn) {
                continue;
            }
            int column = 0;
            boolean hiddenButton = false;
            boolean showButton = true;
            for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                switch (attr) {
                case colId:
                    column = reader.readInt();
                    break;
                case hiddenButton:
                    hiddenButton = reader.readBoolean();
                    break;
                case showButton:
                    showButton = reader.readBoolean();
                    break;
                default:
                    break;
                }
            }
            AutoFilter2 filter = useSheet && column < rowGroup.getRowCount() ? rowGroup.getRow(column) : rowGroup.addRow();
            filter.selectedIndex = column;
            filter.dirtyFlag = hiddenButton;
            filter.autoRecalc = !showButton;
            readFilterColumn(reader, filter);
        }
        return rowGroup;
    }

    private void readFilterColumn(XmlReader reader, AutoFilter2 filter) throws XmlException, XlsException {
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            switch (tag) {
            case filters: {
                List<String> values = new ArrayList<String>();
                for (SheetTag valueTag : (Iterable<SheetTag>) reader.childNames()) {
                    if (valueTag != SheetTag.filter) {
                        continue;
                    }
                    for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                        if (attr == SheetAttr.val) {
                            values.add(reader.text());
                        }
                    }
                }
                if (!values.isEmpty()) {
                    filter.setValues(values.get(0), values.size() > 1 ? values.get(1) : null, values);
                }
                break;
            }
            case customFilters: {
                boolean and = false;
                for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                    if (attr == SheetAttr.x_and) {
                        and = reader.readBoolean();
                    }
                }
                int[] operators = new int[2];
                String[] values = new String[2];
                int count = 0;
                for (SheetTag conditionTag : (Iterable<SheetTag>) reader.childNames()) {
                    if (conditionTag != SheetTag.customFilter || count == 2) {
                        continue;
                    }
                    operators[count] = 2;
                    for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                        if (attr == SheetAttr.operator) {
                            operators[count] = operatorCode(reader.text());
                        } else if (attr == SheetAttr.val) {
                            values[count] = reader.text();
                        }
                    }
                    count++;
                }
                filter.setFilterCondition(operators[0], operators[1], values[0], values[1], and);
                break;
            }
            case top10: {
                boolean top = true;
                boolean percent = false;
                double count = 10;
                String threshold = null;
                for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                    switch (attr) {
                    case top:
                        top = reader.readBoolean();
                        break;
                    case percent:
                        percent = reader.readBoolean();
                        break;
                    case val:
                        count = reader.readDouble();
                        break;
                    case filterVal:
                        threshold = reader.text();
                        break;
                    default:
                        break;
                    }
                }
                filter.setNumericCondition(threshold != null ? threshold : String.valueOf(count), top, percent,
                        (int) count);
                break;
            }
            default:
                break;
            }
        }
    }

    private static int operatorCode(String name) {
        for (int i = 1; i < FILTER_OPERATORS.length; i++) {
            if (FILTER_OPERATORS[i].equals(name)) {
                return i;
            }
        }
        return 2;
    }

    /**
     * The name of a custom filter operator by the index AutoFilter2 gives it; null for none.
     */
    static String operatorName(int operator) {
        return operator > 0 && operator < FILTER_OPERATORS.length ? FILTER_OPERATORS[operator] : null;
    }
}
