/*
 * Copies the whole source into memory, opens it as a compound file, and hands its Workbook stream
 * to a BiffReader that is built with this object as its target, so the global records arrive
 * through the methods of this class. Each sheet's records arrive through the callback object that
 * addSheet returns for that sheet. The callbacks share the formula codec, the map of number
 * formats, the counts of sheets and names read so far, and the pivot reader. The codec must exist
 * before the records are read, because names, rules, validations and formulas are parsed through
 * it. Pivot records are loaded once the stream is read, then the summary property streams are
 * read, and close releases the reader, stream and storage.
 */
package com.selnotia.ss;

import com.selnotia.encryption.CompoundFile;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.io.BufferSource;
import com.selnotia.io.DataSource;
import com.selnotia.io.RandomAccessReader;
import com.selnotia.k.PropertySection;
import com.selnotia.k.PropertySet;
import com.selnotia.spreadsheet.BiffReader;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.LoadContext;
import com.selnotia.spreadsheet.PrintInfo;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetView;
import com.selnotia.spreadsheet.SheetViewInfo;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;
import com.selnotia.storage.impl.StorageFactory;
import com.selnotia.ss.pivot.BiffPivotReader;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Uuid;
import com.selnotia.util.XlsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a binary workbook, a compound file with a BIFF8 Workbook stream, into a workbook: the
 * book is emptied, and then takes the sheets of the file, the values of their cells and the
 * formulas of formula cells; the fonts, number formats and cell formats; the defined names,
 * protection and date system; the hidden state, column widths, row heights, merged cells, cell value and formula rules, data
 * validations, the autofilter, protection, page setup and tab colour of each sheet; and the document properties of the summary streams. An encrypted file is
 * read with the password.
 */
public class BookReader implements BiffReader.StyledTarget {
    /**
     * The book being filled; read empties it before any record is applied.
     */
    public final Workbook book;
    /**
     * Read from its current position until a read returns 0 or less.
     */
    private final DataSource source;
    /**
     * Passed to both the BiffReader and its LoadContext, so an encrypted Workbook stream can be
     * decrypted.
     */
    private final String password;
    /** The code of the .xls format among the formula codec's file formats. */
    private static final short XLS_FORMAT = 5;
    /**
     * Set by read and used afterwards for the property streams; close closes it when set.
     */
    private Storage storage;
    /**
     * The Workbook stream of the storage, set by read.
     */
    private StorageInputStream stream;
    private BiffReader reader;
    /**
     * How many sheets addSheet has given out; it is also the index of the next sheet to fill.
     */
    private int sheetsRead;
    /**
     * The index of the next defined name, so names keep the order of their records in the file.
     */
    private int namesRead;
    /**
     * Created in read before the reader runs, because name, rule, validation and formula callbacks
     * parse through it.
     */
    private FormulaCodec codec;
    /** The pivot records of the file, loaded once its sheets are read. */
    private final BiffPivotReader pivots = new BiffPivotReader(this);
    /** The number formats of the file by their id. */
    private final HashMap<Integer, NumberFormatCode> formats = new HashMap<Integer, NumberFormatCode>();

    /**
     * Stores its arguments only; nothing is opened or read until read is called.
     */
    public BookReader(Workbook book, DataSource source, String password) {
        this.book = book;
        this.source = source;
        this.password = password;
    }

    /**
     * Reads the file from the current position of the source to its end; returns the version of
     * the file read, 0x0b for BIFF8.
     */
    public int read() throws Exception {
        // The whole input is buffered before the compound file is opened, so the storage reads
        // from memory rather than from the source.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) > 0) {
            bytes.write(buffer, 0, n);
        }
        // Opens the buffered bytes as a compound file for reading.
        storage = StorageFactory.open(new StorageInputStream(bytes.toByteArray()), Storage.READ);
        stream = storage.openStream("Workbook", Storage.READ);
        // Empties the book and resets both counters, so a second call again starts at sheet 0 and
        // name 0.
        book.resetContents(true);
        sheetsRead = 0;
        namesRead = 0;
        // The codec is built for the .xls file format of the book's calc engine.
        codec = book.calcEngine().createCodec(book, XLS_FORMAT);
        reader = new BiffReader(this, stream, password, false, new LoadContext(password), storage);
        // The global and sheet callbacks below run during this call.
        int version = reader.read();
        // Runs after every record has been read, so the pivot reader sees all records passed to it
        // by both addRecord methods.
        try {
            pivots.load();
        } catch (Exception e) {
            // pivot records this reader cannot take are passed over, as the XLSX reader does; the
            // cells the tables cover are read all the same
        }
        // The property streams are separate streams of the storage, so they are read after the
        // Workbook stream.
        readProperties();
        return version;
    }

    /**
     * The compound file storage being read; null before read.
     */
    public Storage getStorage() {
        return storage;
    }

    /**
     * The formula codec of the book being read, which parses the formulas of its records; null
     * before read.
     */
    public FormulaCodec getFormulaContext() {
        return codec;
    }

    // ─── globals ───

    @Override
    public void setDateMode(boolean date1904) {
        book.setDate1904(date1904);
    }

    @Override
    public void setProtection(boolean structure, boolean windows, int passwordHash) {
        try {
            // Packs the two flags into one int: structure sets the top bit and windows sets
            // 0x40000000, so both true gives 0xC0000000 and both false gives 0. An XlsException is
            // wrapped in IllegalStateException, which ends the read.
            book.protectStructure(true, null, (structure ? Integer.MIN_VALUE : 0) | (windows ? 0x40000000 : 0));
        } catch (XlsException e) {
            throw new IllegalStateException(e);
        }
        // Only the low 16 bits of the hash are kept.
        book.passwordKey = (short) passwordHash;
    }

    @Override
    public void setPalette(int index, int rgb) {
        book.getPalette().setColor(index, rgb);
    }

    @Override
    public RgbColor getColor(int index) {
        // The index 0x7FFF is not looked up in the palette. Any other index gives the palette
        // colour together with that index.
        return index == 0x7FFF ? new RgbColor(true) : new RgbColor(book.getPalette().getColor(index), index);
    }

    @Override
    public FontFormat addFont(FontFormat font) {
        // The caller gets the book's copy of the font back.
        return book.copyFont(font);
    }

    @Override
    public void addFormat(int id, String code) {
        // The code is parsed as a number format with the book's context and configuration.
        NumberFormatCode format = new NumberFormatCode();
        TextBuffer text = new TextBuffer();
        text.assign(code);
        if (!format.parse(book.getContext(), text, null, book.getContext().getConfig())) {
            // When the code does not parse, the format keeps the code as literal text.
            format.literalText = new TextBuffer(code);
        }
        // The book's interned instance is stored under the id, and a repeated id replaces the
        // earlier entry.
        formats.put(Integer.valueOf(id), book.internFormat(format));
    }

    @Override
    public NumberFormatCode getFormat(int id) {
        // Looks in three places: the formats of this file by id, then the book's own format for
        // that id, then the book's format 0. So an id the file never defined still yields a
        // format.
        NumberFormatCode format = formats.get(Integer.valueOf(id));
        if (format == null) {
            format = book.getFormatFor(id);
        }
        return format != null ? format : book.getFormatFor(0);
    }

    /**
     * The format takes the link of the book's default format, as the formats that cells are given
     * do.
     */
    @Override
    public CellData addXf(CellData xf) {
        // Replaces the record's font reference with that of the book's default cell format before
        // the format is copied into the book.
        xf.setFontRef(book.getXf(CellArray.DEFAULT_INDEX).getFontRef());
        return book.copyStyle(xf);
    }

    @Override
    public void addExternBook(boolean addIn, String path, String[] sheets) {
        // With no path and no add-in flag, the entry stands for this book. It is registered as
        // internal under the book's name with the sheet names the book has at that moment.
        if (path == null && !addIn) {
            String[] names = new String[book.getSheetCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = book.getSheetAt(i).getName();
            }
            codec.addExternBook(true, false, book.getBookName(), names);
        } else {
            // Any other entry is registered as external, and a null path becomes the empty string.
            codec.addExternBook(false, addIn, path == null ? "" : path, sheets);
        }
    }

    @Override
    public void addExternName(String name) {
        // External names are registered as add-in functions, with -1 as the third argument.
        codec.addAddinFunction(name, false, -1);
    }

    @Override
    public void addExternSheet(int count, int index, int bookIndex, int firstSheet, int lastSheet) {
        // Forwards the external sheet reference to the codec unchanged.
        codec.addName(count, index, bookIndex, firstSheet, lastSheet);
    }

    @Override
    public void addName(String name, boolean builtIn, int sheet, boolean hidden, byte[] tokens, int offset, int size,
            int limit) {
        // Each NAME record takes the next index, so the book's names follow the file's order.
        DefinedName definedName = book.getOrCreateName(namesRead++);
        // A built-in name of one character is mapped through DefinedName.builtInName; a longer
        // built-in name is kept as written.
        definedName.setName(builtIn && name.length() == 1 ? DefinedName.builtInName(name.charAt(0)) : name);
        definedName.setBuiltin(builtIn);
        definedName.setHidden(hidden);
        // The sheet number is 1-based: 2 attaches the name to getSheetAt(1). Zero or a number
        // beyond the book's sheet count leaves the name book-wide.
        if (sheet > 0 && sheet <= book.getSheetCount()) {
            definedName.sheet = book.getSheetAt(sheet - 1);
        }
        // A name with no tokens gets no formula; any other name is parsed against the first sheet
        // at row 0, column 0.
        if (size > 0) {
            definedName.setFormula(codec.parseFormula(tokens, offset, size, limit, book.getSheetAt(0), 0, 0, 0));
        }
    }

    @Override
    public void addRecord(int type, byte[] data, int offset, int length) {
        // Global records not taken by the reader go to the pivot reader with no sheet.
        pivots.addRecord(null, type, data, offset, length);
    }

    // ─── sheets ───

    /**
     * The first sheet of the file takes the place of the sheet an empty book has; every other one
     * is added after it.
     */
    @Override
    public BiffReader.Cells addSheet(String name) throws IOException {
        try {
            // An empty book starts with one sheet, so the first call reuses index 0. For example,
            // with one sheet in the book the second call inserts a sheet at index 1, and each
            // later call appends another.
            if (sheetsRead >= book.getSheetCount()) {
                book.insertSheets(book.getSheetCount(), 1);
            }
            // Final so that the callback object below always writes to this sheet.
            final SheetImpl sheet = book.getSheetAt(sheetsRead++);
            sheet.setName(name);
            // Every record of this sheet that the reader passes on comes through the methods of
            // this object.
            return new BiffReader.StyledCells() {
                /** The ranges and the rules of the CONDFMT record read last, and how many rules are read. */
                private com.selnotia.spreadsheet.CellRange2[] ruleRanges;
                // Sized by the CONDFMT record; the CF records that follow fill it in order.
                private com.selnotia.spreadsheet.CellFormat[] rules;
                // How many CF records have been read for the current CONDFMT.
                private int rulesRead;

                @Override
                public void addRecord(int type, byte[] data, int offset, int length) {
                    // CONDFMT (0x01B0): the rule count is the first 16-bit field, the range count
                    // is at offset+12, and 8-byte range entries start at offset+14. The four
                    // fields of each entry are passed to the range in the order 0, 4, 2, 6; for
                    // example, entry 1 starts at offset+22.
                    if (type == 0x01B0) {
                        rules = new com.selnotia.spreadsheet.CellFormat[u16(data, offset)];
                        ruleRanges = new com.selnotia.spreadsheet.CellRange2[u16(data, offset + 12)];
                        for (int i = 0; i < ruleRanges.length; i++) {
                            int at = offset + 14 + 8 * i;
                            ruleRanges[i] = new com.selnotia.spreadsheet.CellRange2(u16(data, at), u16(data, at + 4),
                                    u16(data, at + 2), u16(data, at + 6));
                        }
                        // Restarts the count, so the CF records that follow fill the new list from
                        // its start.
                        rulesRead = 0;
                    } else if (type == 0x01B1 && rules != null && rulesRead < rules.length) {
                        readRule(data, offset, length);
                    } else if (type == 0x01BE) {
                        readValidation(data, offset, length);
                    } else if (type == 0x009D) {
                        // For 0x009D, if the sheet's filter already has a range, that range is set
                        // again and its rows are inserted through a new inserter; with no range
                        // nothing happens.
                        com.selnotia.ss.filter.RowGroup filter = sheet.getFormatInfo();
                        com.selnotia.spreadsheet.CellRange2 range = filter.getRange();
                        if (range != null) {
                            filter.setRange(range);
                            filter.newInserter().insertRows(range);
                        }
                    } else if (type == 0x005F) {
                        // A nonzero first field marks the book for recalculation; each such record
                        // overwrites the flag, so the last one read decides.
                        book.needsRecalc = u16(data, offset) != 0;
                    } else if (type == 0x0081) {
                        // Bit 0x40 clear puts summary rows before their detail, bit 0x80 clear
                        // does the same for columns, and bit 0x100 sets the print flag. For
                        // example, 0x01C0 puts both after their detail and sets the flag.
                        sheet.rowInfo.summaryBeforeDetail = (u16(data, offset) & 0x0040) == 0;
                        sheet.colInfo.summaryBeforeDetail = (u16(data, offset) & 0x0080) == 0;
                        sheet.getPrintInfo().setPrintFlag((u16(data, offset) & 0x0100) != 0);
                    } else if (type == 0x0014 || type == 0x0015 || type >= 0x0026 && type <= 0x002B
                            || type == 0x0083 || type == 0x0084 || type == 0x00A1 || type == 0x0862
                            || type == 0x001A || type == 0x001B) {
                        // Headers, footers, margins, print options, page setup, page breaks and
                        // SHEETEXT records share one static reader.
                        readPageSetup(sheet, type, data, offset, length);
                    } else {
                        // Any other record goes to the pivot reader together with its sheet.
                        pivots.addRecord(sheet, type, data, offset, length);
                    }
                }

                /**
                 * Reads a CF record into the next rule of the list: a cell value or formula rule
                 * with its operator, the font weight of its format and its formulas, which end the
                 * record and whose relative references are offsets from the first cell of the first
                 * range. The list goes to the sheet with its last rule.
                 */
                private void readRule(byte[] data, int offset, int length) {
                    com.selnotia.spreadsheet.CellFormat rule = new com.selnotia.spreadsheet.CellFormat(sheet);
                    // Byte 0 gives the rule type and byte 1 its operator.
                    rule.setRuleType((short) (data[offset] & 0xff));
                    rule.typeCode = (short) (data[offset + 1] & 0xff);
                    // Two 16-bit fields form one 32-bit flag word, the one at offset+6 being the
                    // low half.
                    int flags = u16(data, offset + 6) | u16(data, offset + 8) << 16;
                    // A format is attached only when bits 25 and 26 of the flags equal 0x04000000
                    // and the 16-bit field at offset+112 is zero. Bold, italic and shadow are then
                    // set, and outline is set when the field at offset+84 is not 400.
                    if ((flags & 0x06000000) == 0x04000000 && u16(data, offset + 12 + 100) == 0) {
                        com.selnotia.spreadsheet.FormatProperties format = new com.selnotia.spreadsheet.FormatProperties(sheet);
                        format.setFontBold(true);
                        format.setFontItalic(true);
                        format.setFontShadow(true);
                        format.setFontOutline(u16(data, offset + 12 + 72) != 400);
                        rule.setFormat(format);
                    }
                    com.selnotia.spreadsheet.CellRange2 first = ruleRanges[0];
                    // The formulas end the record, so they start the sum of both sizes before its
                    // end. For example, with length 50 and sizes 5 and 3, the first formula is at
                    // offset+42 and the second at offset+47.
                    int at = offset + length - u16(data, offset + 2) - u16(data, offset + 4);
                    for (int k = 0; k < 2; k++) {
                        // For k = 0 the size comes from offset+2, for k = 1 from offset+4.
                        int size = u16(data, offset + 2 + 2 * k);
                        if (size > 0) {
                            // The tokens are parsed relative to the first cell of the first range,
                            // and the calc engine turns them into formula text. A leading "=" is
                            // then dropped before the text is stored.
                            String text = book.calcEngine().evalFormula(codec.parseFormula(data, at, size, size, sheet,
                                    first.getFirstRow(), first.getFirstCol(), 0), book, sheet, first.getFirstRow(),
                                    first.getFirstCol(), book.getContext().configFor(1073741825)).toString();
                            text = text.startsWith("=") ? text.substring(1) : text;
                            try {
                                if (k == 0) {
                                    rule.setFormula1(text, first.getFirstRow(), first.getFirstCol());
                                } else {
                                    rule.setFormula2(text, first.getFirstRow(), first.getFirstCol());
                                }
                            } catch (XlsException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                        // Moves past the formula even when its size is 0, so the second one is
                        // found at the right place.
                        at += size;
                    }
                    rules[rulesRead++] = rule;
                    // The list goes to the sheet only when the declared number of rules has been
                    // read; if fewer CF records follow, it is never added.
                    if (rulesRead == rules.length) {
                        sheet.appendConditionalFormats(rules, ruleRanges, false);
                    }
                }

                /**
                 * Reads a DV record into a data validation of the sheet: its type, operator and
                 * flags, its prompt and error texts, its formulas, whose relative references are
                 * offsets from the first cell of its ranges, and its ranges.
                 */
                private void readValidation(byte[] data, int offset, int length) {
                    // The low 4 bits give the type, bits 4 to 6 the error style and bits 20 to 23
                    // the operator. For example, 0x001C0013 gives type 3, style 1, operator 1, and
                    // both message flags set.
                    int flags = u16(data, offset) | u16(data, offset + 2) << 16;
                    com.selnotia.spreadsheet.ConditionalFormat validation = new com.selnotia.spreadsheet.ConditionalFormat(sheet);
                    validation.setType(flags & 0x0F);
                    validation.setErrorStyle(flags >> 4 & 0x07);
                    validation.setOperator(flags >> 20 & 0x0F);
                    validation.isExtended = true;
                    validation.allowBlank = (flags & 0x0100) != 0;
                    validation.showDropDown = (flags & 0x0200) != 0;
                    validation.showInputMessage = (flags & 0x00040000) != 0;
                    validation.showErrorMessage = (flags & 0x00080000) != 0;
                    String[] texts = new String[4];
                    // Four strings follow the flags: the prompt title, the error title, the prompt
                    // text and the error text.
                    int at = offset + 4;
                    for (int k = 0; k < 4; k++) {
                        // Each string has a 16-bit count and a flag byte; bit 0 of that byte
                        // selects 2-byte characters.
                        int count = u16(data, at);
                        boolean wide = (data[at + 2] & 0x01) != 0;
                        StringBuilder text = new StringBuilder();
                        for (int c = 0; c < count; c++) {
                            text.append((char) (wide ? u16(data, at + 3 + 2 * c) : data[at + 3 + c] & 0xff));
                        }
                        // an empty text is a single null character
                        texts[k] = text.toString().equals("\0") ? null : text.toString();
                        // A narrow string of 3 characters advances 6 bytes, and a wide one
                        // advances 9.
                        at += 3 + count * (wide ? 2 : 1);
                    }
                    validation.setInputTitle(texts[0]);
                    validation.setErrorTitle(texts[1]);
                    validation.setInputMessage(texts[2]);
                    validation.setErrorMessage(texts[3]);
                    int[] sizes = new int[2];
                    int[] starts = new int[2];
                    // Each formula has a 16-bit size, 2 bytes that are passed over, and then its
                    // tokens, so the tokens start 4 bytes in.
                    for (int k = 0; k < 2; k++) {
                        sizes[k] = u16(data, at);
                        starts[k] = at + 4;
                        at += 4 + sizes[k];
                    }
                    com.selnotia.spreadsheet.RangeSet ranges = new com.selnotia.spreadsheet.RangeSet();
                    // A 16-bit range count follows the formulas, then 8-byte entries read in the
                    // same field order as CONDFMT ranges.
                    for (int i = 0; i < u16(data, at); i++) {
                        int range = at + 2 + 8 * i;
                        ranges.add(new com.selnotia.spreadsheet.CellRange2(u16(data, range), u16(data, range + 4),
                                u16(data, range + 2), u16(data, range + 6)));
                    }
                    // A validation with no ranges is dropped and nothing is added to the sheet.
                    if (ranges.size() == 0) {
                        return;
                    }
                    validation.setRanges(ranges);
                    // The first cell of the first range anchors the relative references of both
                    // formulas.
                    com.selnotia.spreadsheet.CellRange2 first = validation.getRangeAt(0);
                    for (int k = 0; k < 2; k++) {
                        if (sizes[k] > 0) {
                            String text = book.calcEngine().evalFormula(codec.parseFormula(data, starts[k], sizes[k],
                                    sizes[k], sheet, first.getFirstRow(), first.getFirstCol(), 0), book, sheet,
                                    first.getFirstRow(), first.getFirstCol(), book.getContext().configFor(1073741825))
                                    .toString();
                            text = text.startsWith("=") ? text.substring(1) : text;
                            // a list of values separates them by null characters in the file
                            text = (flags & 0x0080) != 0 ? text.replace('\0', ',') : text;
                            try {
                                if (k == 0) {
                                    // Unlike the conditional rules, the formula text is set with a
                                    // 0, 0 anchor.
                                    validation.setFormula1(text, 0, 0);
                                } else {
                                    validation.setFormula2(text, 0, 0);
                                }
                            } catch (XlsException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                    // The finished validation is attached to the sheet through addMerge.
                    sheet.addMerge(validation);
                }

                // Parses the cell's formula with flag 8192 and sets it on the cell, created if
                // needed. A value that follows for the same cell keeps the formula; see cell().
                @Override
                public void setFormula(int row, int col, byte[] tokens, int offset, int size, int limit) {
                    ArrayFormula formula = (ArrayFormula) codec.parseFormula(tokens, offset, size, limit, sheet, row,
                            col, 8192);
                    sheet.getCellUsingFactory(row, col, false, true, false).setArrayFormula(formula);
                }

                // Parses once with flag 24576, draws the result over the range, and sets the same
                // formula object on each cell; for example, a 2 by 3 range gives 6 cells that
                // share one instance.
                @Override
                public void setArrayFormula(int firstRow, int firstCol, int lastRow, int lastCol, byte[] tokens,
                        int offset, int size, int limit) {
                    ArrayFormula formula = (ArrayFormula) codec.parseFormula(tokens, offset, size, limit, sheet,
                            firstRow, firstCol, 24576);
                    formula.draw(book.calcEngine(), firstRow, firstCol, lastRow, lastCol);
                    for (int row = firstRow; row <= lastRow; row++) {
                        for (int col = firstCol; col <= lastCol; col++) {
                            sheet.getCellUsingFactory(row, col, false, true, false).setArrayFormula(formula);
                        }
                    }
                }

                // Like the other value setters, this goes through cell(), so a formula cell keeps
                // its formula.
                @Override
                public void setNumber(int row, int col, double value) {
                    cell(row, col).setNumber(value);
                }

                @Override
                public void setText(int row, int col, String value) {
                    cell(row, col).setString(value);
                }

                @Override
                public void setBoolean(int row, int col, boolean value) {
                    cell(row, col).setBoolean(value);
                }

                @Override
                public void setError(int row, int col, int code) {
                    cell(row, col).setByteValue((byte) code);
                }

                @Override
                public void setFormat(int row, int col, CellData xf) {
                    cell(row, col).setStyle(xf);
                }

                // Protects the sheet with the allowed-action bits, then sets the protected flag
                // and the low 16 bits of the hash through the sheet's formatter.
                @Override
                public void setProtection(int passwordHash, int allowed) {
                    try {
                        sheet.setProtection(true, null, allowed);
                    } catch (XlsException e) {
                        throw new IllegalStateException(e);
                    }
                    SheetImpl.SheetFlags flags = sheet.createFormatter();
                    flags.setProtectedFlag(true);
                    flags.setPasswordHash((short) passwordHash);
                }

                @Override
                public void setDefaultSizes(int colWidth, int rowHeight) {
                    SheetImpl.SheetFlags flags = sheet.createFormatter();
                    // Negative values leave the defaults alone. A value is stored only when it
                    // differs from the sheet's current default.
                    if (colWidth >= 0 && colWidth != sheet.colInfo.getDefaultSize()) {
                        flags.setDefaultColWidth(colWidth);
                    }
                    if (rowHeight >= 0 && rowHeight != sheet.rowInfo.getDefaultSize()) {
                        flags.setDefaultRowHeight(rowHeight);
                    }
                }

                @Override
                public void setColumns(int first, int last, int width, CellData xf, boolean hidden, int level,
                        boolean collapsed) {
                    // Columns with no format take the book's default style; the width is passed as
                    // read.
                    sheet.createFormatter().setColInfo(first, last, hidden, collapsed, level,
                            xf != null ? xf : book.getDefaultStyle(), width, true, false);
                }

                @Override
                public void setRow(int row, int height, boolean custom, CellData xf, boolean hidden, int level,
                        boolean collapsed) {
                    // Each ROW record covers only its own row, and a row with no format takes the
                    // book's default style.
                    sheet.createFormatter().setRowInfo(row, row, hidden, collapsed, level,
                            xf != null ? xf : book.getDefaultStyle(), height, custom, false, 0.0);
                }

                @Override
                public void merge(int firstRow, int firstCol, int lastRow, int lastCol) {
                    sheet.mergeCells(firstRow, firstCol, lastRow, lastCol, false);
                }

                @Override
                public void setHiddenState(int state) {
                    try {
                        // The state is narrowed to a short. An XlsException is wrapped in
                        // IllegalStateException, which ends the read.
                        sheet.setHiddenState((short) state);
                    } catch (XlsException e) {
                        throw new IllegalStateException(e);
                    }
                }

                /**
                 * Sets the view of the sheet in the book's default view and in each window, as the
                 * XLSX reader does.
                 */
                @Override
                public void setView(int flags, int topRow, int leftCol, int zoom, int previewZoom, int x, int y,
                        int paneTopRow, int paneLeftCol, int activePane) {
                    // Both the row and the column headers follow the single bit 0x0004.
                    sheet.setRowHeaderVisible((flags & 0x0004) != 0);
                    sheet.setColHeaderVisible((flags & 0x0004) != 0);
                    // Index -1 selects the sheet's default view and 0 to count-1 the view of each
                    // window; a window without a view of this sheet is skipped.
                    for (int i = -1; i < book.getViewCount(); i++) {
                        SheetViewInfo view = i < 0 ? sheet.getDefaultView()
                                : sheet.getCellEntry(book.getWindow(i).getViewInfo());
                        if (view == null) {
                            continue;
                        }
                        view.setShowFormulas((flags & 0x0001) != 0);
                        view.setGridlinesShown((flags & 0x0002) != 0);
                        view.setHeadingsShown((flags & 0x0004) != 0);
                        view.setShowZeros((flags & 0x0010) != 0);
                        view.setRightToLeft((flags & 0x0040) != 0);
                        // With bit 0x0080 clear, a new outline bar replaces any existing one, with
                        // its outline hidden.
                        if ((flags & 0x0080) == 0) {
                            view.outlineBar = new SheetView.OutlineBar();
                            view.outlineBar.getOptions().setOutlineVisible(false);
                        }
                        // Bit 0x0800 selects view type 1, otherwise 0.
                        view.setViewType((flags & 0x0800) != 0 ? 1 : 0);
                        view.setZoom(zoom);
                        view.setNormalZoom((short) previewZoom, false);
                        view.setTopRow(3, topRow);
                        view.setLeftColumn(3, leftCol);
                        // A negative active pane means no pane was read, so no split is applied.
                        if (activePane >= 0) {
                            view.applyPaneSplit((flags & 0x0008) != 0, (flags & 0x0100) != 0, x, y, paneTopRow,
                                    paneLeftCol, activePane);
                        }
                    }
                }

                /**
                 * The cell for a value; a formula cell set just before keeps its formula and takes
                 * the value it holds.
                 */
                private CellRecord cell(int row, int col) {
                    CellRecord cell = sheet.getCell(row, col);
                    if (cell != null && cell.hasFormula()) {
                        return cell;
                    }
                    // An existing cell without a formula is reused; a missing cell is created with
                    // defaults.
                    return cell != null ? cell : sheet.getCellWithDefaults(row, col, false, true, false);
                }
            };
        } catch (XlsException e) {
            // XlsException from inserting or naming a sheet is rethrown as IOException with the
            // same message.
            throw new IOException(e.getMessage(), e);
        }
    }

    // ─── document properties ───

    /**
     * Reads the built-in document properties of the SummaryInformation and
     * DocumentSummaryInformation streams, and the custom ones of the latter.
     */
    private void readProperties() throws IOException {
        // Both stream names begin with the character 5, as the compound file stores them; a
        // missing stream yields null.
        byte[] summary = readStream("\005SummaryInformation");
        byte[] documentSummary = readStream("\005DocumentSummaryInformation");
        if (summary != null) {
            // The sections are handed to readSections of book.getEncryptionInfo().
            book.getEncryptionInfo().readSections(sections(summary));
        }
        if (documentSummary != null) {
            book.getEncryptionInfo().readSections(sections(documentSummary));
            // The custom properties come from the same bytes, opened as a CompoundFile for the
            // book's extra info.
            book.getExtraInfo().loadProperties(new CompoundFile(new RandomAccessReader(documentSummary)));
        }
    }

    private byte[] readStream(String name) throws IOException {
        // A missing stream returns null and the caller skips it.
        if (!storage.isStream(name)) {
            return null;
        }
        StorageInputStream in = storage.openStream(name, Storage.READ);
        // The stream is closed even when reading it throws.
        try {
            return in.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The sections of a property set stream, by the id and offset that its header gives each.
     */
    private static PropertySet sections(byte[] data) throws IOException {
        PropertySet set = new PropertySet();
        // The section count is the little-endian 16-bit field at bytes 24 and 25. Data shorter
        // than 28 bytes has no sections.
        int count = data.length < 28 ? 0 : (data[24] & 0xff) | (data[25] & 0xff) << 8;
        // Each header entry is 20 bytes from byte 28: a 16-byte id, then a 4-byte offset. The loop
        // stops at the first entry whose end, 48 + 20 × i, lies past the data.
        for (int i = 0; i < count && 48 + 20 * i <= data.length; i++) {
            int offset = 0;
            // Builds the offset little-endian from byte 44 + 20 × i; for entry 1, from bytes 64 to
            // 67.
            for (int k = 3; k >= 0; k--) {
                offset = offset << 8 | (data[44 + 20 * i + k] & 0xff);
            }
            PropertySection section = new PropertySection(new Uuid(data, 28 + 20 * i), offset);
            // Each section reads from the whole buffer, starting at its own offset.
            section.read(new BufferSource(data));
            set.getSections().add(section);
        }
        return set;
    }

    /**
     * Closes the reader, then the stream, then the storage, skipping any that is null, so calling
     * it before read closes nothing.
     */
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
        if (stream != null) {
            stream.close();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /**
     * Reads a record of the page setup of a sheet, its manual page breaks (the first row or column
     * of each page), or its SHEETEXT record, which gives the colour of its tab.
     */
    private static void readPageSetup(SheetImpl sheet, int type, byte[] data, int offset, int length) {
        PrintInfo print = sheet.getPrintInfo();
        switch (type) {
        case 0x0014:
            // A record with no data gives an empty header; otherwise it holds one string.
            print.setHeaderText(length == 0 ? "" : text(data, offset));
            break;
        case 0x0015:
            print.setFooterText(length == 0 ? "" : text(data, offset));
            break;
        case 0x0026:
            // Margins are 8-byte little-endian doubles at the start of the record.
            print.setLeftMargin(f64(data, offset));
            break;
        case 0x0027:
            print.setRightMargin(f64(data, offset));
            break;
        case 0x0028:
            print.setTopMargin(f64(data, offset));
            break;
        case 0x0029:
            print.setBottomMargin(f64(data, offset));
            break;
        case 0x002A:
            print.setPrintRowColHeaders(u16(data, offset) != 0);
            break;
        case 0x002B:
            print.setGridlines(u16(data, offset) != 0);
            break;
        case 0x0083:
            print.setCenteredHorizontally(u16(data, offset) != 0);
            break;
        case 0x0084:
            print.setCenteredVertically(u16(data, offset) != 0);
            break;
        case 0x00A1: {
            // The option flags of the page setup record are at offset+10.
            int flags = u16(data, offset + 10);
            // 0x04: the paper size, scale, orientation, resolution and copies are not given
            if ((flags & 0x0004) == 0) {
                print.setPaperSize((short) u16(data, offset));
                print.setScale(u16(data, offset + 2));
                // Landscape is set only when both bits 0x02 and 0x40 are clear.
                print.setLandscape((flags & 0x0042) == 0);
                print.horizontalDpi = (short) u16(data, offset + 12);
                print.verticalDpi = (short) u16(data, offset + 14);
                print.setCopies(u16(data, offset + 32));
            }
            // The fit-to-page counts are read whether or not bit 0x04 is set.
            print.setFitToWidth(u16(data, offset + 6));
            print.setFitHeight(u16(data, offset + 8));
            // The first page number is used only when bit 0x0080 is set.
            if ((flags & 0x0080) != 0) {
                print.setFirstPage((short) u16(data, offset + 4));
            }
            print.overThenDown = (flags & 0x0001) != 0;
            print.setBlackAndWhite((flags & 0x0008) != 0);
            print.setDraft((flags & 0x0010) != 0);
            print.setComments((flags & 0x0020) != 0);
            // The header and footer margins are doubles at offset+16 and offset+24.
            print.setHeaderMargin(f64(data, offset + 16));
            print.setFooterMargin(f64(data, offset + 24));
            break;
        }
        case 0x001A:
        case 0x001B: {
            // A 16-bit count, then 6-byte entries whose first field is kept: a count of 2 reads
            // offset+2 and offset+8. 0x001B gives row breaks and 0x001A column breaks.
            int[] breaks = new int[u16(data, offset)];
            for (int i = 0; i < breaks.length; i++) {
                breaks[i] = u16(data, offset + 2 + 6 * i);
            }
            (type == 0x001B ? print.getRowBreaks() : print.getColBreaks()).setValues(breaks);
            break;
        }
        case 0x0862: {
            // the palette index of the tab colour, then, in the longer record, the colour as RGB
            int index = data[offset + 16] & 0x7F;
            // A record of at least 40 bytes with 2 at offset+24 gives an RGB colour from bytes 28
            // to 30; for example, 0x12, 0x34, 0x56 give 0x123456.
            if (length >= 40 && u16(data, offset + 24) == 2) {
                sheet.setPrintSettings(new RgbColor((data[offset + 28] & 0xff) << 16 | (data[offset + 29] & 0xff) << 8
                        | data[offset + 30] & 0xff, index));
            } else if (index != 0x7F) {
                // Otherwise a colour is set only from a real palette index; with 0x7F the tab
                // colour is left as it was.
                sheet.setPrintSettings(new RgbColor(index));
            }
            break;
        }
        }
    }

    /**
     * Unsigned little-endian 16-bit value in the range 0 to 65535.
     */
    private static int u16(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }

    private static double f64(byte[] data, int at) {
        // Four 16-bit parts build the 64-bit pattern little-endian, which is read as an IEEE
        // double.
        return Double.longBitsToDouble((u16(data, at) | (long) u16(data, at + 2) << 16 | (long) u16(data, at + 4) << 32
                | (long) u16(data, at + 6) << 48));
    }

    /**
     * A string with a 16-bit character count and the flag of its character width.
     */
    private static String text(byte[] data, int at) {
        // Bit 0 of the third byte selects 2-byte characters, which start after a 3-byte header;
        // 1-byte characters map to code points 0 to 255.
        boolean wide = (data[at + 2] & 1) != 0;
        char[] chars = new char[u16(data, at)];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (wide ? u16(data, at + 3 + 2 * i) : data[at + 3 + i] & 0xff);
        }
        return new String(chars);
    }
}
