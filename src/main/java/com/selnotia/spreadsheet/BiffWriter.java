package com.selnotia.spreadsheet;

import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageOutputStream;
import com.selnotia.style.BorderSpec;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.RgbColor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Writes a workbook as the Workbook stream of an .xls file (BIFF8): the globals (fonts, number
 * formats, cell formats, the shared strings and a BOUNDSHEET for each sheet) and then each sheet
 * with its cell values: numbers, texts, booleans and errors, each with its cell format. A formula
 * cell is written as a FORMULA record with its parsed expression and the value it holds. Cells
 * beyond row 65535 or column 255, which BIFF8 cannot hold, are left out and counted in
 * getSkippedCells. The sheets and values come from a {@link Source}: a Sheet2 workbook, or any
 * other workbook model that hands them over. A {@link StyledSource} also hands over its fonts,
 * formats, names, settings and the layout of its sheets; without one the default fonts and cell
 * formats are written. With a password the stream is encrypted (RC4, CryptoAPI).
 */
public class BiffWriter
{
    static final int BOF = 0x0809;
    static final int EOF = 0x000A;
    static final int CONTINUE = 0x003C;
    static final int CODEPAGE = 0x0042;
    static final int WINDOW1 = 0x003D;
    static final int FONT = 0x0031;
    static final int XF = 0x00E0;
    static final int STYLE = 0x0293;
    static final int BOUNDSHEET = 0x0085;
    static final int SST = 0x00FC;
    static final int OBJPROJ = 0x00D3;
    static final int DIMENSIONS = 0x0200;
    static final int WINDOW2 = 0x023E;
    static final int SCL = 0x00A0;
    static final int PANE = 0x0041;
    static final int NUMBER = 0x0203;
    static final int LABELSST = 0x00FD;
    static final int BOOLERR = 0x0205;
    static final int BLANK = 0x0201;
    static final int FORMULA = 0x0006;
    static final int STRING = 0x0207;
    static final int ARRAY = 0x0221;
    static final int FILEPASS = 0x002F;
    static final int DATEMODE = 0x0022;
    static final int WINDOWPROTECT = 0x0019;
    static final int PROTECT = 0x0012;
    static final int PASSWORD = 0x0013;
    static final int FORMAT = 0x041E;
    static final int PALETTE = 0x0092;
    static final int NAME = 0x0018;
    static final int DEFAULTROWHEIGHT = 0x0225;
    static final int STANDARDWIDTH = 0x0099;
    static final int COLINFO = 0x007D;
    static final int ROW = 0x0208;
    static final int MERGEDCELLS = 0x00E5;
    static final int SHEETPROTECTION = 0x0867;
    static final int SAVERECALC = 0x005F;
    static final int WSBOOL = 0x0081;
    static final int PRINTHEADERS = 0x002A;
    static final int PRINTGRIDLINES = 0x002B;
    static final int HORIZONTALPAGEBREAKS = 0x001B;
    static final int VERTICALPAGEBREAKS = 0x001A;
    static final int HEADER = 0x0014;
    static final int FOOTER = 0x0015;
    static final int HCENTER = 0x0083;
    static final int VCENTER = 0x0084;
    static final int LEFTMARGIN = 0x0026;
    static final int SETUP = 0x00A1;
    static final int SHEETEXT = 0x0862;

    static final int MAX_DATA = 8224;
    static final int DEFAULT_XF = 15;

    /**
     * The workbook that the writer writes: its sheets, in order, and the cells of each.
     */
    public interface Source
    {
        int getSheetCount();

        String getSheetName(int index);

        /**
         * Hands each cell of the sheet to the visitor, row by row and each row from left to right.
         */
        void visitCells(int index, CellVisitor visitor);
    }

    /**
     * A workbook that also hands over its formats, names and settings, and the layout of its
     * sheets.
     */
    public interface StyledSource extends Source
    {
        /**
         * Hands the globals to the visitor: the palette first, then the fonts, number formats and
         * cell formats, then the external references and names.
         */
        void visitBook(BookVisitor visitor);

        /**
         * Hands the protection, the default sizes, the columns, rows and merged areas and the view
         * of the sheet to the visitor.
         */
        void visitSheet(int index, SheetVisitor visitor);

        /**
         * Whether the sheet is visible (0), hidden (1) or very hidden (2).
         */
        int getHiddenState(int index);
    }

    /**
     * Takes the globals of a workbook besides its sheets and strings.
     */
    public interface BookVisitor
    {
        void dateMode(boolean date1904);

        /**
         * The protection of the book's structure and windows, with the hash of its password (0
         * for none).
         */
        void protection(boolean structure, boolean windows, int passwordHash);

        /**
         * The palette that the colours of fonts and cell formats are taken from.
         */
        void palette(IndexedPalette palette);

        /**
         * A font, in the order of the font indexes; index 4, which BIFF8 leaves out, is skipped.
         */
        void font(FontFormat font);

        /**
         * A number format and the id that cell formats name it by.
         */
        void format(int id, String code);

        /**
         * A cell format, in the order of the format indexes, with the indexes of its font, its
         * number format and its parent style (any value for a style).
         */
        void xf(CellData xf, int font, int format, int parent);

        /**
         * The records of the external books and sheet references that formulas point to.
         */
        void externs(byte[] records);

        /**
         * A defined name: its text, or the id of a built-in name (-1 for none); the 1-based index
         * of its sheet (0 for a book name); and its formula, size bytes of tokens then the extra
         * data up to length.
         */
        void name(String name, int builtIn, int sheet, boolean hidden, byte[] tokens, int size, int length);
    }

    /**
     * Takes the settings and layout of a sheet.
     */
    public interface SheetVisitor
    {
        /**
         * The protection of a protected sheet: its password hash (0 for none) and what it allows,
         * as the WorkBook.sheetProtectionAllow flags.
         */
        void protection(int passwordHash, int allowed);

        /**
         * Whether the book is recalculated before it is saved.
         */
        void saveRecalc(boolean recalc);

        /**
         * Whether the summary rows and columns of outlines come before their details, and whether
         * the sheet is fitted to its pages when printed.
         */
        void summaries(boolean rowsBefore, boolean colsBefore, boolean fitToPage);

        /**
         * The page setup of the sheet: print options, header and footer, margins, paper and
         * scaling.
         */
        void pageSetup(PrintInfo print);

        /**
         * The colour of the sheet's tab, where it has one.
         */
        void tabColor(RgbColor color);

        /**
         * The default column width, in 1/256 of a character, and row height, in twips.
         */
        void defaultSizes(int colWidth, int rowHeight);

        /**
         * Columns first to last that differ from the default: width in 1/256 of a character and
         * cell format index.
         */
        void columns(int first, int last, int width, int xf, boolean hidden, int level, boolean collapsed);

        /**
         * A row that differs from the default: height in twips (custom when it was set), cell
         * format index (-1 for none).
         */
        void row(int row, int height, boolean custom, int xf, boolean hidden, int level, boolean collapsed);

        void merge(int firstRow, int firstCol, int lastRow, int lastCol);

        /**
         * The view of the sheet: its WINDOW2 option flags (the selection bits aside), the first
         * row and column shown, the zoom in percent and that of the page break preview (0 for the
         * default); then its panes: the frozen columns and rows, or the split position in twips,
         * the first row and column of the bottom-right pane, and the active pane (-1 for none).
         */
        void view(int flags, int topRow, int leftCol, int zoom, int previewZoom, int x, int y, int paneTopRow,
                int paneLeftCol, int activePane);

        /**
         * Records already laid out that follow the cells, such as those of a pivot table.
         */
        void records(byte[] records);
    }

    /**
     * Takes the cells of a sheet with their values and the indexes of their cell formats.
     */
    public interface CellVisitor
    {
        void number(int row, int col, int xf, double value);

        void text(int row, int col, int xf, String value);

        void bool(int row, int col, int xf, boolean value);

        /**
         * An error value by its code in the file: 0x00 #NULL!, 0x07 #DIV/0!, 0x0F #VALUE!,
         * 0x17 #REF!, 0x1D #NAME?, 0x24 #NUM!, 0x2A #N/A.
         */
        void error(int row, int col, int xf, int code);

        /**
         * A cell without a value.
         */
        void blank(int row, int col, int xf);

        /**
         * A formula cell: its parsed expression, size bytes of tokens and then the extra data
         * (array values) up to length, and the value last calculated: a Double, a String, a
         * Boolean, an Integer error code as for error, or null for none.
         */
        void formula(int row, int col, int xf, Object value, byte[] tokens, int size, int length);

        /**
         * The array formula whose first cell the next formula cell is, over its range: its parsed
         * expression as for formula. That cell's record is followed by the array's.
         */
        void array(int firstRow, int firstCol, int lastRow, int lastCol, byte[] tokens, int size, int length);
    }

    private final Source book;
    private final Storage storage;
    private final StorageOutputStream out;
    private final boolean encrypted;
    private final boolean globalsOnly;
    private final boolean hasVbaProject;
    private final String fileName;
    private final short codePage;
    private String password;
    private boolean failed;
    private int skippedCells;

    private final ArrayList<String> strings = new ArrayList<String>();
    private final Map<String, Integer> stringIndex = new HashMap<String, Integer>();
    private int stringRefs;

    /**
     * @param storage       the compound file the stream belongs to
     * @param out           the Workbook stream
     * @param encrypted     whether the file is to be encrypted with the password given by
     *                      setPassword; without one the write fails
     * @param globalsOnly   whether the sheets are written without their cells
     * @param hasVbaProject whether the file holds a _VBA_PROJECT_CUR storage, announced by an
     *                      OBJPROJ record
     * @param fileName      the name of the file written, for messages
     * @param codePage      the code page of the book's single-byte texts; BIFF8 writes Unicode
     */
    public BiffWriter(Sheet2 book, Storage storage, StorageOutputStream out, boolean encrypted,
            boolean globalsOnly, boolean hasVbaProject, String fileName, short codePage)
    {
        this(new BookSource(book), storage, out, encrypted, globalsOnly, hasVbaProject, fileName, codePage);
    }

    public BiffWriter(Source book, Storage storage, StorageOutputStream out, boolean encrypted,
            boolean globalsOnly, boolean hasVbaProject, String fileName, short codePage)
    {
        this.book = book;
        this.storage = storage;
        this.out = out;
        this.encrypted = encrypted;
        this.globalsOnly = globalsOnly;
        this.hasVbaProject = hasVbaProject;
        this.fileName = fileName;
        this.codePage = codePage;
    }

    /**
     * The password the stream is encrypted with, where the writer was made to encrypt.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    public boolean hasFailed()
    {
        return failed;
    }

    public int getSkippedCells()
    {
        return skippedCells;
    }

    /**
     * Writes the whole stream; a failure is kept for hasFailed and also thrown.
     */
    public void write() throws IOException
    {
        if (encrypted && password == null) {
            failed = true;
            throw new IOException("writing an encrypted .xls file needs a password: " + fileName);
        }
        try {
            int count = book.getSheetCount();
            Globals styled = new Globals();
            if (book instanceof StyledSource)
                ((StyledSource) book).visitBook(styled);
            byte[][] sheets = new byte[count][];
            for (int i = 0; i < count; i++)
                sheets[i] = sheetStream(i, i == 0);

            Records globals = new Records();
            int[] boundSheetAt = new int[count];
            globals.add(BOF, bof(0x0005));
            Excel97Encryption cipher = null;
            if (encrypted) {
                cipher = new Excel97Encryption(password, globals.size() + 4);
                byte[] payload = new byte[cipher.payload.length];
                cipher.writeTo(payload, 0);
                globals.add(FILEPASS, payload);
            }
            globals.add(CODEPAGE, le16(1200));
            if (styled.structure || styled.windows) {
                globals.add(WINDOWPROTECT, le16(styled.windows ? 1 : 0));
                globals.add(PROTECT, le16(styled.structure ? 1 : 0));
                globals.add(PASSWORD, le16(styled.passwordHash));
            }
            globals.add(WINDOW1, window1());
            globals.add(DATEMODE, le16(styled.date1904 ? 1 : 0));
            if (styled.fonts == 0)
                for (int i = 0; i < 4; i++)
                    globals.add(FONT, font());
            globals.addAll(styled.styles);
            if (styled.xfs == 0)
                for (int i = 0; i <= DEFAULT_XF; i++)
                    globals.add(XF, xf(i));
            globals.addAll(styled.xfRecords);
            globals.add(STYLE, new byte[] { 0, (byte) 0x80, 0, (byte) 0xFF });
            if (styled.palette != null)
                globals.add(PALETTE, palette(styled.palette));
            if (hasVbaProject)
                globals.add(OBJPROJ, new byte[0]);
            for (int i = 0; i < count; i++) {
                boundSheetAt[i] = globals.size() + 4;
                globals.add(BOUNDSHEET, boundSheet(book.getSheetName(i),
                        book instanceof StyledSource ? ((StyledSource) book).getHiddenState(i) : 0));
            }
            globals.addAll(styled.names);
            writeSst(globals);
            globals.add(EOF, new byte[0]);

            byte[] head = globals.toByteArray();
            int position = head.length;
            for (int i = 0; i < count; i++) {
                putLe32(head, boundSheetAt[i], position);
                position += sheets[i].length;
            }
            byte[] stream = new byte[position];
            System.arraycopy(head, 0, stream, 0, head.length);
            position = head.length;
            for (int i = 0; i < count; i++) {
                System.arraycopy(sheets[i], 0, stream, position, sheets[i].length);
                position += sheets[i].length;
            }
            if (cipher != null)
                cipher.cryptRecords(stream, 24 + cipher.payload.length, true);
            out.write(stream, 0, stream.length);
            out.flush();
        } catch (IOException e) {
            failed = true;
            throw e;
        } catch (RuntimeException e) {
            failed = true;
            throw e;
        }
    }

    public void close() throws IOException
    {
        strings.clear();
        stringIndex.clear();
    }

    // ─── sheets ───

    private byte[] sheetStream(int index, boolean first)
    {
        Records r = new Records();
        r.add(BOF, bof(0x0010));
        Layout layout = new Layout();
        if (book instanceof StyledSource)
            ((StyledSource) book).visitSheet(index, layout);
        CellRecords cells = new CellRecords();
        if (!globalsOnly)
            book.visitCells(index, cells);
        byte[] dim = new byte[14];
        if (cells.lastRow >= 0) {
            putLe32(dim, 0, cells.firstRow);
            putLe32(dim, 4, cells.lastRow + 1);
            putLe16(dim, 8, cells.firstCol);
            putLe16(dim, 10, cells.lastCol + 1);
        }
        r.addAll(layout.head);
        r.add(DIMENSIONS, dim);
        r.addAll(layout.rows);
        r.addAll(cells.records);
        r.addAll(layout.pivots);
        r.add(WINDOW2, window2(first, layout));
        r.addAll(layout.window);
        for (int i = 0; i < layout.merges.size(); i += 1026) {
            int n = Math.min(1026, layout.merges.size() - i);
            byte[] d = new byte[2 + 8 * n];
            putLe16(d, 0, n);
            for (int k = 0; k < n; k++) {
                int[] m = layout.merges.get(i + k);
                for (int j = 0; j < 4; j++)
                    putLe16(d, 2 + 8 * k + 2 * j, m[j]);
            }
            r.add(MERGEDCELLS, d);
        }
        r.addAll(layout.tail);
        r.add(EOF, new byte[0]);
        return r.toByteArray();
    }

    /**
     * The globals records that a styled source hands over.
     */
    private final class Globals implements BookVisitor
    {
        boolean date1904;
        boolean structure;
        boolean windows;
        int passwordHash;
        IndexedPalette palette;
        /** The FONT and FORMAT records, and their counts. */
        final Records styles = new Records();
        final Records xfRecords = new Records();
        final Records names = new Records();
        int fonts;
        int xfs;

        @Override
        public void dateMode(boolean date1904)
        {
            this.date1904 = date1904;
        }

        @Override
        public void protection(boolean structure, boolean windows, int passwordHash)
        {
            this.structure = structure;
            this.windows = windows;
            this.passwordHash = passwordHash;
        }

        @Override
        public void palette(IndexedPalette palette)
        {
            this.palette = palette;
        }

        @Override
        public void font(FontFormat font)
        {
            if (fonts++ != 4)
                styles.add(FONT, fontRecord(font, palette));
        }

        @Override
        public void format(int id, String code)
        {
            byte[] text = longString(code);
            byte[] d = new byte[2 + text.length];
            putLe16(d, 0, id);
            System.arraycopy(text, 0, d, 2, text.length);
            styles.add(FORMAT, d);
        }

        @Override
        public void xf(CellData xf, int font, int format, int parent)
        {
            xfs++;
            xfRecords.add(XF, xfRecord(xf, font, format, parent, palette));
        }

        @Override
        public void externs(byte[] records)
        {
            names.addRaw(records);
        }

        @Override
        public void name(String name, int builtIn, int sheet, boolean hidden, byte[] tokens, int size, int length)
        {
            if (builtIn >= 0)
                name = String.valueOf((char) builtIn);
            boolean wide = needsWide(name);
            int head = 15 + name.length() * (wide ? 2 : 1);
            byte[] d = new byte[head + length];
            putLe16(d, 0, (hidden ? 0x0001 : 0) | (builtIn >= 0 ? 0x0020 : 0));
            d[3] = (byte) name.length();
            putLe16(d, 4, size);
            putLe16(d, 8, sheet);
            putChars(d, 14, name, wide);
            System.arraycopy(tokens, 0, d, head, length);
            names.add(NAME, d);
        }
    }

    /**
     * The records of a sheet's settings and layout that a styled source hands over: those before
     * the DIMENSIONS record, the ROW records and those at the end of the sheet.
     */
    private static final class Layout implements SheetVisitor
    {
        final Records head = new Records();
        final Records rows = new Records();
        final Records tail = new Records();
        final ArrayList<int[]> merges = new ArrayList<int[]>();
        private final Records columns = new Records();
        /** The SCL and PANE records that follow WINDOW2, and the WINDOW2 values. */
        final Records window = new Records();
        /** The records that follow the cells. */
        final Records pivots = new Records();
        int windowFlags = 0x00B6, topRow, leftCol, zoom, previewZoom;

        @Override
        public void protection(int passwordHash, int allowed)
        {
            head.add(PROTECT, le16(1));
            head.add(PASSWORD, le16(passwordHash));
            byte[] d = new byte[23];
            putLe16(d, 0, SHEETPROTECTION);
            putLe16(d, 12, 2);
            d[14] = 1;
            putLe32(d, 15, -1);
            putLe32(d, 19, allowed & 0x7FFF);
            tail.add(SHEETPROTECTION, d);
        }

        @Override
        public void saveRecalc(boolean recalc)
        {
            head.add(SAVERECALC, le16(recalc ? 1 : 0));
        }

        @Override
        public void summaries(boolean rowsBefore, boolean colsBefore, boolean fitToPage)
        {
            // automatic page breaks and outline symbols shown, as by default; 0x40 and 0x80 put the
            // summaries below and right of their details, 0x100 fits the sheet to its pages
            head.add(WSBOOL, le16(0x0401 | (rowsBefore ? 0 : 0x0040) | (colsBefore ? 0 : 0x0080)
                    | (fitToPage ? 0x0100 : 0)));
        }

        @Override
        public void pageSetup(PrintInfo print)
        {
            head.add(PRINTHEADERS, le16(print.isRowColHeadings() ? 1 : 0));
            head.add(PRINTGRIDLINES, le16(print.isGridlines() ? 1 : 0));
            pageBreaks(HORIZONTALPAGEBREAKS, print.getRowBreaks(), 255);
            pageBreaks(VERTICALPAGEBREAKS, print.getColBreaks(), 65535);
            head.add(HEADER, headerText(print.getHeaderText()));
            head.add(FOOTER, headerText(print.getFooterText()));
            head.add(HCENTER, le16(print.isCenteredHorizontally() ? 1 : 0));
            head.add(VCENTER, le16(print.isCenteredVertically() ? 1 : 0));
            // LEFTMARGIN, RIGHTMARGIN, TOPMARGIN and BOTTOMMARGIN follow each other
            double[] margins = { print.getLeftMargin(), print.getRightMargin(), print.getTopMargin(),
                    print.getBottomMargin() };
            for (int i = 0; i < margins.length; i++) {
                byte[] d = new byte[8];
                putDouble(d, 0, margins[i]);
                head.add(LEFTMARGIN + i, d);
            }
            byte[] d = new byte[34];
            putLe16(d, 0, print.getPaperSize());
            putLe16(d, 2, (int) print.getScale());
            putLe16(d, 4, print.getFirstPageNumber());
            putLe16(d, 6, print.getFitWidth());
            putLe16(d, 8, print.getFitHeight());
            // 0x01 pages over, then down; 0x02 portrait; 0x08 black and white; 0x10 draft; 0x20 and
            // 0x200 comments at the end; 0x80 the first page number is used
            putLe16(d, 10, print.getOrder() | (print.isLandscape() ? 0 : 0x0002) | (print.isBlackAndWhite() ? 0x0008 : 0)
                    | (print.isDraft() ? 0x0010 : 0) | (print.isComments() ? 0x0220 : 0)
                    | (print.isAutoFirstPage() ? 0 : 0x0080));
            putLe16(d, 12, print.horizontalDpi);
            putLe16(d, 14, print.verticalDpi);
            putDouble(d, 16, print.getHeaderMargin());
            putDouble(d, 24, print.getFooterMargin());
            putLe16(d, 32, print.getCopies());
            head.add(SETUP, d);
        }

        /**
         * Adds a HORIZONTALPAGEBREAKS or VERTICALPAGEBREAKS record with the manual breaks of the
         * sheet, none where it has none: each break is the first row or column of a page and spans
         * the columns or rows from the first to the last given.
         */
        private void pageBreaks(int type, IntBreakList breaks, int last)
        {
            int count = breaks.getSize();
            if (count == 0)
                return;
            byte[] d = new byte[2 + 6 * count];
            putLe16(d, 0, count);
            for (int i = 0; i < count; i++) {
                putLe16(d, 2 + 6 * i, breaks.getValues()[i]);
                putLe16(d, 6 + 6 * i, last);
            }
            head.add(type, d);
        }

        /**
         * The text of a HEADER or FOOTER record: none where the page has none.
         */
        private static byte[] headerText(String text)
        {
            return text == null || text.length() == 0 ? new byte[0] : longString(text);
        }

        @Override
        public void tabColor(RgbColor color)
        {
            // a header that repeats the record type; then the size of the record and the palette
            // index of the colour, and, for a colour that is not a palette entry, the colour itself
            // as RGB
            boolean exact = !color.isIndexed();
            byte[] d = new byte[exact ? 40 : 20];
            putLe16(d, 0, SHEETEXT);
            putLe32(d, 12, d.length);
            d[16] = (byte) (color.getIndex() & 0x7F);
            if (exact) {
                // conditional formats are calculated
                d[20] = (byte) (color.getIndex() & 0x7F | 0x80);
                putLe32(d, 24, 2);
                d[28] = (byte) (color.getRgb() >>> 16);
                d[29] = (byte) (color.getRgb() >>> 8);
                d[30] = (byte) color.getRgb();
                d[31] = (byte) (color.getRgb() >>> 24);
            }
            tail.add(SHEETEXT, d);
        }

        @Override
        public void defaultSizes(int colWidth, int rowHeight)
        {
            byte[] d = new byte[4];
            putLe16(d, 2, rowHeight);
            head.add(DEFAULTROWHEIGHT, d);
            head.add(STANDARDWIDTH, le16(colWidth));
        }

        @Override
        public void columns(int first, int last, int width, int xf, boolean hidden, int level, boolean collapsed)
        {
            if (first > 255)
                return;
            byte[] d = new byte[12];
            putLe16(d, 0, first);
            putLe16(d, 2, Math.min(last, 255));
            putLe16(d, 4, width);
            putLe16(d, 6, xf);
            putLe16(d, 8, (hidden ? 0x0001 : 0) | (level & 7) << 8 | (collapsed ? 0x1000 : 0));
            head.add(COLINFO, d);
        }

        @Override
        public void row(int row, int height, boolean custom, int xf, boolean hidden, int level, boolean collapsed)
        {
            if (row > 65535)
                return;
            byte[] d = new byte[16];
            putLe16(d, 0, row);
            putLe16(d, 6, height);
            putLe16(d, 12, (level & 7) | (collapsed ? 0x10 : 0) | (hidden ? 0x20 : 0) | (custom ? 0x40 : 0)
                    | (xf >= 0 ? 0x80 : 0) | 0x100);
            putLe16(d, 14, xf >= 0 ? xf : DEFAULT_XF);
            rows.add(ROW, d);
        }

        @Override
        public void merge(int firstRow, int firstCol, int lastRow, int lastCol)
        {
            if (firstRow <= 65535 && firstCol <= 255)
                merges.add(new int[] { firstRow, Math.min(lastRow, 65535), firstCol, Math.min(lastCol, 255) });
        }

        @Override
        public void view(int flags, int topRow, int leftCol, int zoom, int previewZoom, int x, int y, int paneTopRow,
                int paneLeftCol, int activePane)
        {
            windowFlags = flags & ~0x0600;
            this.topRow = Math.min(topRow, 65535);
            this.leftCol = Math.min(leftCol, 255);
            this.previewZoom = previewZoom;
            if (zoom > 0 && zoom != 100) {
                this.zoom = zoom;
                byte[] d = new byte[4];
                putLe16(d, 0, zoom);
                putLe16(d, 2, 100);
                window.add(SCL, d);
            }
            if (activePane >= 0) {
                byte[] d = new byte[10];
                putLe16(d, 0, x);
                putLe16(d, 2, y);
                putLe16(d, 4, Math.min(paneTopRow, 65535));
                putLe16(d, 6, Math.min(paneLeftCol, 255));
                putLe16(d, 8, activePane);
                window.add(PANE, d);
            }
        }

        @Override
        public void records(byte[] records)
        {
            pivots.addRaw(records);
        }
    }

    /**
     * The cell records of a sheet and the bounds of its cells.
     */
    private final class CellRecords implements CellVisitor
    {
        final Records records = new Records();
        int firstRow = Integer.MAX_VALUE, lastRow = -1, firstCol = Integer.MAX_VALUE, lastCol = -1;
        /** The ARRAY record that goes after the next FORMULA record, or null. */
        private byte[] array;

        /**
         * Whether BIFF8 can hold the cell; one it cannot is counted and left out.
         */
        private boolean fits(int row, int col)
        {
            if (row > 65535 || col > 255) {
                skippedCells++;
                return false;
            }
            firstRow = Math.min(firstRow, row);
            lastRow = Math.max(lastRow, row);
            firstCol = Math.min(firstCol, col);
            lastCol = Math.max(lastCol, col);
            return true;
        }

        @Override
        public void number(int row, int col, int xf, double value)
        {
            if (!fits(row, col))
                return;
            byte[] d = cellHead(row, col, xf, 14);
            long bits = Double.doubleToLongBits(value);
            for (int i = 0; i < 8; i++)
                d[6 + i] = (byte) (bits >>> (8 * i));
            records.add(NUMBER, d);
        }

        @Override
        public void text(int row, int col, int xf, String value)
        {
            if (!fits(row, col))
                return;
            byte[] d = cellHead(row, col, xf, 10);
            putLe32(d, 6, stringId(value == null ? "" : value));
            records.add(LABELSST, d);
        }

        @Override
        public void bool(int row, int col, int xf, boolean value)
        {
            boolErr(row, col, xf, value ? 1 : 0, false);
        }

        @Override
        public void error(int row, int col, int xf, int code)
        {
            boolErr(row, col, xf, code, true);
        }

        private void boolErr(int row, int col, int xf, int value, boolean error)
        {
            if (!fits(row, col))
                return;
            byte[] d = cellHead(row, col, xf, 8);
            d[6] = (byte) value;
            d[7] = (byte) (error ? 1 : 0);
            records.add(BOOLERR, d);
        }

        @Override
        public void blank(int row, int col, int xf)
        {
            if (fits(row, col))
                records.add(BLANK, cellHead(row, col, xf, 6));
        }

        @Override
        public void formula(int row, int col, int xf, Object value, byte[] tokens, int size, int length)
        {
            if (!fits(row, col))
                return;
            byte[] d = cellHead(row, col, xf, 22 + length);
            if (value instanceof Double) {
                long bits = Double.doubleToLongBits(((Double) value).doubleValue());
                for (int i = 0; i < 8; i++)
                    d[6 + i] = (byte) (bits >>> (8 * i));
            } else {
                // a marker byte for the kind of value, 0xFFFF in the last two bytes
                if (value instanceof String) {
                    d[6] = 0;
                } else if (value instanceof Boolean) {
                    d[6] = 1;
                    d[8] = (byte) (((Boolean) value).booleanValue() ? 1 : 0);
                } else if (value instanceof Integer) {
                    d[6] = 2;
                    d[8] = (byte) ((Integer) value).intValue();
                } else {
                    d[6] = 3;
                }
                putLe16(d, 12, 0xFFFF);
            }
            putLe16(d, 20, size);
            System.arraycopy(tokens, 0, d, 22, length);
            records.add(FORMULA, d);
            if (array != null)
                records.add(ARRAY, array);
            array = null;
            if (value instanceof String)
                records.add(STRING, longString((String) value));
        }

        @Override
        public void array(int firstRow, int firstCol, int lastRow, int lastCol, byte[] tokens, int size, int length)
        {
            // the range, the options and a reserved word, then the tokens
            array = new byte[14 + length];
            putLe16(array, 0, firstRow);
            putLe16(array, 2, lastRow);
            array[4] = (byte) firstCol;
            array[5] = (byte) lastCol;
            putLe16(array, 12, size);
            System.arraycopy(tokens, 0, array, 14, length);
        }
    }

    /**
     * Hands over the sheets and cells of a Sheet2 workbook.
     */
    private static final class BookSource implements Source
    {
        private final Sheet2 book;

        BookSource(Sheet2 book)
        {
            this.book = book;
        }

        @Override
        public int getSheetCount()
        {
            return book.getSheetCount();
        }

        @Override
        public String getSheetName(int index)
        {
            return book.getSheet(index).getName();
        }

        @Override
        public void visitCells(int index, CellVisitor visitor)
        {
            SortedMap<Integer, SheetDrawing.CellRow> rows = book.getSheet(index).rowMap();
            for (Map.Entry<Integer, SheetDrawing.CellRow> row : rows.entrySet()) {
                int rw = row.getKey().intValue();
                for (Map.Entry<Integer, Cell> c : row.getValue().cells.entrySet()) {
                    int col = c.getKey().intValue();
                    Cell cell = c.getValue();
                    switch (cell.valueType) {
                    case ValueBase.NUMBER:
                        visitor.number(rw, col, DEFAULT_XF, cell.number);
                        break;
                    case ValueBase.TEXT:
                        visitor.text(rw, col, DEFAULT_XF, cell.text == null ? "" : cell.text.toString());
                        break;
                    case ValueBase.BOOLEAN:
                        visitor.bool(rw, col, DEFAULT_XF, (byte) cell.number != 0);
                        break;
                    case ValueBase.ERROR:
                        visitor.error(rw, col, DEFAULT_XF, (byte) cell.number);
                        break;
                    default:
                        visitor.blank(rw, col, DEFAULT_XF);
                    }
                }
            }
        }
    }

    private static byte[] cellHead(int row, int col, int xf, int length)
    {
        byte[] d = new byte[length];
        putLe16(d, 0, row);
        putLe16(d, 2, col);
        putLe16(d, 4, xf);
        return d;
    }

    private int stringId(String s)
    {
        stringRefs++;
        Integer id = stringIndex.get(s);
        if (id == null) {
            id = Integer.valueOf(strings.size());
            strings.add(s);
            stringIndex.put(s, id);
        }
        return id.intValue();
    }

    // ─── shared strings ───

    /**
     * The SST record and its CONTINUE records. A string header is never split; characters that
     * run over into a CONTINUE record start it with their compression flag again.
     */
    private void writeSst(Records globals)
    {
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        byte[] counts = new byte[8];
        putLe32(counts, 0, stringRefs);
        putLe32(counts, 4, strings.size());
        rec.write(counts, 0, 8);
        int type = SST;
        for (String s : strings) {
            boolean wide = needsWide(s);
            if (rec.size() + 3 + (wide ? 2 : 1) > MAX_DATA) {
                globals.add(type, rec.toByteArray());
                type = CONTINUE;
                rec.reset();
            }
            rec.write(s.length() & 0xff);
            rec.write((s.length() >>> 8) & 0xff);
            rec.write(wide ? 1 : 0);
            int pos = 0;
            while (pos < s.length()) {
                int room = (MAX_DATA - rec.size()) / (wide ? 2 : 1);
                if (room <= 0) {
                    globals.add(type, rec.toByteArray());
                    type = CONTINUE;
                    rec.reset();
                    rec.write(wide ? 1 : 0);
                    continue;
                }
                int n = Math.min(room, s.length() - pos);
                for (int i = 0; i < n; i++) {
                    char ch = s.charAt(pos + i);
                    rec.write(ch & 0xff);
                    if (wide)
                        rec.write(ch >>> 8);
                }
                pos += n;
            }
        }
        globals.add(type, rec.toByteArray());
    }

    static boolean needsWide(String s)
    {
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) > 0xff)
                return true;
        return false;
    }

    // ─── fixed records ───

    private static byte[] bof(int kind)
    {
        byte[] d = new byte[16];
        putLe16(d, 0, 0x0600);
        putLe16(d, 2, kind);
        putLe16(d, 4, 0x0DBB);
        putLe16(d, 6, 0x07CC);
        putLe32(d, 8, 0);
        putLe32(d, 12, 0x06);
        return d;
    }

    private static byte[] window1()
    {
        byte[] d = new byte[18];
        putLe16(d, 0, 0x0168);
        putLe16(d, 2, 0x010E);
        putLe16(d, 4, 0x3A5C);
        putLe16(d, 6, 0x23BE);
        putLe16(d, 8, 0x0038);
        putLe16(d, 10, 0);
        putLe16(d, 12, 0);
        putLe16(d, 14, 1);
        putLe16(d, 16, 0x0258);
        return d;
    }

    private static byte[] window2(boolean selected, Layout layout)
    {
        byte[] d = new byte[18];
        // the view's flags, by default gridlines, headers, zeros, automatic grid colour, outline
        // symbols; the first sheet is selected and shown
        putLe16(d, 0, layout.windowFlags | (selected ? 0x0600 : 0));
        putLe16(d, 2, layout.topRow);
        putLe16(d, 4, layout.leftCol);
        putLe32(d, 6, 64);
        putLe16(d, 10, layout.previewZoom);
        putLe16(d, 12, layout.zoom);
        return d;
    }

    private static byte[] font()
    {
        String name = "Arial";
        byte[] d = new byte[16 + name.length()];
        putLe16(d, 0, 200);
        putLe16(d, 4, 0x7FFF);
        putLe16(d, 6, 400);
        d[14] = (byte) name.length();
        d[15] = 0;
        for (int i = 0; i < name.length(); i++)
            d[16 + i] = (byte) name.charAt(i);
        return d;
    }

    /**
     * XF 0 to 14 are the style formats of the Normal style, XF 15 the default cell format.
     */
    private static byte[] xf(int index)
    {
        byte[] d = new byte[20];
        boolean style = index < DEFAULT_XF;
        putLe16(d, 0, style && (index == 1 || index == 2) ? 1 : style && (index == 3 || index == 4) ? 2 : 0);
        putLe16(d, 2, 0);
        putLe16(d, 4, style ? 0xFFF5 : 0x0001);
        putLe16(d, 6, 0x0020);
        putLe16(d, 8, style && index > 0 ? 0xF400 : 0);
        putLe16(d, 18, 0x20C0);
        return d;
    }

    /**
     * A FONT record: height, style, colour, weight, escapement, underline, family, character set
     * and name.
     */
    private static byte[] fontRecord(FontFormat font, IndexedPalette palette)
    {
        String name = font.fontName != null ? font.fontName : "Arial";
        boolean wide = needsWide(name);
        byte[] d = new byte[16 + name.length() * (wide ? 2 : 1)];
        putLe16(d, 0, font.height);
        putLe16(d, 2, (font.italic ? 0x02 : 0) | (font.strikeout ? 0x08 : 0) | (font.outline ? 0x10 : 0)
                | (font.shadow ? 0x20 : 0) | (font.condense ? 0x40 : 0));
        putLe16(d, 4, colorIndex(font.getColor(), 0x7FFF, palette));
        putLe16(d, 6, font.bold ? 700 : 400);
        putLe16(d, 8, font.escapement);
        d[10] = (byte) (font.underline ? (font.underlineStyle != 0 ? font.underlineStyle : 1) : 0);
        d[11] = (byte) font.family;
        d[12] = (byte) font.charset;
        d[14] = (byte) name.length();
        putChars(d, 15, name, wide);
        return d;
    }

    /**
     * An XF record: font, number format, protection, the parent style, alignment, rotation, the
     * groups the format applies, borders and fill. Rotations below 0 are kept as 90 plus their
     * size, stacked text (91) as 255.
     */
    private static byte[] xfRecord(CellData xf, int font, int format, int parent, IndexedPalette palette)
    {
        byte[] d = new byte[20];
        putLe16(d, 0, font);
        putLe16(d, 2, format);
        putLe16(d, 4, (xf.locked ? 0x0001 : 0) | (xf.flagLo ? 0x0002 : 0) | (xf.isStyle ? 0x0004 : 0)
                | (xf.quotePrefix ? 0x0008 : 0) | (xf.isStyle ? 0xFFF : parent) << 4);
        d[6] = (byte) ((xf.getHAlign() & 7) | (xf.wrapText ? 0x08 : 0) | (xf.rowIndex & 7) << 4);
        d[7] = (byte) (xf.rotation == 91 ? 255 : xf.rotation < 0 ? 90 - xf.rotation : xf.rotation);
        // for a style the group bits tell what it leaves out, for a cell format what it sets
        int groups = (xf.flagT ? 0x04 : 0) | (xf.flagU ? 0x08 : 0) | (xf.flagV ? 0x10 : 0) | (xf.flagW ? 0x20 : 0)
                | (xf.flagX ? 0x40 : 0) | (xf.enabled ? 0x80 : 0);
        d[8] = (byte) ((xf.getIndent() & 0xF) | (xf.shrinkToFit ? 0x10 : 0) | (xf.readingOrder & 3) << 6);
        d[9] = (byte) (xf.isStyle ? ~groups & 0xFC : groups);
        BorderSpec b = xf.data;
        putLe16(d, 10, (b.leftStyle & 0xF) | (b.rightStyle & 0xF) << 4 | (b.topStyle & 0xF) << 8
                | (b.bottomStyle & 0xF) << 12);
        putLe16(d, 12, colorIndex(b.leftColor, 64, palette) | colorIndex(b.rightColor, 64, palette) << 7
                | (b.showDiagonalDown ? 0x4000 : 0) | (b.showDiagonalUp ? 0x8000 : 0));
        putLe32(d, 14, colorIndex(b.topColor, 64, palette) | colorIndex(b.bottomColor, 64, palette) << 7
                | colorIndex(b.diagonalColor, 64, palette) << 14 | (b.diagonalStyle & 0xF) << 21
                | (xf.pattern & 0x3F) << 26);
        putLe16(d, 18, colorIndex(xf.foreground, 64, palette) | colorIndex(xf.background, 65, palette) << 7);
        return d;
    }

    /**
     * The colour index of a colour in the file: automatic (and none) as auto, a palette colour by
     * its index, any other colour by the nearest of the palette's colours 8 to 63. The eight
     * fixed colours below 8 are not the palette's, so they are written as their nearest too.
     */
    private static int colorIndex(RgbColor color, int auto, IndexedPalette palette)
    {
        if (color == null || color.isAuto())
            return auto;
        if (color.isIndexed() && (color.getIndex() & 0xFF) >= 8)
            return Math.min(color.getIndex() & 0xFF, 0x7F);
        if (palette == null)
            return auto;
        int rgb = color.isIndexed() ? palette.getColor(color.getIndex()) : color.getRgb();
        return palette.findNearestIndex(rgb & 0xFFFFFF, -1);
    }

    /**
     * The PALETTE record: the colours 8 to 63.
     */
    private static byte[] palette(IndexedPalette palette)
    {
        byte[] d = new byte[2 + 56 * 4];
        putLe16(d, 0, 56);
        for (int i = 0; i < 56; i++) {
            int rgb = palette.getColor(8 + i);
            d[2 + 4 * i] = (byte) (rgb >> 16);
            d[3 + 4 * i] = (byte) (rgb >> 8);
            d[4 + 4 * i] = (byte) rgb;
        }
        return d;
    }

    /**
     * Puts the flag of the character width and the characters of s at i.
     */
    private static void putChars(byte[] d, int i, String s, boolean wide)
    {
        d[i] = (byte) (wide ? 1 : 0);
        for (int k = 0; k < s.length(); k++) {
            char ch = s.charAt(k);
            if (wide)
                putLe16(d, i + 1 + 2 * k, ch);
            else
                d[i + 1 + k] = (byte) ch;
        }
    }

    private static byte[] boundSheet(String name, int hiddenState)
    {
        if (name.length() > 31)
            name = name.substring(0, 31);
        boolean wide = needsWide(name);
        byte[] d = new byte[8 + name.length() * (wide ? 2 : 1)];
        d[4] = (byte) hiddenState;
        d[5] = 0;
        d[6] = (byte) name.length();
        d[7] = (byte) (wide ? 1 : 0);
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (wide) {
                d[8 + 2 * i] = (byte) ch;
                d[9 + 2 * i] = (byte) (ch >>> 8);
            } else {
                d[8 + i] = (byte) ch;
            }
        }
        return d;
    }

    /**
     * A string with a 16-bit character count and the flag of its character width.
     */
    private static byte[] longString(String s)
    {
        boolean wide = needsWide(s);
        byte[] d = new byte[3 + s.length() * (wide ? 2 : 1)];
        putLe16(d, 0, s.length());
        d[2] = (byte) (wide ? 1 : 0);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (wide) {
                d[3 + 2 * i] = (byte) ch;
                d[4 + 2 * i] = (byte) (ch >>> 8);
            } else {
                d[3 + i] = (byte) ch;
            }
        }
        return d;
    }

    // ─── bytes ───

    private static byte[] le16(int v)
    {
        byte[] d = new byte[2];
        putLe16(d, 0, v);
        return d;
    }

    static void putLe16(byte[] b, int i, int v)
    {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >>> 8);
    }

    static void putLe32(byte[] b, int i, int v)
    {
        putLe16(b, i, v);
        putLe16(b, i + 2, v >>> 16);
    }

    static void putDouble(byte[] b, int i, double v)
    {
        long bits = Double.doubleToLongBits(v);
        putLe32(b, i, (int) bits);
        putLe32(b, i + 4, (int) (bits >>> 32));
    }

    /**
     * Records in order: type, length, data.
     */
    private static final class Records
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        void add(int type, byte[] data)
        {
            bytes.write(type & 0xff);
            bytes.write(type >>> 8);
            bytes.write(data.length & 0xff);
            bytes.write(data.length >>> 8);
            bytes.write(data, 0, data.length);
        }

        /**
         * Adds records that are already laid out.
         */
        void addRaw(byte[] data)
        {
            bytes.write(data, 0, data.length);
        }

        void addAll(Records other)
        {
            byte[] data = other.toByteArray();
            bytes.write(data, 0, data.length);
        }

        int size()
        {
            return bytes.size();
        }

        byte[] toByteArray()
        {
            return bytes.toByteArray();
        }
    }
}
