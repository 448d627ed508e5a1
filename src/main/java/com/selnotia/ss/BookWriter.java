package com.selnotia.ss;

import com.selnotia.border.CellRef;
import com.selnotia.border.FontRecord;
import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.encryption.Property;
import com.selnotia.encryption.PropertySet;
import com.selnotia.encryption.PropertyValue;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.io.BufferSource;
import com.selnotia.io.DataSink;
import com.selnotia.io.RandomAccessWriter;
import com.selnotia.k.DocumentProperties;
import com.selnotia.k.PropertySection;
import com.selnotia.spreadsheet.BiffWriter;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.RowInfo;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.spreadsheet.SheetViewInfo;
import com.selnotia.spreadsheet.SheetWriter;
import com.selnotia.ss.pivot.Context;
import com.selnotia.storage.BufferedSeekableStream;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageOutputStream;
import com.selnotia.storage.impl.StorageFactory;
import com.selnotia.style.FontFormat;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Uuid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Enumeration;

/**
 * Writes a workbook as a binary workbook, a compound file with a BIFF8 Workbook stream: its
 * sheets, the values of their cells and the formulas of formula cells; the book's fonts, number
 * formats and cell formats; its defined names, protection and date system; the hidden state, column widths,
 * row heights, merged cells, autofilter, cell value and formula rules, data validations and protection of each sheet; and the document properties in the summary
 * streams. A password encrypts the Workbook stream.
 */
public class BookWriter extends RecordWriter implements BiffWriter.StyledSource, RangeExporter {
    /** The code of the .xls format among the formula codec's file formats. */
    private static final short XLS_FORMAT = 5;
    /** The id of the first number format that is not built in. */
    private static final int FIRST_CUSTOM_FORMAT = 164;
    public final Workbook book;
    private final BufferedSeekableStream out;
    private final Storage storage;
    private final String password;
    private FormulaCodec codec;
    /** The fonts, number formats and cell formats written, each with its index in the file. */
    private final ArrayList<FontFormat> fonts = new ArrayList<FontFormat>();
    private final IdentityHashMap<FontFormat, Integer> fontIndexes = new IdentityHashMap<FontFormat, Integer>();
    private final ArrayList<NumberFormatCode> formats = new ArrayList<NumberFormatCode>();
    private final IdentityHashMap<NumberFormatCode, Integer> formatIds = new IdentityHashMap<NumberFormatCode, Integer>();
    private final ArrayList<CellData> xfs = new ArrayList<CellData>();
    private final IdentityHashMap<CellData, Integer> xfIndexes = new IdentityHashMap<CellData, Integer>();
    /** The sheet that the records being written belong to, by index; 32767 for the book. */
    private short scope = 32767;
    /** The pivot records written through this writer, until they are handed to the stream. */
    private final ByteArrayOutputStream pivotRecords = new ByteArrayOutputStream();

    public BookWriter(Workbook book, final DataSink sink, String password, short flags) {
        this.book = book;
        setEngine(book);
        this.password = password;
        out = new BufferedSeekableStream(new StorageOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                sink.write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                sink.write(b, off, len);
            }
        }));
        storage = StorageFactory.create(out, Storage.READ_WRITE);
        setOutput(pivotRecords);
        setXlsRecords();
        setRangeExporter(this);
    }

    /**
     * Writes the source range of a pivot cache as a DCONREF record: its first and last row and
     * column, then the name of its sheet as a path in this book (a 0x02 character before it).
     */
    @Override
    public void export(BookWriter writer, SheetRef range) throws Exception {
        CellRange2 bounds = new CellRange2();
        ChartRange area = book.calcEngine().evalCell(range.findObject(book), book.getSheetAt(0), 0, 0, false);
        if (area == null || !area.fillRange(bounds)) {
            return;
        }
        beginRecord(0x0051);
        writeShort(bounds.getFirstRow());
        writeShort(bounds.getLastRow());
        writeByte(bounds.getFirstCol());
        writeByte(bounds.getLastCol());
        prepareText("\u0002" + range.getName());
        writeShort(range.getName().length() + 1);
        writeText();
        endRecord();
    }

    /**
     * Writes the Workbook stream and the summary streams; false when the writer failed.
     */
    public boolean write() throws IOException {
        codec = book.calcEngine().createCodec(book, XLS_FORMAT);
        collectFormats();
        StorageOutputStream stream = storage.createStream("Workbook", Storage.READ_WRITE);
        BiffWriter writer = new BiffWriter(this, storage, stream, password != null, false, false,
                book.getBookName(), (short) 1200);
        writer.setPassword(password);
        try {
            writer.write();
        } finally {
            writer.close();
            stream.close();
        }
        writeProperties();
        return !writer.hasFailed();
    }

    /**
     * The compound file the streams of the workbook are written to.
     */
    public Storage getStorage() {
        return storage;
    }

    /**
     * The sheet that the records being written belong to, by index; 32767 for the book.
     */
    public short getScope() {
        return scope;
    }

    /**
     * Makes the records written next belong to the sheet scope; previous is the scope they
     * belonged to until now.
     */
    public void setScope(short scope, short previous) {
        this.scope = scope;
    }

    /**
     * Writes the compound file to the sink.
     */
    @Override
    public void close() throws IOException {
        storage.close();
        out.close();
    }

    @Override
    public int getSheetCount() {
        return book.getSheetCount();
    }

    @Override
    public String getSheetName(int index) {
        return book.getSheetAt(index).getName();
    }

    @Override
    public int getHiddenState(int index) {
        return book.getSheetAt(index).getHiddenState();
    }

    // ─── formats ───

    /**
     * Takes the book's fonts and cell formats in the order of their tables, then those that the
     * cells, columns and rows use and the tables don't hold.
     */
    private void collectFormats() {
        for (int i = 0; i < book.getFontCount(); i++) {
            addFont(book.getFontAt(i));
        }
        for (int i = 0; i < book.getStyleCount(); i++) {
            addXf(book.getXf(i));
        }
        for (int i = 0; i < book.getSheetCount(); i++) {
            SheetImpl sheet = book.getSheetAt(i);
            for (RowInfo run = sheet.colInfo.first; run != null; run = run.next) {
                addXf(run.style);
            }
            for (RowInfo run = sheet.rowInfo.first; run != null; run = run.next) {
                addXf(run.style);
            }
            for (int row = Math.max(sheet.getFirstRowIndex(), 0); row <= sheet.getLastRowIndex(); row++) {
                CellRow cells = sheet.getRow(row);
                for (int col = cells == null ? 0 : cells.getMinIndex(); cells != null && col <= cells.getLastIndex(); col++) {
                    CellRecord cell = cells.getCell(col);
                    if (cell != null) {
                        addXf(cell.getStyle());
                    }
                }
            }
        }
    }

    private void addFont(FontFormat font) {
        if (font != null && !fontIndexes.containsKey(font)) {
            fontIndexes.put(font, fonts.size());
            fonts.add(font);
        }
    }

    private void addXf(CellData xf) {
        if (xf == null || xfIndexes.containsKey(xf)) {
            return;
        }
        xfIndexes.put(xf, xfs.size());
        xfs.add(xf);
        addFont(xf.font);
        addXf(xf.parent);
        NumberFormatCode format = xf.styleRef;
        if (format != null && !formatIds.containsKey(format)) {
            // the book's built-in formats keep their index as their id; the others take ids from
            // 164 on, in the order of the format table
            int builtIn = book.getContext().getProfile().builtinFormats.length;
            int index = book.getStyleIndexOf(format);
            if (index >= 0 && index < builtIn) {
                formatIds.put(format, index);
            } else {
                formatIds.put(format, FIRST_CUSTOM_FORMAT + formats.size());
                formats.add(format);
            }
        }
    }

    private int xfIndex(CellData xf) {
        Integer index = xf == null ? null : xfIndexes.get(xf);
        return index == null ? CellArray.DEFAULT_INDEX : index.intValue();
    }

    @Override
    public void visitBook(BiffWriter.BookVisitor visitor) {
        visitor.dateMode(book.isDate1904());
        visitor.protection(book.hasProtectionFlag(Integer.MIN_VALUE), book.hasProtectionFlag(0x40000000),
                book.passwordKey);
        visitor.palette(book.getPalette());
        for (FontFormat font : fonts) {
            visitor.font(font);
        }
        // the currency and accounting formats depend on the locale: the file holds their text
        for (int id : new int[] {5, 6, 7, 8, 41, 42, 43, 44}) {
            TextBuffer code = new TextBuffer();
            book.getFormatFor(id).formatTo(book.getContext(), book.getContext().getConfig(), code);
            visitor.format(id, code.toString());
        }
        for (NumberFormatCode format : formats) {
            TextBuffer code = new TextBuffer();
            format.formatTo(book.getContext(), book.getContext().getConfig(), code);
            visitor.format(formatIds.get(format).intValue(), code.toString());
        }
        for (CellData xf : xfs) {
            Integer font = fontIndexes.get(xf.font);
            Integer format = formatIds.get(xf.styleRef);
            visitor.xf(xf, font == null ? 0 : font.intValue(), format == null ? 0 : format.intValue(),
                    xf.parent == null ? 0 : xfIndex(xf.parent));
        }
        // formulas give the index of a sheet reference, an external book, a name in it (an add-in
        // function) and a name of the book as their place in the engine's and the book's tables
        RecalcEngine engine = book.calcEngine();
        for (int i = 0; i < engine.groupCount(); i++) {
            engine.getGroup(i).setLegacyNewIndex(i);
            for (int k = 0; k < engine.getGroup(i).getRefCount(); k++) {
                engine.getGroup(i).getRefAt(k).setLegacyNewIndex(k);
            }
        }
        for (int i = 0; i < engine.refCount(); i++) {
            engine.getRef(i).setLegacyNewIndex(i);
        }
        for (int i = 0; i < book.getDefinedNameCount(); i++) {
            book.getNameEntry(i).setLegacyNewIndex(i);
        }
        // and the pivot records give a number format as its id in the file
        for (NumberFormatCode format : formatIds.keySet()) {
            format.setLegacyNewIndex(formatIds.get(format).intValue());
        }
        ByteArrayOutputStream externs = new ByteArrayOutputStream();
        try {
            codec.writeExternSheets(new SheetWriter(book, externs));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        visitor.externs(externs.toByteArray());
        for (int i = 0; i < book.getDefinedNameCount(); i++) {
            DefinedName name = book.getNameEntry(i);
            int builtIn = -1;
            for (int id = 0; name.sheet != null && DefinedName.builtInName(id) != null; id++) {
                if (DefinedName.builtInName(id).equals(name.getName())) {
                    builtIn = id;
                }
            }
            int size = 0;
            int length = 0;
            if (name.getFormula() != null) {
                codec.writeFormula(name.getFormula(), 0, 0, 0, 2048);
                size = codec.getFormulaLength();
                length = codec.getRecordSize();
            }
            visitor.name(name.getName(), builtIn, name.sheet == null ? 0 : name.sheet.getSheetNumber() + 1,
                    name.isHidden(), codec.getBuffer() == null ? new byte[0] : codec.getBuffer(), size, length);
        }
        // the pivot caches are numbered by their place, as the records of the tables refer to them
        book.getPivotCache().compact();
        try {
            new Context(this).writeSheet();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        visitor.externs(takePivotRecords());
    }

    /**
     * The pivot records written since the last call.
     */
    private byte[] takePivotRecords() {
        byte[] records = pivotRecords.toByteArray();
        pivotRecords.reset();
        return records;
    }

    @Override
    public void visitSheet(int index, BiffWriter.SheetVisitor visitor) {
        SheetImpl sheet = book.getSheetAt(index);
        visitor.saveRecalc(book.needsRecalc);
        visitor.summaries(sheet.isRowOutlineSummaryBeforeDetail(), sheet.isColOutlineSummaryBeforeDetail(),
                sheet.getPrintInfo().isFitToPage());
        visitor.pageSetup(sheet.getPrintInfo());
        if (!sheet.getPrintSettings().isAuto()) {
            visitor.tabColor(sheet.getPrintSettings());
        }
        if (sheet.isProtected()) {
            visitor.protection(sheet.createFormatter().getPasswordHash(), sheet.getProtectionFlags());
        }
        visitor.defaultSizes(sheet.colInfo.getDefaultSize(), sheet.rowInfo.getDefaultSize());
        for (RowInfo run = sheet.colInfo.first; run != null; run = run.next) {
            if (isSet(run)) {
                visitor.columns(run.firstIndex, run.lastIndex, run.height, xfIndex(run.style), run.hidden,
                        run.outlineLevel, run.collapsed);
            }
        }
        for (RowInfo run = sheet.rowInfo.first; run != null; run = run.next) {
            for (int row = run.firstIndex; isSet(run) && row <= Math.min(run.lastIndex, 65535); row++) {
                visitor.row(row, run.height, run.customHeight,
                        run.style == null || run.style == book.getDefaultStyle() ? -1 : xfIndex(run.style),
                        run.hidden, run.outlineLevel, run.collapsed);
            }
        }
        RangeList merged = sheet.getMergedAreas();
        for (int i = 0; merged != null && i < merged.size(); i++) {
            CellRange3 range = merged.get(i);
            visitor.merge(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
        }
        visitView(sheet, visitor);
        try {
            com.selnotia.ss.filter.RowGroup filter = sheet.getFormatInfo();
            if (filter != null && filter.getRange() != null) {
                beginRecord(0x009D);
                writeShort(filter.getRowCount());
                endRecord();
            }
            for (int i = 0; i < sheet.getPivotRangeCount(); i++) {
                new Context(this).writeWorksheet(sheet.getPivotRange(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        writeConditionalFormats(sheet);
        writeDataValidations(sheet);
        visitor.records(takePivotRecords());
    }

    /**
     * Writes each list of cell value and formula rules of the sheet as a CONDFMT record with its
     * ranges and a CF record for each rule: its type and operator, the font weight of its format
     * and its formulas, whose relative references are offsets from the first cell of the first
     * range.
     */
    private void writeConditionalFormats(SheetImpl sheet) {
        try {
            for (int i = 0; i < sheet.countRows(); i++) {
                com.selnotia.spreadsheet.MergeList list = sheet.findListener(i);
                ArrayList<com.selnotia.spreadsheet.CellFormat> rules = new ArrayList<com.selnotia.spreadsheet.CellFormat>();
                for (int j = 0; j < list.getRuleCount(); j++) {
                    if (list.getRule(j).getType() == 1 || list.getRule(j).getType() == 2) {
                        rules.add(list.getRule(j));
                    }
                }
                if (list.getRangeCount() == 0 || rules.isEmpty()) {
                    continue;
                }
                CellRange2 first = list.getRange(0);
                int[] bounds = {first.getFirstRow(), first.getLastRow(), first.getFirstCol(), first.getLastCol()};
                for (int j = 1; j < list.getRangeCount(); j++) {
                    CellRange2 range = list.getRange(j);
                    bounds[0] = Math.min(bounds[0], range.getFirstRow());
                    bounds[1] = Math.max(bounds[1], range.getLastRow());
                    bounds[2] = Math.min(bounds[2], range.getFirstCol());
                    bounds[3] = Math.max(bounds[3], range.getLastCol());
                }
                beginRecord(0x01B0);
                writeShort(rules.size());
                writeShort(0);
                for (int bound : bounds) {
                    writeShort(bound);
                }
                writeShort(list.getRangeCount());
                for (int j = 0; j < list.getRangeCount(); j++) {
                    CellRange2 range = list.getRange(j);
                    writeShort(range.getFirstRow());
                    writeShort(range.getLastRow());
                    writeShort(range.getFirstCol());
                    writeShort(range.getLastCol());
                }
                endRecord();
                for (com.selnotia.spreadsheet.CellFormat rule : rules) {
                    com.selnotia.spreadsheet.FormatProperties dxf = new com.selnotia.spreadsheet.FormatProperties(sheet);
                    if (rule.getStyle() != null) {
                        dxf.fromXfRecord(rule.getStyle());
                    }
                    byte[][] formulas = new byte[2][];
                    com.selnotia.spreadsheet.CellFormat.Operand[] operands = {rule.operand1, rule.operand2};
                    for (int k = 0; k < 2; k++) {
                        if (operands[k].formula == null && operands[k].text != null) {
                            operands[k].formula = (com.selnotia.formula.ArrayFormula) book.calcEngine().compileText(
                                    operands[k].text, book, sheet, operands[k].row, operands[k].col, 12288, null,
                                    book.getContext().configFor(536870912));
                        }
                        if (operands[k].formula != null) {
                            codec.writeFormula(operands[k].formula, 0, 0, 0, 2048);
                            formulas[k] = java.util.Arrays.copyOf(codec.getBuffer(), codec.getFormulaLength());
                        }
                    }
                    boolean weight = dxf.isFontBold() && dxf.isFontItalic() && dxf.isFontShadow();
                    beginRecord(0x01B1);
                    writeByte(rule.getType());
                    writeByte(rule.getOperator());
                    writeShort(formulas[0] == null ? 0 : formulas[0].length);
                    writeShort(formulas[1] == null ? 0 : formulas[1].length);
                    // the format block: a font block, where only the weight is given
                    writeInt(weight ? 0x041FFFFF : 0x001FFFFF);
                    writeShort(0);
                    if (weight) {
                        writeBytes(new byte[64]);
                        writeInt(-1);
                        writeInt(0);
                        writeShort(dxf.isFontOutline() ? 700 : 400);
                        writeShort(0);
                        writeInt(0);
                        writeInt(-1);
                        writeInt(0);
                        writeInt(0x82);
                        writeInt(1);
                        writeInt(1);
                        writeInt(0);
                        writeInt(0);
                        writeInt(0);
                        writeInt(0);
                        writeShort(1);
                    }
                    for (byte[] tokens : formulas) {
                        if (tokens != null) {
                            writeBytes(tokens);
                        }
                    }
                    endRecord();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the data validations of the sheet: a DVAL record with their count, then a DV record
     * for each with its type, operator and flags, its prompt and error texts, its formulas, whose
     * relative references are offsets from the first cell of its ranges, and its ranges.
     */
    private void writeDataValidations(SheetImpl sheet) {
        ArrayList<com.selnotia.spreadsheet.ConditionalFormat> validations = new ArrayList<com.selnotia.spreadsheet.ConditionalFormat>();
        for (int i = 0; i < sheet.getMergeCount(); i++) {
            if (sheet.getMerge(i) != null && sheet.getMerge(i).getRangeCount() > 0) {
                validations.add(sheet.getMerge(i));
            }
        }
        if (validations.isEmpty()) {
            return;
        }
        try {
            beginRecord(0x01B2);
            writeShort(0);
            writeInt(0);
            writeInt(0);
            writeInt(-1);
            writeInt(validations.size());
            endRecord();
            for (com.selnotia.spreadsheet.ConditionalFormat validation : validations) {
                CellRange2 first = validation.getRangeAt(0);
                String[] texts = {validation.getFormula1(0, 0), validation.getFormula2(0, 0)};
                byte[][] formulas = new byte[2][];
                for (int k = 0; k < 2; k++) {
                    if (texts[k] != null && texts[k].length() > 0) {
                        ArrayFormula formula = (ArrayFormula) book.calcEngine().compileText(texts[k], book, sheet,
                                first.getFirstRow(), first.getFirstCol(), 12288, null,
                                book.getContext().configFor(536870912));
                        codec.writeFormula(formula, 0, 0, 0, 2048);
                        formulas[k] = java.util.Arrays.copyOf(codec.getBuffer(), codec.getFormulaLength());
                    }
                }
                // a list of values is a string whose values the file separates by null characters
                boolean values = validation.getType() == 3 && formulas[0] != null && formulas[0][0] == 0x17;
                for (int k = 0; values && k < (formulas[0][1] & 0xff); k++) {
                    int at = formulas[0][2] == 0 ? 3 + k : 3 + 2 * k;
                    if (formulas[0][at] == ',' && (formulas[0][2] == 0 || formulas[0][at + 1] == 0)) {
                        formulas[0][at] = 0;
                    }
                }
                beginRecord(0x01BE);
                writeInt(validation.getType() | validation.getErrorStyle() << 4 | (values ? 0x0080 : 0)
                        | (validation.allowBlank ? 0x0100 : 0)
                        | (validation.showDropDown ? 0x0200 : 0) | (validation.showInputMessage ? 0x00040000 : 0)
                        | (validation.showErrorMessage ? 0x00080000 : 0) | validation.getOperator() << 20);
                // an empty text is written as a single null character
                for (String text : new String[] {validation.getInputTitle(), validation.getErrorTitle(),
                        validation.getInputMessage(), validation.getErrorMessage()}) {
                    text = text == null || text.length() == 0 ? "\0" : text;
                    writeShort(text.length());
                    writeByte(1);
                    for (int k = 0; k < text.length(); k++) {
                        writeShort(text.charAt(k));
                    }
                }
                for (byte[] tokens : formulas) {
                    writeShort(tokens == null ? 0 : tokens.length);
                    writeShort(0);
                    if (tokens != null) {
                        writeBytes(tokens);
                    }
                }
                writeShort(validation.getRangeCount());
                for (int j = 0; j < validation.getRangeCount(); j++) {
                    CellRange2 range = validation.getRangeAt(j);
                    writeShort(range.getFirstRow());
                    writeShort(range.getLastRow());
                    writeShort(range.getFirstCol());
                    writeShort(range.getLastCol());
                }
                endRecord();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands over the view of the sheet that the book's first window shows, as the XLSX writer
     * writes it.
     */
    private void visitView(SheetImpl sheet, BiffWriter.SheetVisitor visitor) {
        SheetViewInfo view = sheet.getCellEntry(book.getViewCount() > 0 ? book.getWindow(0).getViewInfo()
                : book.getDefaultView());
        if (view == null) {
            view = sheet.getDefaultView();
        }
        boolean frozen = view.isFrozen() || view.isFrozenNoSplit();
        boolean headings = view.isHeadingsShown() && (sheet.rowHeader.visible || sheet.colHeader.visible);
        boolean outlines = view.outlineBar == null || view.outlineBar.getOptions().isOutlineVisible();
        int flags = (view.isShowFormulas() ? 0x0001 : 0) | (view.isGridlinesShown() ? 0x0002 : 0)
                | (headings ? 0x0004 : 0) | (view.hasPanes() && frozen ? 0x0008 : 0) | (view.isShowZeros() ? 0x0010 : 0)
                | 0x0020 | (view.isRightToLeft() ? 0x0040 : 0) | (outlines ? 0x0080 : 0)
                | (view.hasPanes() && view.isFrozenNoSplit() ? 0x0100 : 0) | (view.getViewType() == 1 ? 0x0800 : 0);
        // frozen panes are active in the pane that scrolls, the bottom-right one where rows and
        // columns are frozen
        int activePane = !view.hasPanes() ? -1 : !frozen ? view.getActivePane()
                : !view.hasRowSplit() ? 1 : !view.hasColumnSplit() ? 2 : 0;
        visitor.view(flags, view.getTopRow(3), view.getLeftColumn(3), view.getZoom(), view.getNormalZoom(),
                frozen ? view.getSplitColumn() - view.getLeftColumn(3) : view.getSplitPosition().x,
                frozen ? view.getSplitRow() - view.getTopRow(3) : view.getSplitPosition().y,
                view.getTopRow(0), view.getLeftColumn(0), activePane);
    }

    /**
     * Whether a run of rows or columns holds settings of its own; the book's default cell format
     * is none.
     */
    private boolean isSet(RowInfo run) {
        return run.customHeight || run.hidden || run.collapsed || run.outlineLevel > 0
                || run.style != null && run.style != book.getDefaultStyle();
    }

    @Override
    public void visitCells(int index, BiffWriter.CellVisitor visitor) {
        SheetImpl sheet = book.getSheetAt(index);
        for (int row = Math.max(sheet.getFirstRowIndex(), 0); row <= sheet.getLastRowIndex(); row++) {
            CellRow cells = sheet.getRow(row);
            if (cells == null) {
                continue;
            }
            for (int col = cells.getMinIndex(); col <= cells.getLastIndex(); col++) {
                CellRecord cell = cells.getCell(col);
                if (cell == null) {
                    continue;
                }
                int xf = xfIndex(cell.getStyle());
                if (cell.hasFormula()) {
                    ArrayFormula array = cell.getArrayFormula();
                    if (array != null && array.getX1() == row && array.getX2() == col) {
                        codec.writeFormula(array, row, col, 24576, 2048);
                        visitor.array(row, col, array.getY1(), array.getY2(), codec.getBuffer(),
                                codec.getFormulaLength(), codec.getRecordSize());
                    }
                    Object value = null;
                    if (cell.isNumber()) {
                        value = Double.valueOf(cell.getNumber());
                    } else if (cell.isString()) {
                        value = cell.text;
                    } else if (cell.isBoolean()) {
                        value = Boolean.valueOf(cell.getBoolean());
                    } else if (cell.isError()) {
                        value = Integer.valueOf(CellRecord.toFileCode(cell.getErrorCode()));
                    }
                    if (array != null) {
                        // each cell of an array formula points at the array's first cell
                        visitor.formula(row, col, xf, value, new byte[] { 1, (byte) array.getX1(),
                                (byte) (array.getX1() >> 8), (byte) array.getX2(), (byte) (array.getX2() >> 8) }, 5, 5);
                    } else {
                        codec.writeFormula(cell.getOwner(), row, col, 8192, 2048);
                        visitor.formula(row, col, xf, value, codec.getBuffer(), codec.getFormulaLength(),
                                codec.getRecordSize());
                    }
                } else if (cell.isNumber()) {
                    visitor.number(row, col, xf, cell.getNumber());
                } else if (cell.isString()) {
                    visitor.text(row, col, xf, cell.text);
                } else if (cell.isBoolean()) {
                    visitor.bool(row, col, xf, cell.getBoolean());
                } else if (cell.isError()) {
                    visitor.error(row, col, xf, CellRecord.toFileCode(cell.getErrorCode()));
                } else {
                    visitor.blank(row, col, xf);
                }
            }
        }
    }

    // ─── document properties ───

    /**
     * Writes the built-in document properties to the SummaryInformation and
     * DocumentSummaryInformation streams, and the custom ones to the second section of the
     * latter.
     */
    private void writeProperties() throws IOException {
        DocumentProperties info = book.getEncryptionInfo();
        CustomPropertySet custom = book.getExtraInfo();
        if (!info.hasProperties() && custom.getPropertyCount() == 0) {
            return;
        }
        PropertySection summary = new PropertySection(info.userDefinedFormatId, 0);
        PropertySection documentSummary = new PropertySection(info.docSummaryFormatId, 0);
        info.writeSections(summary, documentSummary);
        writeStream("\005SummaryInformation", new Uuid[] {summary.getStream()},
                new byte[][] {sectionBytes(summary)});
        if (custom.getPropertyCount() == 0) {
            writeStream("\005DocumentSummaryInformation", new Uuid[] {documentSummary.getStream()},
                    new byte[][] {sectionBytes(documentSummary)});
            return;
        }
        PropertySet customSection = new PropertySet(custom.guidHelper, 0);
        int id = 2;
        for (Enumeration<?> keys = custom.getPropsKeys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            PropertyValue value = new PropertyValue();
            Property property = custom.getProperty(key);
            if (property.write(value, id++)) {
                value.setName(key);
                customSection.getProperties().add(value);
            }
        }
        RandomAccessWriter customBytes = new RandomAccessWriter();
        customSection.write(customBytes);
        writeStream("\005DocumentSummaryInformation",
                new Uuid[] {documentSummary.getStream(), customSection.getStream()},
                new byte[][] {sectionBytes(documentSummary), customBytes.toByteArray()});
    }

    /**
     * Writes the differential format of a pivot format record (the body of record 244): the flag
     * words, then the font, alignment, border, fill and protection blocks that the format sets.
     * The number format is left unset.
     */
    public void writeAutoSort(CellFormat format) {
        ObjectPool pool = format.toRecord();
        FontRecord font = pool.getFont();
        boolean hasFont = pool.hasFontSettings(), hasAlc = pool.hasAlignmentSettings();
        ObjectPool.Borders borders = pool.getBorderFormat();
        boolean hasFill = pool.hasFillSettings();
        boolean hasProt = pool.getProtection().isDefined();
        // "not set" bits: horizontal alignment, justify, shrink, merge, number format and font
        // name are never written
        int flags = 0x0001 | 0x0010 | 0x0040 | 0x0080 | (1 << 19) | (1 << 20) | (1 << 31);
        if (!pool.getProtection().isLockedSet())
            flags |= 1 << 8;
        if (!pool.getProtection().isHiddenSet())
            flags |= 1 << 9;
        int[] edges = {CopyUtil.LEFT, CopyUtil.RIGHT, CopyUtil.TOP, CopyUtil.BOTTOM};
        for (int i = 0; i < edges.length; i++) {
            if (!borders.isSet(edges[i]))
                flags |= 1 << (10 + i);
        }
        flags |= 3 << 14; // no diagonals
        if (!pool.hasAttribute(ObjectPool.PATTERN))
            flags |= 1 << 16;
        if (!pool.hasAttribute(ObjectPool.FOREGROUND))
            flags |= 1 << 17;
        if (!pool.hasAttribute(ObjectPool.BACKGROUND))
            flags |= 1 << 18;
        flags |= (hasFont ? 1 << 26 : 0) | (hasAlc ? 1 << 27 : 0) | (borders.hasAny() ? 1 << 28 : 0)
                | (hasFill ? 1 << 29 : 0) | (hasProt ? 1 << 30 : 0);
        writeInt(flags);
        writeShort(0);
        if (hasFont) {
            writeByte(0);
            for (int i = 0; i < 63; i++)
                writeByte(0);
            writeInt(font.isSpecified(FontAttr.HEIGHT) ? font.getHeight() : -1);
            writeInt((pool.isItalic() ? 0x02 : 0) | (pool.isStrikeout() ? 0x80 : 0));
            writeShort(pool.isBold() ? 700 : 400);
            writeShort(0);
            writeByte(pool.isUnderline() ? 1 : 0);
            writeByte(0);
            writeShort(0);
            writeInt(font.isSpecified(FontAttr.COLOR) && font.getColor() != null ? font.getColor().getIndex() : -1);
            writeInt(0);
            writeInt((pool.hasAttribute(ObjectPool.ITALIC) ? 0 : 0x02) | (pool.hasAttribute(ObjectPool.STRIKEOUT) ? 0 : 0x80));
            writeInt(1);
            writeInt(pool.hasAttribute(ObjectPool.UNDERLINE) ? 0 : 1);
            writeInt(pool.hasAttribute(ObjectPool.BOLD) ? 0 : 1);
            writeInt(0);
            writeInt(-1);
            writeInt(0);
            writeShort(1);
        }
        if (hasAlc) {
            XfRecord xf = pool.getAlignment();
            writeInt((xf.isWrapText() ? 0x08 : 0) | (xf.getValue(BaseFormat.VERTICAL_ALIGN) & 0x07) << 4
                    | (xf.getValue(BaseFormat.ROTATION) & 0xFF) << 8 | (xf.getValue(BaseFormat.INDENT) & 0x0F) << 16);
            writeInt(0);
        }
        if (borders.hasAny()) {
            writeInt(borders.getStyle(CopyUtil.LEFT).getCode() & 0x0F | (borders.getStyle(CopyUtil.RIGHT).getCode() & 0x0F) << 4
                    | (borders.getStyle(CopyUtil.TOP).getCode() & 0x0F) << 8 | (borders.getStyle(CopyUtil.BOTTOM).getCode() & 0x0F) << 12
                    | (borders.getColor(CopyUtil.LEFT) & 0x7F) << 16 | (borders.getColor(CopyUtil.RIGHT) & 0x7F) << 23);
            writeInt(borders.getColor(CopyUtil.TOP) & 0x7F | (borders.getColor(CopyUtil.BOTTOM) & 0x7F) << 7);
        }
        if (hasFill) {
            writeShort((pool.getPattern() & 0x3F) << 10);
            CellRef fore = pool.getForegroundColor(), back = pool.getBackgroundColor();
            writeShort((fore != null ? fore.getIndex() : 64) & 0x7F | ((back != null ? back.getIndex() : 65) & 0x7F) << 7);
        }
        if (hasProt) {
            writeShort((pool.getProtection().isLocked() ? 1 : 0) | (pool.getProtection().isHidden() ? 2 : 0));
        }
    }

    private static byte[] sectionBytes(PropertySection section) throws IOException {
        BufferSource bytes = new BufferSource(new byte[0]);
        section.write(bytes);
        return bytes.toByteArray();
    }

    /**
     * Writes a property set stream: the header, the id and offset of each section, and the
     * sections.
     */
    private void writeStream(String name, Uuid[] ids, byte[][] sections) throws IOException {
        int head = 28 + 20 * ids.length;
        int length = head;
        for (byte[] section : sections) {
            length += section.length;
        }
        byte[] data = new byte[length];
        data[0] = (byte) 0xFE;
        data[1] = (byte) 0xFF;
        // the system that wrote the stream: Windows, version 5.1
        data[4] = 5;
        data[5] = 1;
        data[6] = 2;
        data[24] = (byte) ids.length;
        int offset = head;
        for (int i = 0; i < ids.length; i++) {
            System.arraycopy(ids[i].toBytes(), 0, data, 28 + 20 * i, 16);
            for (int k = 0; k < 4; k++) {
                data[44 + 20 * i + k] = (byte) (offset >>> (8 * k));
            }
            System.arraycopy(sections[i], 0, data, offset, sections[i].length);
            offset += sections[i].length;
        }
        StorageOutputStream stream = storage.createStream(name, Storage.READ_WRITE);
        try {
            stream.write(data, 0, data.length);
        } finally {
            stream.close();
        }
    }
}
