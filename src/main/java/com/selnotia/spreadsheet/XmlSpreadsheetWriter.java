/*
 * Serializes a Workbook into one spreadsheet XML document with the ss, x, o and html namespaces.
 * write2 writes the XML declaration and the progid processing instruction, then writeWorkbook
 * writes the root element and its sections in a fixed order: document properties, window settings,
 * styles (only when any exist), workbook-level names, then each worksheet with its names, table,
 * auto-filter, validations, conditional formats and options. All text passes through
 * FlushingStringWriter, which holds it in memory and sends it to the OutputStream as UTF-8 in
 * chunks, with XmlTagWriter layered on top for element and attribute calls. Cells, rows and
 * columns refer to styles by "Default" or "s" plus the style's legacy index, the same IDs the
 * Styles section declares. Rich-text runs share two StringBuilder fields that are reused for each
 * run.
 */
package com.selnotia.spreadsheet;

import com.selnotia.k.DocumentProperties;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.math.ByteConverter;
import com.selnotia.rules.ComparisonOperator;
import com.selnotia.rules.DataValidationType;
import com.selnotia.rules.ErrorAlertStyle;
import com.selnotia.rules.RangeComparisonOperator;
import com.selnotia.spreadsheet.SpreadsheetXmlReader.CellValueType;
import com.selnotia.spreadsheet.SpreadsheetXmlReader.HorizontalAlignment;
import com.selnotia.spreadsheet.SpreadsheetXmlReader.ReadingOrder;
import com.selnotia.spreadsheet.SpreadsheetXmlReader.VerticalAlignment;
import com.selnotia.ss.filter.AutoFilter2;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.ss.link.LinkData;
import com.selnotia.style.BorderSpec;
import com.selnotia.style.ColorUtil;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.IntRect;
import com.selnotia.style.RgbColor;
import com.selnotia.style.RichString;
import com.selnotia.style.WrapLayout;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XmlEscaper;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import com.selnotia.ss.Workbook;

public class XmlSpreadsheetWriter {

    /**
     * Row 1 holds the five XML-special characters and row 0 holds the entity in the same column;
     * escapeXml depends on the two rows staying aligned and on each row-1 entry being exactly one
     * character.
     */
    private static final String[][] escapeTable = {{"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"}, {"&", "<", ">", "'", "\""}};

    //Utility method to ensure that characters that are considered special to the xml language are
    //replaced by the appropriate entity references.
    public static String escapeXml(String inString) {
        // Null becomes the empty string, so callers can pass absent values straight into
        // attributes or content.
        if (inString == null) return "";
        StringBuffer ret = new StringBuffer();
        // Each character is compared with every table column, and the first match appends that
        // column's entity; for example "a<b" becomes "a&lt;b" before the control-character pass.
        for (int i = 0; i < inString.length(); i++) {
            boolean foundEscape = false;
            //Look for matches and convert
            for (int j = 0; j < escapeTable[1].length; j++) {
                if (inString.charAt(i) == escapeTable[1][j].charAt(0)) {
                    ret.append(escapeTable[0][j]);
                    foundEscape = true;
                    break;
                }
            }
            //If no match, then just append the character.
            if (foundEscape == false) {
                ret.append(inString.charAt(i));
            }
        }
        //escape any remaining control characters
        return XmlEscaper.escape(ret.toString(), true);
    }

    /**
     * Only stores the workbook; nothing is read from it until write2 or writeWorkbook runs.
     */
    public XmlSpreadsheetWriter(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Source of every style, palette, name, sheet and the calc engine used during writing.
     */
    private Workbook workbook;

    /**
     * A StringWriter that drains itself into out, so a large workbook never has to sit in memory
     * as a single string. Only write(String) calls are counted; text added through other write
     * overloads stays in the buffer until the next drain triggered by write(String), or until
     * flush.
     */
    class FlushingStringWriter extends StringWriter {
        OutputStream out;
        /**
         * Number of write(String) calls since the last drain; the 1001st call sends the buffer and
         * resets the count to 0.
         */
        int writeCount;

        @Override
        public void write(String str) {
            super.write(str);
            writeCount++;
            if (writeCount > 1000) {
                try {
                    writeCount = 0;
                    // The length is read before sending, so the delete removes exactly the text
                    // that was written to out and the buffer starts empty for the next chunk.
                    int length = this.getBuffer().length();
                    // UTF-8 matches the XML declaration, which names no encoding and so implies
                    // UTF-8.
                    out.write(this.toString().getBytes("UTF-8"));
                    this.getBuffer().delete(0, length);
                } catch (IOException e) {
                    // I/O failures are passed on unchecked, so write2 stops with the stream's
                    // error.
                    throw new UncheckedIOException(e);
                }
            }

        }

        /**
         * Sends the whole remaining buffer without clearing it and without flushing or closing
         * out; writeWorkbook calls it once after the closing root tag, and any further call would
         * send the same text again.
         */
        @Override
        public void flush() {
            try {
                out.write(this.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

        }

        /**
         * out must be set before the first drain; every instance is built through this
         * constructor.
         */
        FlushingStringWriter(OutputStream out) {
            this.out = out;
        }
    }

    /**
     * Maps the generic XmlWriter entry points this class calls onto XmlWriter's startElement,
     * endElement, writeContent and writeRawAttribute, so the rest of the class only uses
     * openElement, closeElement and the two text and attribute methods.
     */
    class XmlTagWriter extends XmlWriter {
        XmlTagWriter(StringWriter w) {
            super(w);
        }

        @Override
        public void openElement(String name) {
            startElement(name);
        }

        @Override
        public void closeElement() {
            endElement();
        }

        @Override
        public void writeContentText(String text) {
            writeContent(text, true);
        }

        /**
         * Joins prefix and name as "prefix:name". When name is null, the prefix alone becomes the
         * attribute name, which is how the bare xmlns attribute is written: ("xmlns", null, null,
         * url) gives xmlns="url". The third argument is ignored.
         */
        @Override
        public void writeQualifiedAttribute(String prefix, String name, Object dummy, String value) {
            if (name == null) {
                name = prefix;
                prefix = null;
            }
            if (prefix != null) name = prefix + ":" + name;
            writeRawAttribute(name, value);
        }

        /**
         * Routed through the same writeContent call as writeContentText, with the same flag.
         */
        @Override
        public void writeRawContentText(String text) {
            writeContent(text, true);
        }

    }

    /**
     * Entry point: the declaration and processing instruction go straight to the buffer, before
     * any element is opened.
     */
    public void write2(OutputStream out) {
        FlushingStringWriter _writer = new FlushingStringWriter(out);
        _writer.write("<?xml version=\"1.0\" ?>");
        _writer.write("<?mso-application progid=\"Excel.Sheet\"?>");
        writeWorkbook(_writer);
    }

    /**
     * The root element and its namespace declarations are written as raw text, because the
     * XmlTagWriter is only created afterwards. The section calls must keep their order, since each
     * one appends directly to the shared buffer. The closing tag is also raw text, and the final
     * flush sends whatever has not yet been drained.
     */
    public void writeWorkbook(FlushingStringWriter _writer) {
        _writer.write("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:x=\"urn:schemas-microsoft-com:office:excel\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:html=\"http://www.w3.org/TR/REC-html40\">");

        XmlTagWriter writer = new XmlTagWriter(_writer);
        writeDocumentProperties(writer);
        writeExcelWorkbook(writer);
        // When the workbook has no styles, no Styles element is written at all.
        if (workbook.getStyleCount() > 0)
            writeStyles(writer);

        writeNames(writer);
        writeWorksheets(writer);
        _writer.write("</Workbook>");
        _writer.flush();
    }

    /**
     * Writes ns:name with optional text content; a null value gives an empty element, which
     * writeFlag uses for presence-only flags such as FitToPage.
     */
    private void writeDataElement(XmlTagWriter writer, String ns, String name, String innervalue) {
        writer.openElement(ns + ":" + name);
        if (innervalue != null)
            writer.writeContentText(innervalue);
        writer.closeElement();
    }

    /**
     * Formats in the JVM's default time zone. excelDateToDate builds its Date in that same zone,
     * so the text reproduces the serial number's calendar and clock fields before the literal Z.
     */
    private String formatDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(d);
    }

    /**
     * Reads author and creation date from the DocumentProperties returned by getEncryptionInfo.
     * The element is skipped only when both are null; an empty author with no date still produces
     * an element that holds just Version.
     */
    private void writeDocumentProperties(XmlTagWriter writer) {
        DocumentProperties dp = workbook.getEncryptionInfo();
        String creator = dp.getAuthor();

        Date dt = dp.getCreationDate();
        if (dt == null && creator == null)
            return;
        writer.openElement("o:DocumentProperties");
        if (creator != null && creator.length() > 0)
            writeDataElement(writer, "o", "Author", escapeXml(creator));
        if (dt != null) {
            // A separate formatter pinned to UTC, so the Created value really is UTC, as the Z
            // suffix claims.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            writeDataElement(writer, "o", "Created", escapeXml(utc.format(dt)));
        }
        // Written whenever the DocumentProperties element is.
        writeDataElement(writer, "o", "Version", "12.00");
        writer.closeElement();
    }


    /**
     * Window size comes from the default view's bounds. A zero width or height falls back to 7200
     * by 4320, while the top-left position is still taken from the bounds; for example left =
     * right = 100 gives the fallback size but WindowTopX 100.
     */
    private void writeExcelWorkbook(XmlTagWriter writer) {

        WorkbookViewInfo view = workbook.getDefaultView();
        IntRect addrSize = view.getBounds();
        int width = addrSize.right - addrSize.left;
        int height = addrSize.bottom - addrSize.top;
        if (width == 0 || height == 0) {
            width = 7200;
            height = 4320;
        }
        writer.openElement("x:ExcelWorkbook");
        writeDataElement(writer, "x", "WindowHeight", String.valueOf(height));
        writeDataElement(writer, "x", "WindowWidth", String.valueOf(width));

        writeDataElement(writer, "x", "WindowTopX", String.valueOf(addrSize.left));
        writeDataElement(writer, "x", "WindowTopY", String.valueOf(addrSize.top));
        // The exact double comparison treats 0.6 as the default and omits it; any other scale is
        // multiplied by 1000 and written through String.valueOf(double), so 0.5 becomes "500.0".
        if (view.getScale() != 0.6) {
            double d = view.getScale() * 1000;
            writeDataElement(writer, "x", "TabRatio", String.valueOf(d));
        }
        // Index 0 is left out as the default; any other index is written as both the active sheet
        // and the first visible sheet.
        int index = workbook.getDefaultView().getActiveSheetIndex();
        if (index > 0) {
            writeDataElement(writer, "x", "ActiveSheet", String.valueOf(index));
            writeDataElement(writer, "x", "FirstVisibleSheet", String.valueOf(index));
        }

        writer.closeElement();
    }


    /**
     * Writes one Style per xf, in index order from 0 to getStyleCount() - 1.
     */
    private void writeStyles(XmlTagWriter writer) {
        writer.openElement("ss:Styles");
        int count = workbook.getStyleCount();
        for (int i = 0; i < count; i++) {
            CellData xf = workbook.getXf(i);
            writeStyle(writer, xf);
        }
        writer.closeElement();
    }

    private void writeStyle(XmlTagWriter writer, CellData xf) {
        writer.openElement("ss:Style");
        //If the index is 0, than it is the base default style.
        String id = xf.getLegacyNewIndex() == 0 ? "Default" : "s" + xf.getLegacyNewIndex();
        writer.writeQualifiedAttribute("ss", "ID", null, id);
        writeStyleChildren(writer, xf);
        writer.closeElement();
    }

    /**
     * Child elements are written in this fixed order.
     */
    private void writeStyleChildren(XmlTagWriter writer, CellData xf) {
        writeFont(writer, xf.getFormat());
        writeProtection(writer, xf);
        writeAlignment(writer, xf);
        writeNumberFormat(writer, xf);
        writeInterior(writer, xf);
        writeBorders(writer, xf);
    }

    /**
     * Bold and Italic are written only when set. FontName is omitted for "Arial", while Color is
     * always written.
     */
    private void writeFont(XmlTagWriter writer, FontFormat font) {
        writer.openElement("ss:Font");
        if (font.isBoldSet())
            writer.writeQualifiedAttribute("ss", "Bold", null, "1");

        if (!(font.getFontName().equals("Arial")))
            writer.writeQualifiedAttribute("ss", "FontName", null, font.getFontName());

        writer.writeQualifiedAttribute("ss", "Color", null, toHexColor(font.getColor()));
        if (font.isItalicSet())
            writer.writeQualifiedAttribute("ss", "Italic", null, "1");


        if (font.isUnderline())
            writer.writeQualifiedAttribute("ss", "Outline", null, "1");
        if (font.isStrikeout())
            writer.writeQualifiedAttribute("ss", "Shadow", null, "1");

        // Height is in twentieths of a point, so 200 (10 pt) is omitted as the default. Other
        // sizes are truncated to whole points: 240 gives 12 and 230 (11.5) gives 11.
        if (font.getHeight() != 200) {
            double size = (font.getHeight() / 20.0);
            writer.writeQualifiedAttribute("ss", "Size", null, String.valueOf((int) size));
        }
        if (font.isOutline())
            writer.writeQualifiedAttribute("ss", "StrikeThrough", null, "1");
        if (font.isSuperscript())
            writer.writeQualifiedAttribute("ss", "Underline", null, underlineName(font.underlineStyle));
        // VerticalAlign is written only when verticalAlignName returns something other than
        // "None".
        String fontValign = verticalAlignName(font);
        if (!fontValign.equals("None"))
            writer.writeQualifiedAttribute("ss", "VerticalAlign", null, fontValign);

        writer.closeElement();
    }

    /**
     * Indexed colors are looked up in the workbook palette; direct colors keep only their low 24
     * bits, so alpha is dropped (0xFF336699 becomes 0x336699). The result is "#" followed by
     * ColorUtil.toHex of that value.
     */
    private String toHexColor(RgbColor rgb) {
        String ret = "#";
        int rgbVal;
        if (rgb.isIndexed()) {
            rgbVal = workbook.getPalette().getColor(rgb.getIndex());
        } else {
            rgbVal = rgb.getRgb() & 0xFFFFFF;
        }
        return ret + ColorUtil.toHex(rgbVal);
    }

    /**
     * Positive codes 1 and 2 give the plain styles and -1 and -2 the accounting variants; any
     * other code gives "None". conditionStyle uses this too.
     */
    private String underlineName(int stype) {
        switch (stype) {
            case 1:
                return "Single";
            case -1:
                return "SingleAccounting";
            case 2:
                return "Double";
            case -2:
                return "DoubleAccounting";
            default:
                return "None";
        }
    }

    /**
     * Superscript is checked last, so it wins when both superscript and escapement 2 are set.
     */
    private String verticalAlignName(FontFormat font) {
        String ret = "None";    //default
        if (font.escapement == 2)
            ret = "Subscript";
        if (font.superscript)
            ret = "Superscript";
        return ret;
    }

    /**
     * The Protection element is always written, possibly with no attributes: Protected="0" appears
     * when isHidden() is false, and HideFormula when flagLo is set.
     */
    private void writeProtection(XmlTagWriter writer, CellData xf) {
        writer.openElement("ss:Protection");
        if (!xf.isHidden())
            writer.writeQualifiedAttribute("ss", "Protected", null, "0");
        if (xf.flagLo)
            writer.writeQualifiedAttribute("x", "HideFormula", null, "1");
        writer.closeElement();
    }


    private void writeAlignment(XmlTagWriter writer, CellData xf) {
        writer.openElement("ss:Alignment");
        // getType() indexes HorizontalAlignment.values(); 0 is omitted as the default.
        if (xf.getType() != 0)
            writer.writeQualifiedAttribute("ss", "Horizontal", null, horizontalName(HorizontalAlignment.values()[xf.getType()]));

        if (xf.getCount() != 0)
            writer.writeQualifiedAttribute("ss", "Indent", null, String.valueOf(xf.getCount()));
        // readingOrder indexes ReadingOrder.values(), and String.valueOf writes the enum
        // constant's name.
        if (xf.readingOrder != 0)
            writer.writeQualifiedAttribute("ss", "ReadingOrder", null, String.valueOf(ReadingOrder.values()[xf.readingOrder]));

        // A rotation of 255 is written as VerticalText. Values above 90 are mapped to 90 -
        // rotation, so 135 becomes -45, while 45 stays 45.
        short rotation = xf.getColIndex();
        if (rotation != 0) {
            switch (rotation) {
                case 255:
                    writer.writeQualifiedAttribute("ss", "VerticalText", null, "1");
                    break;
                default:
                    if (rotation > 90) rotation = (short) (90 - rotation);
                    writer.writeQualifiedAttribute("ss", "Rotate", null, String.valueOf(rotation));
            }
        }
        if (xf.shrinkToFit)
            writer.writeQualifiedAttribute("ss", "ShrinkToFit", null, "1");

        // Vertical is always written, with getRowIndex() indexing VerticalAlignment.values().
        writer.writeQualifiedAttribute("ss", "Vertical", null, verticalName(VerticalAlignment.values()[xf.getRowIndex()]));
        if (xf.isVisible())
            writer.writeQualifiedAttribute("ss", "WrapText", null, "1");

        writer.closeElement();
    }

    /**
     * Drops the first six characters of the constant name, so HAlignGeneral gives "General", which
     * is then replaced by "Automatic".
     */
    private String horizontalName(HorizontalAlignment align) {
        String ret = align.toString().substring(6);
        if (align == HorizontalAlignment.HAlignGeneral)
            ret = "Automatic";
        return ret;
    }

    /**
     * Drops the first six characters of the constant name in the same way, with no special case.
     */
    private String verticalName(VerticalAlignment align) {
        return align.toString().substring(6);
    }

    /**
     * Compares the style's format code with the workbook's entry 0. Only a differing code is
     * rendered through formatTo, using the context and the options from configFor, and written as
     * a NumberFormat element.
     */
    private void writeNumberFormat(XmlTagWriter writer, CellData style) {

        NumberFormatCode nfo = style.getStyleRef();

        NumberFormatCode defaultnfo = workbook.getFill(0);

        if (!nfo.equals(defaultnfo)) {
            TextBuffer tb = new TextBuffer();
            FormatOptions vfi = workbook.getContext().configFor(1073741825);
            nfo.formatTo(workbook.getContext(), vfi, tb);
            String pattern = tb.toString();
            writer.openElement("ss:NumberFormat");
            writer.writeQualifiedAttribute("ss", "Format", null, escapeXml(pattern));
            writer.closeElement();
        }
    }

    /**
     * Pattern 0 means the Interior element is omitted. Otherwise both colors are written and the
     * pattern number indexes the reader's pattern-name table, so the reader and writer must keep
     * that table in step.
     */
    private void writeInterior(XmlTagWriter writer, CellData xf) {
        short pattern = xf.getFmt();
        if (pattern != 0) {
            writer.openElement("ss:Interior");
            writer.writeQualifiedAttribute("ss", "Color", null, toHexColor(xf.getRangeA()));
            writer.writeQualifiedAttribute("ss", "PatternColor", null, toHexColor(xf.getRangeB()));
            writer.writeQualifiedAttribute("ss", "Pattern", null, SpreadsheetXmlReader.patternNames[pattern]);
            writer.closeElement();
        }
    }


    /**
     * The Borders element is always written, and is empty when the style has no BorderSpec. The
     * position numbers index SpreadsheetXmlReader.borderPositionNames.
     */
    private void writeBorders(XmlTagWriter writer, CellData xf) {
        writer.openElement("ss:Borders");
        BorderSpec bdr = xf.data;
        if (bdr != null) {
            // positions index into SpreadsheetXmlReader.borderPositionNames
            writeBorder(writer, bdr, 5, bdr.diagonalStyle, bdr.diagonalColor);
            writeBorder(writer, bdr, 6, bdr.diagonalStyle, bdr.diagonalColor);
            writeBorder(writer, bdr, 9, bdr.bottomStyle, bdr.bottomColor);
            writeBorder(writer, bdr, 7, bdr.leftStyle, bdr.leftColor);
            writeBorder(writer, bdr, 10, bdr.rightStyle, bdr.rightColor);
            writeBorder(writer, bdr, 8, bdr.topStyle, bdr.topColor);
        }
        writer.closeElement();
    }

    /**
     * Diagonal positions 5 and 6 are skipped unless at least one diagonal direction flag is set,
     * and any side with style 0 is skipped.
     */
    private void writeBorder(XmlTagWriter writer, BorderSpec bdr, int position, int _style, RgbColor color) {
        // diagonal borders are only written when a diagonal direction is set
        if (position == 5 || position == 6) {
            if (!bdr.showDiagonalDown && !bdr.showDiagonalUp) return;
        }
        if (_style == 0) return;

        writer.openElement("ss:Border");
        writer.writeQualifiedAttribute("ss", "Position", null, SpreadsheetXmlReader.borderPositionNames[position]);
        writer.writeQualifiedAttribute("ss", "Color", null, toHexColor(color));
        // A table entry with a space is split at the first space: the text before it becomes
        // Weight and the text after it becomes LineStyle. An entry without a space is written
        // whole as LineStyle, with no Weight.
        String style = SpreadsheetXmlReader.borderStyleNames[_style];
        int index = style.indexOf(" ");
        writer.writeQualifiedAttribute("ss", "LineStyle", null, index == -1 ? style : style.substring(index + 1));
        if (index != -1) {
            writer.writeQualifiedAttribute("ss", "Weight", null, style.substring(0, index));
        }
        writer.closeElement();
    }


    /**
     * Global names are those with sheet index -1. When there are none, no Names element is written
     * at workbook level.
     */
    private void writeNames(XmlTagWriter writer) {
        List global = new ArrayList();
        int count = workbook.getDefinedNameCount();
        for (int i = 0; i < count; i++) {
            DefinedName name = workbook.getNameEntry(i);
            if (name.getSheetIndex() == -1) {
                global.add(name);
            }
        }
        if (global.size() == 0) return;
        writer.openElement("ss:Names");
        for (int i = 0; i < global.size(); i++) {
            writeNamedRange(writer, (DefinedName) global.get(i));
        }
        writer.closeElement();
    }

    /**
     * RefersTo is the name's formula evaluated at row 0, column 0 of its sheet. A null or empty
     * result, or any result containing "#REF", is replaced by "=#REF!"; for example "=A1+#REF!"
     * becomes "=#REF!".
     */
    private void writeNamedRange(XmlTagWriter writer, DefinedName name) {
        writer.openElement("ss:NamedRange");
        writer.writeQualifiedAttribute("ss", "Name", null, name.getName());
        String refers = evaluateName(name, name.sheet, 0, 0, workbook.getContext().configFor(1073741825));
        if (refers == null || refers.length() <= 0)
            refers = "=#REF!";
        if (refers.indexOf("#REF") != -1)
            refers = "=#REF!";
        writer.writeQualifiedAttribute("ss", "RefersTo", null, escapeXml(refers));
        if (name.isHidden())
            writer.writeQualifiedAttribute("ss", "Hidden", null, "1");

        writer.closeElement();
    }

    /**
     * A name without a formula returns "", which writeNamedRange then turns into "=#REF!".
     */
    private String evaluateName(DefinedName name, SheetImpl sheet, int row, int col, FormatOptions opt) {
        DrawObject formula = name.formula;
        if (formula != null) {
            return workbook.calcEngine().evalFormulaFlag(formula, workbook, sheet, row, col, opt, 0, true).toString();
        }
        return "";
    }

    /**
     * Worksheets are written in sheet order.
     */
    private void writeWorksheets(XmlTagWriter writer) {
        int count = workbook.getSheetCount();
        for (int i = 0; i < count; i++) {
            SheetImpl sheet = workbook.getSheetAt(i);
            writeWorksheet(writer, sheet);
        }
    }

    /**
     * Child sections are written in this order, each nested inside the Worksheet element.
     */
    private void writeWorksheet(XmlTagWriter writer, SheetImpl sheet) {
        SheetView view = sheet.getAnnotationList();

        writer.openElement("ss:Worksheet");
        writer.writeQualifiedAttribute("ss", "Name", null, escapeXml(sheet.sheetName));
        if (view.isRightToLeft())
            writer.writeQualifiedAttribute("ss", "RightToLeft", null, "1");
        writeSheetNames(writer, sheet);
        writeTable(writer, sheet);
        writeAutoFilter(writer, sheet);
        writeDataValidations(writer, sheet);
        writeConditionalFormats(writer, sheet);
        writeWorksheetOptions(writer, sheet);
        writer.closeElement();
    }

    /**
     * Collects the names whose sheet index equals this sheet's number by scanning every defined
     * name, so each sheet pays for a full pass over the list. With no local names, no Names
     * element is written.
     */
    private void writeSheetNames(XmlTagWriter writer, SheetImpl sheet) {
        List local = new ArrayList();
        int count = workbook.getDefinedNameCount();
        for (int i = 0; i < count; i++) {
            DefinedName name = workbook.getNameEntry(i);
            if (name.getSheetIndex() == sheet.getSheetNumber())
                local.add(name);
        }
        if (local.size() == 0) return;
        writer.openElement("ss:Names");
        for (int i = 0; i < local.size(); i++) {
            writeNamedRange(writer, (DefinedName) local.get(i));
        }
        writer.closeElement();
    }

    /**
     * Default row height is stored in twentieths of a point. 12.75 is omitted, and other values
     * are truncated when written, so 270 (13.5) gives "13".
     */
    private void writeTable(XmlTagWriter writer, SheetImpl sheet) {
        double defaultRowHeight = sheet.getDefaultRowHeight() / 20.0;
        writer.openElement("ss:Table");
        if (defaultRowHeight != 12.75)
            writer.writeQualifiedAttribute("ss", "DefaultRowHeight", null, String.valueOf((int) defaultRowHeight));
        // The default column width is stored in 1/256 of a character. It is converted to
        // characters, then through toColumnWidth and pointsFromPixels; a result of 48 points,
        // which is 64 pixels, is omitted.
        double w = (sheet.getDefaultColWidth() / 256.0d);
        //in point
        float defaultColWidth = pointsFromPixels(toColumnWidth(w));
        if (defaultColWidth != 48.0f)
            writer.writeQualifiedAttribute("ss", "DefaultColumnWidth", null, String.valueOf(((int) defaultColWidth)));

        writeColumns(writer, sheet);
        writeRows(writer, sheet);
        writer.closeElement();
    }

    /**
     * Returns a width that depends on nChars, with the * 256 / 256 steps cancelling out. Up to one
     * character it scales by 12/7 (0.5 gives about 0.857); above that it adds 5/7 (2 gives 19/7,
     * about 2.714).
     */
    private double widthFromChars(double nChars) {
        //average size of digits in standard font.
        double avgDigitWidth = 7;

        double pixels;

        if (nChars <= 1.0d) {
            pixels = ((nChars * (avgDigitWidth + 5)) / avgDigitWidth * 256.0d) / 256.0d;
        } else {
            pixels = ((nChars * avgDigitWidth + 5) / avgDigitWidth * 256.0d) / 256.0d;
        }
        return pixels;
    }

    /**
     * Runs the value through widthFromChars and roundWidth, then truncates it to int.
     */
    private int toColumnWidth(double pixels) {
        return (int) roundWidth(widthFromChars(pixels));
    }

    /**
     * Converts at 96 pixels to 72 points and truncates: 100 gives 75, 65 gives 48 (48.75) and 64
     * gives exactly 48.
     */
    private int pointsFromPixels(double pixelsValue) {
        return (int) (pixelsValue * 72 / 96);
    }

    /**
     * Adds the rounded 128/7 in 1/256 units, scales back, multiplies by 7 and passes the result
     * through ByteConverter.round, returning it as a double.
     */
    private double roundWidth(double width) {
        double avgDigitWidth = 7;
        double Pixels = 256.0d * width + ByteConverter.round(128.0d / avgDigitWidth);
        Pixels /= 256.0d;

        width = (double) ByteConverter.round(Pixels * avgDigitWidth);

        return width;
    }

    /**
     * Makes two passes over the colInfo linked list. The first decides whether any entry
     * qualifies, and returns without output if none does; the second writes the Column elements.
     * Only entries starting at index 255 or below are considered, and they qualify when they are
     * not custom, or are hidden, outlined or outline-hidden.
     */
    private void writeColumns(XmlTagWriter writer, SheetImpl sheet) {
        boolean need = false;

        RowInfo infoItr = sheet.colInfo.first;
        while (infoItr != null) {
            // Size and hidden are read before refreshState and normalize run, and the outline
            // values after; each pass repeats both calls on every entry.
            double w = infoItr.size;
            boolean hidden = infoItr.isHidden();
            infoItr.refreshState();
            infoItr.normalize();
            int outlineLevel = infoItr.getOutlineLevel();
            boolean outlineHidden = infoItr.isOutlineHidden();
            if (infoItr.firstIndex <= 255 && (!infoItr.custom || hidden || outlineLevel > 0 || outlineHidden ))
                need = true;
            infoItr = infoItr.next;
        }
        if (need == false)
            return;

        infoItr = sheet.colInfo.first;
        while (infoItr != null) {
            double w = infoItr.size;
            boolean hidden = infoItr.isHidden();
            infoItr.refreshState();
            infoItr.normalize();
            int outlineLevel = infoItr.getOutlineLevel();
            boolean outlineHidden = infoItr.isOutlineHidden();
            if (infoItr.firstIndex <= 255 && (!infoItr.custom || hidden || outlineLevel > 0 || outlineHidden )) {
                writer.openElement("ss:Column");
                // Index is 1-based and Span counts the columns after the first, so zero-based
                // columns 2 to 4 give Index 3 and Span 2.
                writer.writeQualifiedAttribute("ss", "Index", null, String.valueOf(infoItr.firstIndex + 1));

                int span = infoItr.lastIndex - infoItr.firstIndex;
                // StyleID is written only when the column's style differs from xf 0.
                if (!(infoItr.getStyle().equals(workbook.getXf(0)))) {
                    int xfIndex = infoItr.getStyle().getLegacyNewIndex();

                    writer.writeQualifiedAttribute("ss", "StyleID", null, xfIndex == 0 ? "Default" : "s" + infoItr.getStyle().getLegacyNewIndex());
                }
                if (hidden || outlineHidden )
                    writer.writeQualifiedAttribute("ss", "Hidden", null, "1");
                if (span > 0)
                    writer.writeQualifiedAttribute("ss", "Span", null, String.valueOf(span));

                writer.writeQualifiedAttribute("ss", "AutoFitWidth", null, "0");
                double widthInChar = w / 256.0d;
                int columnWidth = pointsFromPixels(toColumnWidth(widthInChar));
                // Width is omitted when the column's width in characters equals the sheet default;
                // for example, size 2048 with default 2048 is skipped.
                if (widthInChar != sheet.getDefaultColWidth() / 256.0d)
                    writer.writeQualifiedAttribute("ss", "Width", null, String.valueOf(columnWidth));

                writer.closeElement();
            }
            infoItr = infoItr.next;
        }
    }

    /**
     * Hyperlinks and comments are gathered once into maps keyed "R{row}C{col}" with zero-based
     * numbers, so each cell needs only a hash lookup. Every row index below getRowCount is
     * visited, and rows with neither cell data nor row info are skipped.
     */
    private void writeRows(XmlTagWriter writer, SheetImpl sheet) {
        boolean gridlines = sheet.gridlinesVisible != null ? sheet.gridlinesVisible : false;
        double defaultHeight = sheet.getDefaultRowHeight() / 20.0;
        HashMap<String, LinkData> hyperlinks = collectHyperlinks(sheet);
        HashMap<String, ThreadedCommentThread> comments = collectComments(sheet);

        for (int i = 0; i < sheet.getRowCount(); i++) {
            CellRow row = sheet.getCellStyle(i);
            RowInfo rowInfo = sheet.getRowInfo(i);

            //row may in fact be null!
            if (row == null && rowInfo == null)
                continue;

            writer.openElement("Row");
            // Index is always written, 1-based, so skipped rows leave gaps that the indices still
            // place correctly.
            writer.writeQualifiedAttribute("ss", "Index", null, String.valueOf(i + 1));
            if (rowInfo != null)
                writer.writeQualifiedAttribute("ss", "Height", null, String.valueOf(rowInfo.size / 20.0));
            writer.writeQualifiedAttribute("ss", "AutoFitHeight", null, "0");
            // Only row info can supply a row style, and index 0 is never written.
            int xfIndex = rowInfo != null ? rowInfo.getStyle().getLegacyNewIndex() : 0;
            if (xfIndex != 0)
                writer.writeQualifiedAttribute("ss", "StyleID", null, "s" + xfIndex);
            if ((rowInfo != null && rowInfo.isHidden()) || gridlines || (rowInfo != null && rowInfo.isOutlineHidden()))
                writer.writeQualifiedAttribute("ss", "Hidden", null, "1");
            if (row != null)
                writeRowCells(writer, sheet, row, i, hyperlinks, comments);

            writer.closeElement();
        }
    }

    /**
     * Keeps only ThreadedCommentThread shapes of type 4, keyed by their zero-based cell; a later
     * note on the same cell replaces an earlier one.
     */
    private HashMap<String, ThreadedCommentThread> collectComments(SheetImpl sheet) {
        int count = sheet.getDrawingContainer().size();
        HashMap ret = new HashMap();
        for (int i = 0; i < count; i++) {
            Shape shape = sheet.getDrawingContainer().getShape(i);
            // shape type 4 marks a cell note
            if (shape instanceof ThreadedCommentThread && shape.type == 4) {
                ThreadedCommentThread comment = (ThreadedCommentThread) shape;
                ret.put("R" + comment.getRow() + "C" + comment.getColumn(), comment);
            }
        }
        return ret;
    }

    /**
     * Each link is keyed by the top-left cell of its area, so only that cell receives the HRef,
     * and a later link with the same top-left cell replaces an earlier one.
     */
    private HashMap<String, LinkData> collectHyperlinks(SheetImpl sheet) {
        int count = sheet.getHyperlinkCount();
        HashMap ret = new HashMap();

        for (int i = 0; i < count; i++) {
            LinkData link = sheet.getHyperlink(i);
            CellRange2 range = link.getArea();
            ret.put("R" + range.getTop() + "C" + range.getLeft(), link);
        }
        return ret;
    }

    /**
     * The last cell index is clamped to 255, and cells beyond it are not written. A minIndex of -1
     * marks a row without cells.
     */
    private void writeRowCells(XmlTagWriter writer, SheetImpl sheet, CellRow row, int index, HashMap<String, LinkData> hyperlinks, HashMap<String, ThreadedCommentThread> comments) {
        int minIndex = row.getMinIndex();
        int lastIndex = row.getLastIndex();
        if (lastIndex > 255)
            lastIndex = 255;
        //no cells in this row
        if (minIndex == -1)
            return;

        for (int i = minIndex; i <= lastIndex; i++) {
            CellRecord cell = row.getCell(i);
            if (cell != null) {
                if (cell != null) {
                    // Within a merged range only the top-left cell is written; the cells it covers
                    // are skipped entirely, including any link or comment keyed to them.
                    CellRange2 range = sheet.getMergedCell(index, i);    //merged range
                    boolean ismerged = range != null;
                    boolean ismaincell = false;
                    // only the first cell of a merged range is written
                    if (!ismerged || (range.getFirstRow() == index && range.getFirstCol() == i))
                        ismaincell = true;

                    if (ismaincell) {
                        writer.openElement("Cell");
                        writer.writeQualifiedAttribute("ss", "Index", null, String.valueOf(i + 1));

                        int ve = 0;
                        int ho = 0;

                        LinkData link = hyperlinks.get("R" + index + "C" + i);
                        if (link != null) {
                            // Links of type 0 have "#" prepended to their address; all other types
                            // are written as stored.
                            String address = link.getLinkType() == 0 ? "#" + link.getAddress() : link.getAddress();
                            writer.writeQualifiedAttribute("ss", "HRef", null, escapeXml(address));
                            if (link.getToolTip() != null)
                                writer.writeQualifiedAttribute("x", "HRefScreenTip", null, escapeXml(link.getToolTip()));

                        }

                        CellData xf = cell.getStyle();
                        int xfIndex = xf.getLegacyNewIndex();
                        // StyleID is always written on a cell, with "Default" for index 0.
                        writer.writeQualifiedAttribute("ss", "StyleID", null, xfIndex == 0 ? "Default" : "s" + xfIndex);

                        if (ismerged) {
                            // For example, a range over rows 2 to 4 and column 1 gives MergeDown 2
                            // and no MergeAcross.
                            int width = (range.getLastRow() - range.getFirstRow());
                            int height = (range.getLastCol() - range.getFirstCol());
                            if (width > 0)
                                writer.writeQualifiedAttribute("ss", "MergeDown", null, String.valueOf(width));
                            if (height > 0)
                                writer.writeQualifiedAttribute("ss", "MergeAcross", null, String.valueOf(height));
                        }

                        // formula starts as "", so the "#REF!" check below works when no formula
                        // is fetched. Formula text is evaluated and written only when
                        // cell.isHidden() is true.
                        String formula = "";
                        if (cell.isHidden()) {
                            formula = formulaText(sheet, index, i, workbook.getContext().configFor(1073741825));
                            if (formula != null && formula.length() > 0)
                                writer.writeQualifiedAttribute("ss", "Formula", null, escapeXml(formula));
                        }
                        
                        // When the formula text is exactly "#REF!", the Data element is left out.
                        if (!formula.equals("#REF!")) { 
	                        String obj = null;
	                        CellValueType datatype = CellValueType.Number;
	
	                        // For a numeric cell whose style has a date-time format, the number is
	                        // converted with excelDateToDate and written as DateTime. Otherwise it
	                        // is written with String.valueOf(double), so 3 gives "3.0", and NaN
	                        // gives no Data at all.
	                        if (cell.isNumeric()) {
	                            boolean isDateTimeFormat = xf != null && xf.getStyleRef().isDateTime();
	
	                            if (isDateTimeFormat) {
	                                Date date = excelDateToDate(cell.number);
	                                datatype = CellValueType.DateTime;
	                                obj = formatDate(date);
	                            } else {
	                                obj = Double.isNaN(cell.number) ? null : String.valueOf(cell.number);
	                            }
	                        } else if (cell.isText()) {
	                            datatype = CellValueType.String;
	                            obj = cell.text.toString();
	                        } else if (cell.isBool()) {
	                            datatype = CellValueType.Boolean;
	                            // Exactly 1.0 is true; any other number is written as "0".
	                            obj = cell.number == 1.0 ? "1" : "0";
	                        } else if (cell.isError()) {
	                            datatype = CellValueType.Error;
	                            // The error cell renders its own text through writeTo into a fresh
	                            // buffer.
	                            TextBuffer tb = new TextBuffer();
	                            cell.writeTo(tb, workbook.getContext());
	                            obj = tb.toString();
	                        }
	
	                        // No Data element is written for a null or empty value; an empty text
	                        // cell, for example, gets only its Cell element.
	                        if (obj != null && obj.length() > 0) {
	                            writer.openElement("ss:Data");
	                            writer.writeQualifiedAttribute("ss", "Type", null, datatype.toString());
	
	                            TextBuffer tb = cell.value;            //only strings can have richtext info
	                            // Ticked is added only to non-empty string data whose style
	                            // reports isTicked().
	                            if (datatype == CellValueType.String && obj.length() != 0 && xf != null && xf.isTicked())
	                                writer.writeQualifiedAttribute("x", "Ticked", null, "1");
	
	                            // Only a RichString value is written as formatted runs, with the
	                            // html namespace declared on the Data element. Everything else is
	                            // written as escaped plain text.
	                            boolean hasRichtext = tb != null && tb instanceof RichString;
	
	                            if (hasRichtext) {
	                                writer.writeQualifiedAttribute("xmlns", null, null, "http://www.w3.org/TR/REC-html40");
	                                writeRichText(writer, tb);
	                            } else {
	                                writer.writeContentText(escapeXml(obj));
	                            }
	
	                            writer.closeElement();
	                        }
                        }

                        // A note keyed to this cell is written inside the Cell element, after its
                        // Data.
                        ThreadedCommentThread comment = comments.get("R" + index + "C" + i);
                        if (comment != null) {
                            writeComment(writer, sheet, comment);
                        }

                        writer.closeElement();
                    }
                }
            }
        }
    }

    /**
     * Splits the serial number into whole days and milliseconds, rounded to the nearest
     * millisecond, and relies on the lenient default calendar to roll January day numbers and
     * millisecond counts into the right fields. Serial 1 gives 1 January 1900. Serials 60 and 61
     * both give 1 March 1900, because 61 and above are shifted back one day. A fraction of 0.5
     * gives 43,200,000 ms, which is 12:00.
     */
    private static Date excelDateToDate(double doubleVal) {
        int wholeDays = (int) Math.floor(doubleVal);
        int millisecondsInTheDay = (int) ((doubleVal - wholeDays) * 24 * 3600 * 1000 + 0.5);
        Calendar calendar = new GregorianCalendar();

        int startYear = 1900;
        int dayAdjust = -1;
        if (wholeDays < 61) {
            // serial days before 61 are used without adjustment
            dayAdjust = 0;
        }
        calendar.set(startYear, 0, wholeDays + dayAdjust, 0, 0, 0);
        // Setting MILLISECOND also replaces the current-time milliseconds that the new
        // GregorianCalendar starts with.
        calendar.set(Calendar.MILLISECOND, millisecondsInTheDay);
        return calendar.getTime();
    }

    /**
     * Fetches the cell again and evaluates its owner formula at that position; it returns ""
     * unless the cell reports isHidden().
     */
    private String formulaText(SheetImpl sheet, int row, int col, FormatOptions opt) {
        CellRecord cell = sheet.getCell(row, col);
        if (cell != null && cell.isHidden()) {
            return workbook.calcEngine().evalFormulaFlag(cell.getOwner(), workbook, sheet, row, col, opt, 0, true).toString();
        }
        return "";
    }

    /**
     * Each run spans from its start to the next run's start, and the last run spans to the end of
     * the text; for example, starts 0 and 5 over "Hello world" give "Hello" and " world".
     */
    private void writeRichText(XmlTagWriter writer, TextBuffer text) {
        FormatRuns runs = RichString.parseRuns(text);
        String plaintext = text.toString();
        int count = runs.size();
        for (int i = 0; i < count; i++) {
            int pos = runs.getStart(i);

            String run;
            if (i == count - 1)
                run = plaintext.substring(pos);
            else {
                int nextpos = runs.getStart(i + 1);
                if (nextpos < 0) System.out.println("lastpos:" + nextpos);
                run = plaintext.substring(pos, nextpos);
            }

            FontFormat fonttype = runs.getFont(i);
            writeRun(writer, fonttype, run);
        }
    }

    /**
     * Empty runs are skipped. Opening tags are appended in order while closing tags are inserted
     * at the front, so they nest in reverse: bold plus italic gives <B><I><Font
     * ...>text</Font></I></B>.
     */
    private void writeRun(XmlTagWriter writer, FontFormat fonttype, String run) {
        if (run.length() == 0) return;

        StringBuilder open = getOpenTagBuffer();        //depending on the tag settings,will add to both open and close tags
        StringBuilder close = getCloseTagBuffer();

        if (fonttype.isBoldSet())
            wrapTag("<B>", "</B>", open, close);

        //font-specific boolean members
        if (fonttype.isItalicSet())
            wrapTag("<I>", "</I>", open, close);

        if (fonttype.isSuperscript())
            wrapTag("<U>", "</U>", open, close);

        if (fonttype.isOutlineSet())
            wrapTag("<S>", "</S>", open, close);

        if (fonttype.escapement == 2)
            wrapTag("<Sub>", "</Sub>", open, close);

        if (fonttype.superscript)
            wrapTag("<Sup>", "</Sup>", open, close);

        open.append("<Font");
        close.insert(0, "</Font>");

        appendAttribute("x:Color", toHexColor(fonttype.getColor()), open, close);
        appendAttribute("x:Face", fonttype.getFontName(), open, close);
        // Height is in twentieths of a point and is truncated, so 230 gives 11.
        int size = (int) (fonttype.getHeight() / 20.0);            //point size, not twip size
        appendAttribute("x:Size", String.valueOf(size), open, close);

        open.append('>');

        writer.writeRawContentText(open.toString());

        //there may be really entities in there, safely put in a xml escape
        run = run.replace("&", "&amp;");
        run = run.replace("<", "&lt;");
        run = run.replace(">", "&gt;");
        //just replace linebreak
        run = run.replace("\n", "&#10;");
        writer.writeRawContentText(run);

        writer.writeRawContentText(close.toString());
    }

    /**
     * Appends name="value" with a space on each side. The close buffer is not used, and the value
     * is appended exactly as given.
     */
    private void appendAttribute(String attribute, String value, StringBuilder open, StringBuilder close) {
        open.append(" ");
        open.append(attribute);
        open.append("=\"");
        open.append(value);
        open.append("\" ");
    }

    /**
     * Inserting the closing tag at the front keeps closing tags in reverse order of their opening
     * tags.
     */
    private void wrapTag(String openTag, String closeTag, StringBuilder open, StringBuilder close) {
        open.append(openTag);
        close.insert(0, closeTag);
    }

    /**
     * These buffers are reused across runs. Each getter clears its buffer, so one run's tags must
     * be fully written before the next writeRun call.
     */
    private StringBuilder openTagBuffer, closeTagBuffer;

    private StringBuilder getOpenTagBuffer() {
        if (openTagBuffer == null) {
            openTagBuffer = new StringBuilder();
            return openTagBuffer;
        } else {
            openTagBuffer.setLength(0);
            return openTagBuffer;        //recycle
        }
    }

    private StringBuilder getCloseTagBuffer() {
        if (closeTagBuffer == null) {
            closeTagBuffer = new StringBuilder();
            return closeTagBuffer;
        } else {
            closeTagBuffer.setLength(0);
            return closeTagBuffer;
        }
    }

    /**
     * Author is written only when non-empty, and ShowAlways only when set. The Data element always
     * declares the html namespace. Text and formatting come from the shape's layout and are
     * written as rich-text runs, and empty comment text leaves Data empty. Data is closed before
     * Comment.
     */
    private void writeComment(XmlTagWriter writer, SheetImpl sheet, ThreadedCommentThread comment) {
        writer.openElement("ss:Comment");
        String author = comment.getAuthor();
        String data = comment.getCommentText();
        if (author.length() != 0) {
            writer.writeQualifiedAttribute("ss", "Author", null, escapeXml(author));
        }
        if (comment.showAlways) {
            writer.writeQualifiedAttribute("ss", "ShowAlways", null, "1");
        }
        writer.openElement("ss:Data");
        writer.writeQualifiedAttribute("xmlns", null, null, "http://www.w3.org/TR/REC-html40");
        if (data.length() != 0) {
            WrapLayout wl = comment.shapeText.getLayout();
            FormatRuns formatting = wl.getRuns();
            writeRichText(writer, new RichString(wl.getText(), formatting));
        }
        writer.closeElement();
        writer.closeElement();
    }

    /**
     * Written only when the sheet has an auto-filter. The range is in 1-based R1C1 form, so
     * zero-based rows 0 to 9 and columns 0 to 2 give "R1C1:R10C3". Columns that are empty filters
     * or have no conditions are skipped.
     */
    private void writeAutoFilter(XmlTagWriter writer, SheetImpl sheet) {
        if (!sheet.hasAutoFilter())
            return;

        RowGroup formatInfo = sheet.getFormatInfo();
        CellRange2 range = formatInfo.getRange();
        String ref = "R" + (range.getFirstRow() + 1) + "C" + ((range.getFirstCol() + 1)) + ":R" + (range.getLastRow() + 1) + "C" + ((range.getLastCol() + 1));

        writer.openElement("x:AutoFilter");
        writer.writeQualifiedAttribute("x", "Range", null, ref);
        int notEmpty = formatInfo.getRowCount();
        for (int i = 0; i < notEmpty; i++) {
            AutoFilter2 item = formatInfo.getRow(i);
            if (item.isEmptyFilter() || item.hasNoConditions())
                continue;
            writeAutoFilterColumn(writer, item);
        }
        writer.closeElement();
    }

    /**
     * A custom column writes Top or Bottom, with Percent appended when that flag is set, along
     * with its count value. A non-custom column with no first value writes Blanks when filtered
     * and NonBlanks otherwise, while one with a first value writes Custom and that condition. A
     * second value is wrapped in AutoFilterAnd when isAllowed() is true, and in AutoFilterOr
     * otherwise.
     */
    private void writeAutoFilterColumn(XmlTagWriter writer, AutoFilter2 column2) {
        writer.openElement("x:AutoFilterColumn");
        int index = column2.countVisible();
        writer.writeQualifiedAttribute("x", "Index", null, String.valueOf(index));
        if (column2.isCustom()) {
            String topBottom;
            if (column2.isDescendingFlag()) {
                topBottom = "Top";
            } else {
                topBottom = "Bottom";
            }
            if (column2.isPercentFlag()) {
                topBottom += "Percent";
            }

            writer.writeQualifiedAttribute("x", "Value", null, String.valueOf(column2.getTopCountValue()));
            writer.writeQualifiedAttribute("x", "Type", null, topBottom);
        }
        if (!column2.isCustom() && column2.getFirstValue() == null && column2.isFiltered()) {
            writer.writeQualifiedAttribute("x", "Type", null, "Blanks");
        }
        if (!column2.isCustom() && column2.getFirstValue() == null && !column2.isFiltered()) {
            writer.writeQualifiedAttribute("x", "Type", null, "NonBlanks");
        }

        int operator0 = column2.getFirstOperator();
        int operator1 = column2.getSecondOperator();
        String value0 = column2.getFirstValue();
        String value1 = column2.getSecondValue();    //might be null

        if (value0 != null && !column2.isCustom()) {
            writer.writeQualifiedAttribute("x", "Type", null, "Custom");
            // Operator numbers index the reader's conditional-operator table.
            String operator = SpreadsheetXmlReader.conditionalOperatorNames[operator0];
            writeFilterCondition(writer, operator, value0);
        }
        if (value1 != null) {
            String tag = column2.isAllowed() ? "AutoFilterAnd" : "AutoFilterOr";
            writer.openElement("x:" + tag);
            String operator = SpreadsheetXmlReader.conditionalOperatorNames[operator1];
            writeFilterCondition(writer, operator, value1);
            writer.closeElement();
        }
        writer.closeElement();
    }

    /**
     * Writes one operator/value pair as attributes of an AutoFilterCondition element.
     */
    private void writeFilterCondition(XmlTagWriter writer, String operator, String value) {
        writer.openElement("x:AutoFilterCondition");
        writer.writeQualifiedAttribute("x", "Operator", null, operator);
        writer.writeQualifiedAttribute("x", "Value", null, value);
        writer.closeElement();
    }

    /**
     * Writes one DataValidation element for each entry from getMerge, in index order.
     */
    private void writeDataValidations(XmlTagWriter writer, SheetImpl sheet) {
        for (int i = 0, size = sheet.getMergeCount(); i < size; i++) {
            ConditionalFormat merge = sheet.getMerge(i);
            writer.openElement("x:DataValidation");
            writeDataValidation(writer, merge);
            writer.closeElement();
        }
    }

    /**
     * Children are written in order: Range, then the type and its values, then ErrorStyle, titles
     * and messages, then an empty CellRangeList for User-type validations.
     */
    private void writeDataValidation(XmlTagWriter writer, ConditionalFormat merge) {
        writeValidationRange(writer, merge);

        writeValidationType(writer, merge);

        int style = merge.getErrorStyle();
        // The Stop style is treated as the default and is not written.
        boolean emitBookDefault = style == ErrorAlertStyle.Stop.ordinal();
        if (!emitBookDefault) {
            writer.openElement("x:ErrorStyle");
            writer.writeContentText(errorStyleName(ErrorAlertStyle.values()[merge.getErrorStyle()]));
            writer.closeElement();
        }

        // Titles and messages are written only when non-null and non-empty.
        if (!isBlank(merge.getInputTitle())) {
            writer.openElement("x:InputTitle");
            writer.writeContentText(escapeXml(merge.getInputTitle()));
            writer.closeElement();
        }
        if (!isBlank(merge.getInputMessage())) {
            writer.openElement("x:InputMessage");
            writer.writeContentText(escapeXml(merge.getInputMessage()));
            writer.closeElement();
        }

        if (!isBlank(merge.getErrorTitle())) {
            writer.openElement("x:ErrorTitle");
            writer.writeContentText(escapeXml(merge.getErrorTitle()));
            writer.closeElement();
        }
        if (!isBlank(merge.getErrorMessage())) {
            writer.openElement("x:ErrorMessage");
            writer.writeContentText(escapeXml(merge.getErrorMessage()));
            writer.closeElement();
        }
        if (merge.getType() == DataValidationType.User.ordinal()) {
            writer.openElement("x:CellRangeList");
            writer.closeElement();
        }
    }

    private boolean isBlank(String title) {
        return title == null || title.length() == 0;
    }

    /**
     * Ranges are joined with commas; a single cell is written as "R3C2" and a block as
     * "R1C1:R5C2", all 1-based.
     */
    private void writeValidationRange(XmlTagWriter writer, ConditionalFormat merge) {
        writer.openElement("x:Range");
        String spec = "";
        int rangeCount = merge.getRangeCount();
        for (int i = 0; i < rangeCount; i++) {
            if (i != 0)
                spec += ",";
            CellRange2 range = merge.getRangeAt(i);
            if (range.getFirstRow() == range.getLastRow() && range.getFirstCol() == range.getLastCol()) {
                spec += "R" + (range.getFirstRow() + 1) + "C" + ((range.getFirstCol() + 1));
            } else {
                spec += "R" + (range.getFirstRow() + 1) + "C" + ((range.getFirstCol() + 1)) + ":" + "R" + (range.getLastRow() + 1) + "C" + ((range.getLastCol() + 1));
            }
        }
        writer.writeContentText(spec);
        writer.closeElement();
    }

    private void writeValidationType(XmlTagWriter writer, ConditionalFormat merge) {

        // The stored type and operator numbers index their enums' values() arrays directly.
        DataValidationType type = DataValidationType.values()[merge.getType()];
        RangeComparisonOperator comparison = RangeComparisonOperator.values()[merge.getOperator()];

        String formula1 = null;
        if (merge.formula1 != null) {
            Object o = merge.formula1;
            formula1 = o.toString();
        }
        String formula2 = null;
        if (merge.formula2 != null) {
            Object o = merge.formula2;
            formula2 = o.toString();
        }
        // Type Any writes nothing: no Type, Qualifier or Value.
        if (type == DataValidationType.Any) {
            return;
        }

        writer.openElement("x:Type");
        writer.writeContentText(validationTypeName(DataValidationType.values()[merge.getType()]));
        writer.closeElement();

        switch (type) {
            case User:
            case Formula:
                // NUL characters in the formula text are replaced by commas, so "a\0b\0c" becomes
                // "a,b,c".
                formula1 = formula1.replace((char) 0, ',');
                writer.openElement("x:Value");
                writer.writeContentText(escapeXml(formula1));
                writer.closeElement();
                break;
            default:
                writer.openElement("x:Qualifier");
                // The qualifier is the enum constant's name. Between and NotBetween write Min and
                // Max; every other operator writes a single Value.
                writer.writeContentText(RangeComparisonOperator.values()[merge.getOperator()].toString());
                writer.closeElement();
                if (comparison == RangeComparisonOperator.Between || comparison == RangeComparisonOperator.NotBetween) {
                    writer.openElement("x:Min");
                    writer.writeContentText(escapeXml(formula1));
                    writer.closeElement();
                    writer.openElement("x:Max");
                    writer.writeContentText(escapeXml(formula2));
                    writer.closeElement();
                } else {
                    writer.openElement("x:Value");
                    writer.writeContentText(escapeXml(formula1));
                    writer.closeElement();
                }
        }
    }

    /**
     * Ordinals are never negative, so both branches read the reader's table at the ordinal.
     */
    private String validationTypeName(DataValidationType type) {
        int index = type.ordinal();
        if (index <= 0)
            return SpreadsheetXmlReader.validationTypeNames[0];
        return SpreadsheetXmlReader.validationTypeNames[index];
    }

    /**
     * Reads the reader's error-style table at the ordinal in the same way.
     */
    private String errorStyleName(ErrorAlertStyle style2) {
        int index = style2.ordinal();
        if (index <= 0)
            return SpreadsheetXmlReader.validationErrorStyleNames[0];
        return SpreadsheetXmlReader.validationErrorStyleNames[index];
    }


    /**
     * For each block returned by findListener, its ranges are joined into one R1C1 list. The
     * top-left cell of its bounds is the origin used to evaluate the condition formulas.
     */
    private void writeConditionalFormats(XmlTagWriter writer, SheetImpl sheet) {
        for (int i = 0, size = sheet.countRows(); i < size; i++) {
            MergeList listener = sheet.findListener(i);
            CellRange2 bounds = listener.getBounds();
            int topRow = bounds.getFirstRow();
            int topCol = bounds.getFirstCol();

            String ref = "";
            int size2 = listener.getRangeCount();
            for (int j = 0; j < size2; j++) {
                if (j != 0)
                    ref += ",";
                CellRange2 range2 = listener.getRange(j);
                ref += rangeRef(range2.getFirstRow(), range2.getFirstCol(), range2.getLastRow(), range2.getLastCol());
            }

            writer.openElement("x:ConditionalFormatting");
            writer.openElement("x:Range");
            writer.writeContentText(ref);
            writer.closeElement();

            writeConditions(writer, listener, topRow, topCol);

            writer.closeElement();
        }
    }

    /**
     * 1-based R1C1 text: a single cell gives "R2C3", and any larger block gives "R2C3:R5C4".
     */
    private String rangeRef(int top, int left, int bottom, int right) {
        String ret = "";
        if (top == bottom && left == right)
            ret = "R" + (top + 1) + "C" + ((left + 1));
        else
            ret = "R" + (top + 1) + "C" + ((left + 1)) + ":R" + (bottom + 1) + "C" + ((right + 1));
        return ret;
    }

    private void writeConditions(XmlTagWriter writer, MergeList merge, int toprow, int leftcol) {
        for (int i = 0, size = merge.getRuleCount(); i < size; i++) {
            CellFormat condition = merge.getRule(i);
            writeCondition(writer, condition, toprow, leftcol);
        }
    }

    /**
     * Operand formulas are evaluated with a null sheet at the block's top-left cell. A Qualifier
     * is written only for condition type 1 with a non-zero operator, Value1 and Value2 only when
     * non-blank, and the Format element always.
     */
    private void writeCondition(XmlTagWriter writer, CellFormat condition, int toprow, int leftcol) {
        writer.openElement("x:Condition");
        String operand1 = null;
        String operand2 = null;

        if (condition.operand1 != null && condition.operand1.formula != null) {
            Object obj1 = workbook.calcEngine().evalFormula(condition.operand1.formula, workbook, null, toprow, leftcol, workbook.getContext().configFor(1073741825));
            operand1 = obj1.toString();
        }
        if (condition.operand2 != null && condition.operand2.formula != null) {
            Object obj2 = workbook.calcEngine().evalFormula(condition.operand2.formula, workbook, null, toprow, leftcol, workbook.getContext().configFor(1073741825));
            operand2 = obj2.toString();
        }

        // only condition type 1 carries a comparison qualifier
        boolean isComparison = true;
        if (condition.getConditionType() != 1)
            isComparison = false;
        if (isComparison) {
            if (condition.getOperator() != 0) {
                writer.openElement("x:Qualifier");
                writer.writeContentText(ComparisonOperator.values()[condition.getOperator()].toString());
                writer.closeElement();
            }
        }
        if (!isBlank(operand1)) {
            writer.openElement("x:Value1");
            writer.writeContentText(escapeXml(operand1));
            writer.closeElement();
        }
        if (!isBlank(operand2)) {
            writer.openElement("x:Value2");
            writer.writeContentText(escapeXml(operand2));
            writer.closeElement();
        }
        writer.openElement("x:Format");
        writer.writeQualifiedAttribute("x", "Style", null, conditionStyle(condition));
        writer.closeElement();
        writer.closeElement();
    }

    /**
     * Builds a string of "property:value;" pairs. When font settings exist, font-weight is always
     * included as 700 or 400, so a bold red font with no pattern or borders gives
     * "color:#...;font-weight:700;".
     */
    private String conditionStyle(CellFormat condition) {
        String values = "";

        if (condition.hasFontSettings()) {
            if (condition.hasFontColor())
                values += "color" + ":" + toHexColor(condition.getFontColor()) + ";";
            values += "font-weight" + ":" + (condition.isBold() ? "700" : "400") + ";";

            if (condition.isItalic())
                values += "font-style:italic;";
            if (condition.getUnderlineStyle() != 0)
                values += "text-underline-style" + ":" + underlineName(condition.getUnderlineStyle()) + ";";
            if (condition.isStrikeThrough()) {
                String lineThrough = "text-line-through:";
                lineThrough += "single";
                values += lineThrough + ";";
            }
        }

        if (condition.hasPattern()) {
            StringBuilder mso = new StringBuilder();
            byte pattern = condition.getPatternIndex();
            // Pattern index 1 writes only a background. Any other index writes the background
            // first, when one is set, then mso-pattern as the foreground color and the reader's
            // CSS pattern name.
            if (condition.getPatternIndex() == 0x1) {
                values += "background" + ":" + toHexColor(condition.getBackgroundColor()) + ";";
            } else {
                // background goes before the mso pattern
                if (condition.hasBackground())
                    values += "background" + ":" + toHexColor(condition.getBackgroundColor()) + ";";

                mso.append(toHexColor(condition.getForegroundColor()));
                mso.append(" ");
                mso.append(SpreadsheetXmlReader.patternCssNames[pattern]);
                values += "mso-pattern" + ":" + mso.toString() + ";";
            }
        }

        // Each border side is added only when that side is flagged.
        if (condition.hasBorders()) {
            if (condition.hasTopBorder())
                values += borderStyle("top", condition.getBorders().topColor, condition.getBorders().topStyle);
            if (condition.hasLeftBorder())
                values += borderStyle("left", condition.getBorders().leftColor, condition.getBorders().leftStyle);
            if (condition.hasBottomBorder())
                values += borderStyle("bottom", condition.getBorders().bottomColor, condition.getBorders().bottomStyle);
            if (condition.hasRightBorder())
                values += borderStyle("right", condition.getBorders().rightColor, condition.getBorders().rightStyle);
        }

        return values;
    }

    /**
     * Style 0 gives "border-top:none;" for the top side. Any other style gives "border-top: <css
     * name> #color;", with a space after the colon.
     */
    private String borderStyle(String where, RgbColor color, int index) {
        String ret;
        if (index == 0)
            ret = "border" + "-" + where + ":" + "none" + ";";
        else
            ret = "border" + "-" + where + ":" + " " + SpreadsheetXmlReader.borderStyleCssNames[index] + " " + toHexColor(color) + ";";
        return ret;
    }

    /**
     * Child order is fixed: Visible, view flags, FitToPage, TabColorIndex, Zoom, PageSetup, Panes,
     * then Print.
     */
    private void writeWorksheetOptions(XmlTagWriter writer, SheetImpl sheet) {
        PrintInfo printInfo = sheet.getPrintInfo();
        SheetView view = sheet.getAnnotationList();

        writer.openElement("x:WorksheetOptions");

        short visible = sheet.getHiddenState();
        // Hidden state 0 is left out; other states index the reader's sheet-state names.
        if (visible != 0) {
            visible = sheet.getHiddenState();
            writeDataElement(writer, "x", "Visible", SpreadsheetXmlReader.sheetStateNames[visible]);
        }

        writeViewFlags(writer, view);

        if (printInfo.isFitToPage())
            writeFlag(writer, "x", "FitToPage");

        byte tabColorIndex = sheet.getPrintSettings().getIndex();
        // Both -1 and 0 count as "no tab color" and are omitted.
        if (tabColorIndex != -1 && tabColorIndex != 0)
            writeDataElement(writer, "x", "TabColorIndex", String.valueOf(tabColorIndex));

        // A zoom of 100 is the default and is omitted.
        if (view.getZoom() != 100)
            writeDataElement(writer, "x", "Zoom", String.valueOf(view.getZoom()));

        writePageSetup(writer, printInfo);

        writePanes(writer, sheet);

        writePrintOptions(writer, printInfo);
        writer.closeElement();
    }

    private void writeFlag(XmlTagWriter writer, String prefix, String name) {
        writeDataElement(writer, prefix, name, null);
    }

    /**
     * Gridlines and headings are written as negative flags, present only when hidden; Selected is
     * present only when set.
     */
    private void writeViewFlags(XmlTagWriter writer, SheetView view) {
        if (!view.isGridlinesShown())
            writeFlag(writer, "x", "DoNotDisplayGridlines");
        if (!view.isHeadingsShown())
            writeFlag(writer, "x", "DoNotDisplayHeadings");
        if (view.isSelected())
            writeFlag(writer, "x", "Selected");    //this sheet is selected...
    }

    /**
     * PageSetup is always written, even when all of its children are omitted.
     */
    private void writePageSetup(XmlTagWriter writer, PrintInfo printInfo2) {
        writer.openElement("x:PageSetup");
        writeHeaderFooter(writer, printInfo2, true);
        writeHeaderFooter(writer, printInfo2, false);
        writeLayout(writer, printInfo2);
        writePageMargins(writer, printInfo2);
        writer.closeElement();
    }

    /**
     * The default margin is 0.5. The element is written when the margin differs from it or the
     * text is non-blank, and Margin is then always included; for example, margin 0.5 with text
     * gives Margin "0.5" plus the escaped Data.
     */
    private void writeHeaderFooter(XmlTagWriter writer, PrintInfo printInfo2, boolean footer) {

        double defaultMargin = 0.5;
        double margin = footer ? printInfo2.getFooterMargin() : printInfo2.getHeaderMargin();
        boolean hasMargin = margin != defaultMargin;

        String text = footer ? printInfo2.getFooterText() : printInfo2.getHeaderText();
        boolean hasValue = !isBlank(text);

        if (!hasMargin && !hasValue) return;
        writer.openElement("x:" + (footer ? "Footer" : "Header"));
        writer.writeQualifiedAttribute("x", "Margin", null, String.valueOf(margin));

        if (hasValue)
            writer.writeQualifiedAttribute("x", "Data", null, escapeXml(text));
        writer.closeElement();
    }

    /**
     * StartPageNumber is written only when page numbering is not automatic. Orientation is written
     * only for landscape, so its value is always "Landscape".
     */
    private void writeLayout(XmlTagWriter writer, PrintInfo printInfo2) {
        writer.openElement("x:Layout");

        if (!printInfo2.isAutoFirstPage())
            writer.writeQualifiedAttribute("x", "StartPageNumber", null, String.valueOf(printInfo2.getFirstPageNumber()));

        if (printInfo2.isLandscape())
            writer.writeQualifiedAttribute("x", "Orientation", null, printInfo2.isLandscape() ? "Landscape" : "Portrait");

        if (printInfo2.isCenteredHorizontally())
            writer.writeQualifiedAttribute("x", "CenterHorizontal", null, "1");

        if (printInfo2.isCenteredVertically())
            writer.writeQualifiedAttribute("x", "CenterVertical", null, "1");
        writer.closeElement();
    }

    /**
     * Defaults are 0.75 for the sides and 1.0 for top and bottom, compared as exact doubles; only
     * differing margins are written.
     */
    private void writePageMargins(XmlTagWriter writer, PrintInfo printInfo2) {
        writer.openElement("x:PageMargins");

        double right = printInfo2.getRightMargin();
        double left = printInfo2.getLeftMargin();
        double top = printInfo2.getTopMargin();
        double bottom = printInfo2.getBottomMargin();

        if (right != 0.75)
            writer.writeQualifiedAttribute("x", "Right", null, String.valueOf(right));
        if (left != 0.75)
            writer.writeQualifiedAttribute("x", "Left", null, String.valueOf(left));
        if (bottom != 1.0)
            writer.writeQualifiedAttribute("x", "Bottom", null, String.valueOf(bottom));
        if (top != 1.0)
            writer.writeQualifiedAttribute("x", "Top", null, String.valueOf(top));

        writer.closeElement();
    }

    /**
     * Split and freeze settings are written only when the view has a split or a freeze, and each
     * split offset is written with its matching first visible column or row. The Panes element is
     * always written.
     */
    private void writePanes(XmlTagWriter writer, SheetImpl sheet) {
        SheetViewInfo view = sheet.getAnnotationList();
        if (view.hasSplit() || view.isFrozen() || view.isFrozenNoSplit()) {
            boolean split = view.hasSplit();
            if (split) {
            }
            if (view.isFrozen())
                writeFlag(writer, "x", "FreezePanes");
            if (view.isFrozenNoSplit())
                writeFlag(writer, "x", "FrozenNoSplit");

            int rightPaneStart = view.getSplitX();
            int belowPaneStart = view.getSplitY();

            if (rightPaneStart != 0) {
                writeDataElement(writer, "x", "SplitVertical", String.valueOf(rightPaneStart));
                writeDataElement(writer, "x", "LeftColumnRightPane", String.valueOf(view.getLeftColumnRightPane()));
            }
            if (belowPaneStart != 0) {
                writeDataElement(writer, "x", "SplitHorizontal", String.valueOf(belowPaneStart));
                writeDataElement(writer, "x", "TopRowBottomPane", String.valueOf(view.getTopRowBottomPane()));
            }
            short activePane = 0;

            // For a frozen view the active pane comes from the split offsets: a column split only
            // (X 3, Y 0) gives 1, a row split only (X 0, Y 2) gives 2, and both or neither give 0.
            // An unfrozen view uses its stored pane.
            if (view.isFrozen()) {
                if (view.getSplitX() == 0 && view.getSplitY() == 0) {
                    activePane = 0;
                } else {
                    if (view.getSplitX() > 0) {
                        if (view.getSplitY() > 0) {
                            activePane = 0;
                        } else {
                            activePane = 1;
                        }
                    } else {
                        activePane = 2;
                    }
                }
            } else {
                activePane = (short) view.getActivePane();
            }
            writeDataElement(writer, "x", "ActivePane", String.valueOf(activePane));
        }

        writer.openElement("x:Panes");

        // Covers pane numbers 0 to 3. When the view is frozen, every pane that exists takes its
        // selection from the active pane; zero active row or column values are omitted.
        for (int i = 0; i < 4; i++) {
            if (view.hasPane(i)) {
                PaneSelection pane = view.isFrozen() ? view.getPaneSelection(view.getActivePane()) : view.getPaneSelection(i);

                writer.openElement("x:Pane");
                writeDataElement(writer, "x", "Number", String.valueOf(i));
                if (pane.getActiveRow() != 0)
                    writeDataElement(writer, "x", "ActiveRow", String.valueOf(pane.getActiveRow()));
                if (pane.getActiveCol() != 0)
                    writeDataElement(writer, "x", "ActiveCol", String.valueOf(pane.getActiveCol()));

                writer.closeElement();
            }
        }

        writer.closeElement();
    }

    /**
     * The Print element is always written. Copies of 1 and paper size 1 are omitted, and
     * horizontal resolution is written only when it is 32767 or less. Fit-to-page writes FitWidth
     * and FitHeight when they differ from 1; otherwise Scale is written when it differs from 100.
     * The remaining flags are written only when set.
     */
    private void writePrintOptions(XmlTagWriter writer, PrintInfo printInfo2) {
        short _paperSize = printInfo2.paperSize;

        writer.openElement("x:Print");

        if (printInfo2.getCopies() != 1)
            writeDataElement(writer, "x", "NumberofCopies", String.valueOf(printInfo2.getCopies()));

        if (printInfo2.horizontalResolution <= 32767)
            writeDataElement(writer, "x", "HorizontalResolution", String.valueOf(printInfo2.horizontalResolution));

        if (_paperSize != 1) {
            writeDataElement(writer, "x", "PaperSizeIndex", String.valueOf(_paperSize));
        }

        if (printInfo2.isFitToPage()) {
            if (printInfo2.getFitWidth() != 1)
                writeDataElement(writer, "x", "FitWidth", String.valueOf(printInfo2.getFitWidth()));
            if (printInfo2.getFitHeight() != 1)
                writeDataElement(writer, "x", "FitHeight", String.valueOf(printInfo2.getFitHeight()));
        } else {
            if (printInfo2.getScale() != 100)
                writeDataElement(writer, "x", "Scale", String.valueOf(printInfo2.getScale()));
        }
        if (printInfo2.isGridlines())
            writeFlag(writer, "x", "Gridlines");
        if (printInfo2.isBlackAndWhite())
            writeFlag(writer, "x", "BlackAndWhite");
        if (printInfo2.draftQuality)
            writeFlag(writer, "x", "DraftQuality");
        if (printInfo2.isRowColHeadings())
            writeFlag(writer, "x", "RowColHeadings");

        if (printInfo2.isLeftToRight())
            writeFlag(writer, "x", "LeftToRight");

        writer.closeElement();
    }

}
