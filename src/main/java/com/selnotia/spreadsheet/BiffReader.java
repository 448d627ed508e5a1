package com.selnotia.spreadsheet;

import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.util.EngineContext;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads the Workbook stream of an .xls file (BIFF8) into a workbook: the sheets named by the
 * BOUNDSHEET records of the globals, and in each worksheet the values of its cells (NUMBER, RK,
 * MULRK, LABEL, LABELSST, BOOLERR, and the value a FORMULA record holds, with the STRING record
 * after it for a text). The parsed expression of a FORMULA record goes to cells that take formulas
 * ({@link FormulaCells}). A {@link StyledTarget} also takes the fonts, number formats and cell
 * formats, the names, protection and date system of the globals, and its {@link StyledCells} the
 * formats of the cells and the hidden state, column widths, row heights, merged cells and
 * protection of each sheet. Objects are not read. An encrypted file (FILEPASS, RC4 with CryptoAPI) is decrypted with
 * the password; a wrong one is refused. The sheets and values go to a {@link Target}: a Sheet2
 * workbook, or any other workbook model that takes them.
 */
public class BiffReader
{
    static final int BIFF8 = 0x0b;

    private static final int BOF = 0x0809;
    private static final int EOF = 0x000A;
    private static final int CONTINUE = 0x003C;
    private static final int FILEPASS = 0x002F;
    private static final int BOUNDSHEET = 0x0085;
    private static final int SST = 0x00FC;
    private static final int NUMBER = 0x0203;
    private static final int RK = 0x027E;
    private static final int MULRK = 0x00BD;
    private static final int LABEL = 0x0204;
    private static final int LABELSST = 0x00FD;
    private static final int BOOLERR = 0x0205;
    private static final int FORMULA = 0x0006;
    private static final int STRING = 0x0207;
    private static final int ARRAY = 0x0221;
    private static final int SHRFMLA = 0x04BC;
    private static final int BLANK = 0x0201;
    private static final int MULBLANK = 0x00BE;
    private static final int DATEMODE = 0x0022;
    private static final int WINDOWPROTECT = 0x0019;
    private static final int PROTECT = 0x0012;
    private static final int PASSWORD = 0x0013;
    private static final int FONT = 0x0031;
    private static final int FORMAT = 0x041E;
    private static final int XF = 0x00E0;
    private static final int PALETTE = 0x0092;
    private static final int NAME = 0x0018;
    private static final int SUPBOOK = 0x01AE;
    private static final int EXTERNNAME = 0x0023;
    private static final int EXTERNSHEET = 0x0017;
    private static final int DEFAULTROWHEIGHT = 0x0225;
    private static final int STANDARDWIDTH = 0x0099;
    private static final int COLINFO = 0x007D;
    private static final int ROW = 0x0208;
    private static final int MERGEDCELLS = 0x00E5;
    private static final int SHEETPROTECTION = 0x0867;
    private static final int WINDOW2 = 0x023E;
    private static final int SCL = 0x00A0;
    private static final int PANE = 0x0041;
    private static final int DEFAULT_XF = 15;
    /** What a protected sheet allows where the file doesn't say: selecting cells. */
    private static final int DEFAULT_ALLOWED = 0x4400;

    /**
     * The workbook that the reader fills: a sheet for each BOUNDSHEET, in the order of the file.
     */
    public interface Target
    {
        /**
         * Adds a sheet of the name after the ones added before; the values read for it go to the
         * returned cells.
         */
        Cells addSheet(String name) throws IOException;
    }

    /**
     * The cells of one sheet, as the reader sets their values.
     */
    public interface Cells
    {
        void setNumber(int row, int col, double value);

        void setText(int row, int col, String value);

        void setBoolean(int row, int col, boolean value);

        /**
         * Sets an error value by its code in the file: 0x00 #NULL!, 0x07 #DIV/0!, 0x0F #VALUE!,
         * 0x17 #REF!, 0x1D #NAME?, 0x24 #NUM!, 0x2A #N/A.
         */
        void setError(int row, int col, int code);
    }

    /**
     * Cells that also take the formulas of formula cells.
     */
    public interface FormulaCells extends Cells
    {
        /**
         * Sets the formula of a cell from its parsed expression in the file: size bytes of tokens
         * from offset, then the extra data (array values) up to offset + limit. It comes before
         * the value of the cell.
         */
        void setFormula(int row, int col, byte[] tokens, int offset, int size, int limit) throws IOException;

        /**
         * Sets an array formula over a range from its parsed expression, as for setFormula, to
         * the cells of the range. It comes before the values of the cells.
         */
        void setArrayFormula(int firstRow, int firstCol, int lastRow, int lastCol, byte[] tokens, int offset,
                int size, int limit) throws IOException;
    }

    /**
     * A workbook that also takes the formats, names and settings of the globals. Fonts and cell
     * formats come as they are read; the target answers with its own equal ones, which the cells
     * then get.
     */
    public interface StyledTarget extends Target
    {
        void setDateMode(boolean date1904);

        /**
         * The protection of the book's structure and windows, with the hash of its password.
         */
        void setProtection(boolean structure, boolean windows, int passwordHash);

        void setPalette(int index, int rgb);

        /**
         * The colour of a colour index of the file; 0x7FFF is the automatic colour.
         */
        RgbColor getColor(int index);

        FontFormat addFont(FontFormat font);

        void addFormat(int id, String code);

        /**
         * The number format of an id: one added, or a built-in one.
         */
        NumberFormatCode getFormat(int id);

        CellData addXf(CellData xf);

        /**
         * An external book: this book (path null), the add-in functions (addIn), or another
         * book by its path, with the names of its sheets.
         */
        void addExternBook(boolean addIn, String path, String[] sheets);

        /**
         * A name of the external book added last.
         */
        void addExternName(String name);

        /**
         * Sheet reference index of count: its book (by the order of addExternBook) and its first
         * and last sheet.
         */
        void addExternSheet(int count, int index, int book, int firstSheet, int lastSheet);

        /**
         * A defined name, in the order of the name indexes: its text, whether it is built in, the
         * 1-based index of its sheet (0 for a book name), and its formula as for setFormula.
         */
        void addName(String name, boolean builtIn, int sheet, boolean hidden, byte[] tokens, int offset, int size,
                int limit) throws IOException;

        /**
         * A record of the globals that this reader passes over, such as those of the pivot caches.
         */
        void addRecord(int type, byte[] data, int offset, int length);
    }

    /**
     * Cells that also take their cell formats and the layout and protection of their sheet.
     */
    public interface StyledCells extends FormulaCells
    {
        void setFormat(int row, int col, CellData xf);

        /**
         * Protects the sheet: the hash of its password and what it allows, as the
         * WorkBook.sheetProtectionAllow flags.
         */
        void setProtection(int passwordHash, int allowed);

        /**
         * The default column width, in 1/256 of a character, and row height, in twips.
         */
        void setDefaultSizes(int colWidth, int rowHeight);

        /**
         * Columns first to last: width in 1/256 of a character, cell format (null for none).
         */
        void setColumns(int first, int last, int width, CellData xf, boolean hidden, int level, boolean collapsed);

        /**
         * A row: height in twips, custom where it was set; cell format (null for none).
         */
        void setRow(int row, int height, boolean custom, CellData xf, boolean hidden, int level, boolean collapsed);

        void merge(int firstRow, int firstCol, int lastRow, int lastCol);

        /**
         * Whether the sheet is visible (0), hidden (1) or very hidden (2).
         */
        void setHiddenState(int state);

        /**
         * The view of the sheet, with the values that BiffWriter.SheetVisitor.view takes.
         */
        void setView(int flags, int topRow, int leftCol, int zoom, int previewZoom, int x, int y, int paneTopRow,
                int paneLeftCol, int activePane);

        /**
         * A record of the sheet that this reader passes over, such as those of its pivot tables.
         */
        void addRecord(int type, byte[] data, int offset, int length);
    }

    private final Target book;
    private final StorageInputStream stream;
    private final String password;
    private final boolean globalsOnly;
    private final LoadContext context;
    private final Storage storage;
    private byte[] data;
    private final ArrayList<String> strings = new ArrayList<String>();
    /** The fonts and cell formats of the file by index, as the target gave them back. */
    private final ArrayList<FontFormat> fonts = new ArrayList<FontFormat>();
    private final ArrayList<CellData> xfs = new ArrayList<CellData>();

    /**
     * @param password    the password of an encrypted file
     * @param globalsOnly whether only the sheets, and not their cells, are read
     */
    public BiffReader(Sheet2 book, StorageInputStream stream, String password, boolean globalsOnly,
            LoadContext context, Storage storage)
    {
        this(new BookTarget(book), stream, password, globalsOnly, context, storage);
    }

    public BiffReader(Target book, StorageInputStream stream, String password, boolean globalsOnly,
            LoadContext context, Storage storage)
    {
        this.book = book;
        this.stream = stream;
        this.password = password;
        this.globalsOnly = globalsOnly;
        this.context = context;
        this.storage = storage;
    }

    /**
     * Reads the stream into the workbook; returns 0x0b for the BIFF8 it reads. A wrong password
     * is an XlsException InvalidPassword.
     */
    public int read() throws IOException, XlsException
    {
        stream.seek(0);
        data = stream.toByteArray();
        int pos = 0;
        if (type(pos) != BOF || length(pos) < 4 || u16(pos + 4) != 0x0600)
            throw new IOException("not a BIFF8 workbook stream");
        StyledTarget styled = book instanceof StyledTarget ? (StyledTarget) book : null;

        ArrayList<Object[]> sheets = new ArrayList<Object[]>();
        // the records of the globals that the target takes once the sheets are there
        ArrayList<Integer> later = new ArrayList<Integer>();
        boolean protect = false;
        boolean windows = false;
        int passwordHash = 0;
        while (pos + 4 <= data.length) {
            int type = type(pos);
            int len = length(pos);
            int body = pos + 4;
            switch (type) {
            case FILEPASS:
                decrypt(body, len);
                break;
            case BOUNDSHEET: {
                int offset = i32(body);
                int kind = data[body + 5] & 0xff;
                String name = shortString(body + 6);
                sheets.add(new Object[] { Integer.valueOf(offset), Integer.valueOf(kind), name,
                        Integer.valueOf(data[body + 4] & 0x03) });
                break;
            }
            case SST:
                readSst(pos);
                break;
            case DATEMODE:
                if (styled != null)
                    styled.setDateMode(u16(body) != 0);
                break;
            case PROTECT:
                protect = u16(body) != 0;
                break;
            case WINDOWPROTECT:
                windows = u16(body) != 0;
                break;
            case PASSWORD:
                passwordHash = u16(body);
                break;
            case PALETTE:
                for (int i = 0; styled != null && i < u16(body); i++)
                    styled.setPalette(8 + i, (data[body + 2 + 4 * i] & 0xff) << 16
                            | (data[body + 3 + 4 * i] & 0xff) << 8 | data[body + 4 + 4 * i] & 0xff);
                break;
            case FORMAT:
                if (styled != null)
                    styled.addFormat(u16(body), longString(body + 2));
                break;
            case FONT:
            case XF:
            case SUPBOOK:
            case EXTERNNAME:
            case EXTERNSHEET:
            case NAME:
                later.add(Integer.valueOf(pos));
                break;
            default:
                if (styled != null)
                    styled.addRecord(type, data, body, len);
                break;
            }
            pos = body + len;
            if (type == EOF)
                break;
        }
        if (styled != null && (protect || windows))
            styled.setProtection(protect, windows, passwordHash);

        // fonts and cell formats take the palette and the number formats, which may follow them
        for (int i = 0; styled != null && i < later.size(); i++) {
            int at = later.get(i).intValue();
            if (type(at) == FONT)
                fonts.add(styled.addFont(font(styled, at + 4)));
            else if (type(at) == XF)
                xfs.add(styled.addXf(xf(styled, at + 4)));
            if (fonts.size() == 4)
                fonts.add(null);
        }
        ArrayList<Cells> added = new ArrayList<Cells>();
        for (Object[] s : sheets)
            added.add(book.addSheet((String) s[2]));
        // the names and the references that formulas point to, which need the sheets
        int externs = 0;
        for (int i = 0; styled != null && i < later.size(); i++) {
            int at = later.get(i).intValue();
            int b = at + 4;
            switch (type(at)) {
            case SUPBOOK:
                readSupBook(styled, b, length(at));
                break;
            case EXTERNNAME:
                styled.addExternName(shortString(b + 6));
                break;
            case EXTERNSHEET:
                externs = u16(b);
                for (int k = 0; k < externs; k++)
                    styled.addExternSheet(externs, k, u16(b + 2 + 6 * k), (short) u16(b + 4 + 6 * k),
                            (short) u16(b + 6 + 6 * k));
                break;
            case NAME:
                readName(styled, b, length(at));
                break;
            default:
                break;
            }
        }

        for (int i = 0; i < sheets.size(); i++) {
            Object[] s = sheets.get(i);
            // only worksheets (kind 0) have cells this reader knows
            if (!globalsOnly && ((Integer) s[1]).intValue() == 0)
                readSheet(added.get(i), (String) s[2], ((Integer) s[0]).intValue());
        }
        // a sheet is hidden once all are there, as one of them has to stay visible
        for (int i = 0; i < sheets.size(); i++)
            if (added.get(i) instanceof StyledCells)
                ((StyledCells) added.get(i)).setHiddenState(((Integer) sheets.get(i)[3]).intValue());
        return BIFF8;
    }

    /**
     * Decrypts the records after the FILEPASS record whose data is at body, in place.
     */
    private void decrypt(int body, int len) throws IOException, XlsException
    {
        if (len < 2 || u16(body) != 1)
            throw new IOException("this encryption of .xls files is not supported");
        byte[] header = new byte[len];
        System.arraycopy(data, body, header, 0, len);
        Excel97Encryption cipher;
        try {
            cipher = new Excel97Encryption(body, header, 0, len, password);
        } catch (XlsException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        cipher.cryptRecords(data, body + len, false);
    }

    /**
     * A FONT record: height, style, colour, weight, escapement, underline, family, character set
     * and name.
     */
    private FontFormat font(StyledTarget styled, int b)
    {
        FontFormat font = new FontFormat((EngineContext) null);
        font.height = u16(b);
        int style = u16(b + 2);
        font.italic = (style & 0x02) != 0;
        font.strikeout = (style & 0x08) != 0;
        font.outline = (style & 0x10) != 0;
        font.shadow = (style & 0x20) != 0;
        font.condense = (style & 0x40) != 0;
        font.setColor(styled.getColor(u16(b + 4)));
        font.bold = u16(b + 6) >= 700;
        font.escapement = u16(b + 8);
        font.underlineStyle = data[b + 10] & 0xff;
        font.underline = font.underlineStyle != 0;
        font.family = data[b + 11] & 0xff;
        font.charset = data[b + 12] & 0xff;
        font.fontName = chars(b + 16, data[b + 14] & 0xff, (data[b + 15] & 1) != 0);
        return font;
    }

    /**
     * An XF record, as BiffWriter writes it: its font and number format, protection, parent
     * style, alignment, rotation, the groups it applies, borders and fill.
     */
    private CellData xf(StyledTarget styled, int b)
    {
        CellData xf = new CellData();
        int font = u16(b);
        xf.setFont(font < fonts.size() && fonts.get(font) != null ? fonts.get(font) : fonts.isEmpty() ? null : fonts.get(0));
        xf.setNumberFormat(styled.getFormat(u16(b + 2)));
        int flags = u16(b + 4);
        xf.locked = (flags & 0x0001) != 0;
        xf.flagLo = (flags & 0x0002) != 0;
        xf.isStyle = (flags & 0x0004) != 0;
        xf.quotePrefix = (flags & 0x0008) != 0;
        int parent = flags >>> 4;
        if (!xf.isStyle && parent < xfs.size())
            xf.parent = xfs.get(parent);
        int align = data[b + 6] & 0xff;
        xf.setType((short) (align & 7));
        xf.wrapText = (align & 0x08) != 0;
        xf.rowIndex = align >> 4 & 7;
        int rotation = data[b + 7] & 0xff;
        xf.rotation = (short) (rotation == 255 ? 91 : rotation > 90 ? 90 - rotation : rotation);
        int text = data[b + 8] & 0xff;
        xf.setCount(text & 0xF);
        xf.shrinkToFit = (text & 0x10) != 0;
        xf.readingOrder = text >> 6 & 3;
        int groups = data[b + 9] & 0xFC;
        if (xf.isStyle)
            groups = ~groups & 0xFC;
        xf.flagT = (groups & 0x04) != 0;
        xf.flagU = (groups & 0x08) != 0;
        xf.flagV = (groups & 0x10) != 0;
        xf.flagW = (groups & 0x20) != 0;
        xf.flagX = (groups & 0x40) != 0;
        xf.enabled = (groups & 0x80) != 0;
        int lines = u16(b + 10);
        xf.data.leftStyle = (byte) (lines & 0xF);
        xf.data.rightStyle = (byte) (lines >> 4 & 0xF);
        xf.data.topStyle = (byte) (lines >> 8 & 0xF);
        xf.data.bottomStyle = (byte) (lines >> 12 & 0xF);
        int sides = u16(b + 12);
        xf.data.leftColor = borderColor(styled, sides & 0x7F);
        xf.data.rightColor = borderColor(styled, sides >> 7 & 0x7F);
        xf.data.showDiagonalDown = (sides & 0x4000) != 0;
        xf.data.showDiagonalUp = (sides & 0x8000) != 0;
        int more = i32(b + 14);
        xf.data.topColor = borderColor(styled, more & 0x7F);
        xf.data.bottomColor = borderColor(styled, more >> 7 & 0x7F);
        xf.data.diagonalColor = borderColor(styled, more >> 14 & 0x7F);
        xf.data.diagonalStyle = (byte) (more >> 21 & 0xF);
        int fill = u16(b + 18);
        xf.setFmtAndRanges(more >>> 26 & 0x3F, fill(styled, fill & 0x7F, 64), fill(styled, fill >> 7 & 0x7F, 65));
        return xf;
    }

    /**
     * A border colour; the automatic one (64) is none.
     */
    private static RgbColor borderColor(StyledTarget styled, int index)
    {
        return index == 64 ? null : styled.getColor(index);
    }

    private static RgbColor fill(StyledTarget styled, int index, int auto)
    {
        return index == auto ? null : styled.getColor(index);
    }

    /**
     * A SUPBOOK record: this book (0x0401), the add-in functions (0x3A01), or another book by its
     * path, followed by the names of its sheets.
     */
    private void readSupBook(StyledTarget styled, int b, int len)
    {
        int count = u16(b);
        int kind = u16(b + 2);
        if (kind == 0x0401) {
            styled.addExternBook(false, null, null);
        } else if (kind == 0x3A01) {
            styled.addExternBook(true, null, null);
        } else {
            int at = b + 2;
            String path = longString(at);
            at += stringSize(at);
            String[] names = new String[count];
            for (int i = 0; i < count && at < b + len; i++) {
                names[i] = longString(at);
                at += stringSize(at);
            }
            styled.addExternBook(false, path, names);
        }
    }

    /**
     * A NAME record: a built-in name is the one character of its id.
     */
    private void readName(StyledTarget styled, int b, int len) throws IOException
    {
        int flags = u16(b);
        int cch = data[b + 3] & 0xff;
        int size = u16(b + 4);
        int sheet = u16(b + 8);
        boolean wide = (data[b + 14] & 1) != 0;
        String name = chars(b + 15, cch, wide);
        int tokens = b + 15 + cch * (wide ? 2 : 1);
        styled.addName(name, (flags & 0x0020) != 0, sheet, (flags & 0x0001) != 0, data, tokens, size,
                b + len - tokens);
    }

    public void close()
    {
        data = null;
        strings.clear();
    }

    private void readSheet(Cells sheet, String name, int pos) throws IOException
    {
        if (pos < 0 || pos + 4 > data.length || type(pos) != BOF)
            throw new IOException("sheet " + name + " does not start with BOF");
        pos += 4 + length(pos);
        StyledCells styled = sheet instanceof StyledCells ? (StyledCells) sheet : null;
        int formulaRow = -1, formulaCol = -1;
        // the first cells of the array formulas read, as row << 8 | column
        HashSet<Integer> arrays = new HashSet<Integer>();
        // the offset, size and limit of the shared formulas' tokens, by the group's first cell
        HashMap<Integer, int[]> shared = new HashMap<Integer, int[]>();
        boolean protect = false;
        int passwordHash = 0;
        int allowed = DEFAULT_ALLOWED;
        int colWidth = -1;
        int rowHeight = -1;
        int[] window = null;
        int[] pane = null;
        int zoom = 0;
        while (pos + 4 <= data.length) {
            int type = type(pos);
            int len = length(pos);
            int b = pos + 4;
            switch (type) {
            case NUMBER:
                sheet.setNumber(u16(b), u16(b + 2), Double.longBitsToDouble(i64(b + 6)));
                break;
            case RK:
                sheet.setNumber(u16(b), u16(b + 2), rk(i32(b + 6)));
                break;
            case MULRK: {
                int row = u16(b);
                int col = u16(b + 2);
                int count = (len - 6) / 6;
                for (int i = 0; i < count; i++) {
                    sheet.setNumber(row, col + i, rk(i32(b + 4 + 6 * i + 2)));
                    setFormat(styled, row, col + i, u16(b + 4 + 6 * i));
                }
                break;
            }
            case MULBLANK: {
                int count = (len - 6) / 2;
                for (int i = 0; i < count; i++)
                    setFormat(styled, u16(b), u16(b + 2) + i, u16(b + 4 + 2 * i));
                break;
            }
            case LABEL:
                sheet.setText(u16(b), u16(b + 2), longString(b + 6));
                break;
            case LABELSST: {
                int index = i32(b + 6);
                if (index >= 0 && index < strings.size())
                    sheet.setText(u16(b), u16(b + 2), strings.get(index));
                break;
            }
            case BOOLERR:
                setBoolErr(sheet, u16(b), u16(b + 2), data[b + 6] & 0xff, data[b + 7] != 0);
                break;
            case FORMULA: {
                int row = u16(b);
                int col = u16(b + 2);
                // a cell of an array formula points at the array's first cell (tExp), whose
                // record is followed by the array's formula over its range
                boolean member = u16(b + 20) == 5 && data[b + 22] == 1;
                int array = b + len + 4;
                if (member && array <= data.length && type(array - 4) == SHRFMLA)
                    shared.put(Integer.valueOf(row << 8 | col),
                            new int[] { array + 10, u16(array + 8), length(array - 4) - 10 });
                int[] group = member ? shared.get(Integer.valueOf(u16(b + 23) << 8 | u16(b + 25))) : null;
                if (group != null) {
                    // a cell of a shared formula takes the group's tokens, whose relative
                    // references are offsets from the cell
                    if (sheet instanceof FormulaCells)
                        ((FormulaCells) sheet).setFormula(row, col, data, group[0], group[1], group[2]);
                } else if (member && array <= data.length && type(array - 4) == ARRAY) {
                    if (sheet instanceof FormulaCells)
                        ((FormulaCells) sheet).setArrayFormula(u16(array), data[array + 4] & 0xff, u16(array + 2),
                                data[array + 5] & 0xff, data, array + 14, u16(array + 12), length(array - 4) - 14);
                    arrays.add(Integer.valueOf(row << 8 | col));
                } else if (sheet instanceof FormulaCells
                        && !(member && arrays.contains(Integer.valueOf(u16(b + 23) << 8 | u16(b + 25))))) {
                    ((FormulaCells) sheet).setFormula(row, col, data, b + 22, u16(b + 20), len - 22);
                }
                // the cached result: a number, or a marker byte with 0xFFFF in the last two bytes
                if (u16(b + 12) != 0xFFFF) {
                    sheet.setNumber(row, col, Double.longBitsToDouble(i64(b + 6)));
                } else {
                    int kind = data[b + 6] & 0xff;
                    if (kind == 0) {
                        formulaRow = row;
                        formulaCol = col;
                    } else if (kind == 1 || kind == 2) {
                        setBoolErr(sheet, row, col, data[b + 8] & 0xff, kind == 2);
                    } else if (kind == 3) {
                        sheet.setText(row, col, "");
                    }
                }
                break;
            }
            case STRING:
                if (formulaRow >= 0)
                    sheet.setText(formulaRow, formulaCol, longString(b));
                formulaRow = -1;
                break;
            case PROTECT:
                protect = u16(b) != 0;
                break;
            case PASSWORD:
                passwordHash = u16(b);
                break;
            case SHEETPROTECTION:
                if (len >= 23 && u16(b + 12) == 2)
                    allowed = i32(b + 19) & 0x7FFF;
                break;
            case DEFAULTROWHEIGHT:
                rowHeight = u16(b + 2);
                break;
            case STANDARDWIDTH:
                colWidth = u16(b);
                break;
            case COLINFO:
                if (styled != null)
                    styled.setColumns(u16(b), u16(b + 2), u16(b + 4), u16(b + 6) == DEFAULT_XF ? null : xfAt(u16(b + 6)),
                            (u16(b + 8) & 0x0001) != 0, u16(b + 8) >> 8 & 7, (u16(b + 8) & 0x1000) != 0);
                break;
            case ROW: {
                int flags = u16(b + 12);
                if (styled != null)
                    styled.setRow(u16(b), u16(b + 6) & 0x7FFF, (flags & 0x40) != 0,
                            (flags & 0x80) != 0 ? xfAt(u16(b + 14) & 0xFFF) : null, (flags & 0x20) != 0, flags & 7,
                            (flags & 0x10) != 0);
                break;
            }
            case MERGEDCELLS:
                for (int i = 0; styled != null && i < u16(b); i++)
                    styled.merge(u16(b + 2 + 8 * i), u16(b + 6 + 8 * i), u16(b + 4 + 8 * i), u16(b + 8 + 8 * i));
                break;
            case WINDOW2:
                window = new int[] { u16(b), u16(b + 2), u16(b + 4), len >= 14 ? u16(b + 10) : 0,
                        len >= 14 ? u16(b + 12) : 0 };
                break;
            case SCL:
                if (u16(b + 2) != 0)
                    zoom = u16(b) * 100 / u16(b + 2);
                break;
            case PANE:
                pane = new int[] { u16(b), u16(b + 2), u16(b + 4), u16(b + 6), data[b + 8] & 0xff };
                break;
            default:
                if (styled != null)
                    styled.addRecord(type, data, b, len);
                break;
            }
            // every cell record names its cell format after its row and column
            if (type == NUMBER || type == RK || type == LABEL || type == LABELSST || type == BOOLERR
                    || type == FORMULA || type == BLANK)
                setFormat(styled, u16(b), u16(b + 2), u16(b + 4));
            pos = b + len;
            if (type == EOF)
                break;
        }
        if (styled != null && (colWidth >= 0 || rowHeight >= 0))
            styled.setDefaultSizes(colWidth, rowHeight);
        if (styled != null && protect)
            styled.setProtection(passwordHash, allowed);
        // the zoom of the SCL record, else the normal view's of WINDOW2 (0 for 100)
        if (styled != null && window != null)
            styled.setView(window[0], window[1], window[2], zoom > 0 ? zoom : window[4] > 0 ? window[4] : 100,
                    window[3], pane != null ? pane[0] : 0, pane != null ? pane[1] : 0, pane != null ? pane[2] : 0,
                    pane != null ? pane[3] : 0, pane != null ? pane[4] : -1);
    }

    private CellData xfAt(int index)
    {
        return index < xfs.size() ? xfs.get(index) : null;
    }

    private void setFormat(StyledCells sheet, int row, int col, int xf)
    {
        if (sheet != null && xfAt(xf) != null)
            sheet.setFormat(row, col, xfAt(xf));
    }

    private static void setBoolErr(Cells sheet, int row, int col, int value, boolean error)
    {
        if (error)
            sheet.setError(row, col, value);
        else
            sheet.setBoolean(row, col, value != 0);
    }

    /**
     * Puts the sheets and values into a Sheet2 workbook.
     */
    private static final class BookTarget implements Target
    {
        private final Sheet2 book;

        BookTarget(Sheet2 book)
        {
            this.book = book;
        }

        @Override
        public Cells addSheet(String name)
        {
            final SheetDrawing sheet = new SheetDrawing(book, book.getSheetCount());
            sheet.setName(name);
            book.addSheet(sheet);
            return new Cells()
            {
                @Override
                public void setNumber(int row, int col, double value)
                {
                    sheet.setCell(row, col, value, null, false);
                }

                @Override
                public void setText(int row, int col, String value)
                {
                    sheet.setCell(row, col, value, null, false);
                }

                @Override
                public void setBoolean(int row, int col, boolean value)
                {
                    sheet.setCell(row, col, Boolean.valueOf(value), null, false);
                }

                @Override
                public void setError(int row, int col, int code)
                {
                    sheet.setCell(row, col, 0.0, null, false);
                    Cell cell = sheet.getCell(row, col);
                    cell.setText(ValueBase.ERROR, null, code);
                }
            };
        }
    }

    static double rk(int rk)
    {
        double v = (rk & 2) != 0 ? (double) (rk >> 2) : Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
        return (rk & 1) != 0 ? v / 100 : v;
    }

    // ─── shared strings over CONTINUE records ───

    /**
     * Reads the strings of the SST record at pos and of the CONTINUE records after it.
     */
    private void readSst(int pos)
    {
        Segments seg = new Segments(pos);
        seg.skip(4);
        int unique = seg.i32();
        for (int i = 0; i < unique && !seg.atEnd(); i++)
            strings.add(seg.unicodeString());
    }

    /**
     * Reads across a record and the CONTINUE records that follow it.
     */
    private final class Segments
    {
        private int pos;
        private int end;
        private int next;

        Segments(int record)
        {
            pos = record + 4;
            end = pos + length(record);
            next = end;
        }

        boolean atEnd()
        {
            return pos >= end && !(next + 4 <= data.length && type(next) == CONTINUE);
        }

        /**
         * Moves into the next CONTINUE record when this one is used up.
         */
        private boolean advance()
        {
            if (pos < end)
                return true;
            if (next + 4 <= data.length && type(next) == CONTINUE) {
                pos = next + 4;
                end = pos + length(next);
                next = end;
                return true;
            }
            return false;
        }

        int u8()
        {
            return advance() ? data[pos++] & 0xff : 0;
        }

        int u16()
        {
            return u8() | (u8() << 8);
        }

        int i32()
        {
            return u16() | (u16() << 16);
        }

        void skip(int n)
        {
            for (int i = 0; i < n; i++)
                u8();
        }

        String unicodeString()
        {
            int cch = u16();
            int flags = u8();
            boolean wide = (flags & 1) != 0;
            int runs = (flags & 8) != 0 ? u16() : 0;
            int ext = (flags & 4) != 0 ? i32() : 0;
            StringBuilder sb = new StringBuilder(cch);
            while (sb.length() < cch) {
                if (pos >= end) {
                    // characters continued in the next record start with their own flag
                    if (!advance())
                        break;
                    wide = (u8() & 1) != 0;
                    continue;
                }
                sb.append((char) (wide ? u16() : u8()));
            }
            skip(4 * runs + ext);
            return sb.toString();
        }
    }

    // ─── plain fields ───

    private int type(int pos)
    {
        return u16(pos);
    }

    private int length(int pos)
    {
        return u16(pos + 2);
    }

    private int u16(int i)
    {
        return (data[i] & 0xff) | ((data[i + 1] & 0xff) << 8);
    }

    private int i32(int i)
    {
        return u16(i) | (u16(i + 2) << 16);
    }

    private long i64(int i)
    {
        return (i32(i) & 0xffffffffL) | ((long) i32(i + 4) << 32);
    }

    private String shortString(int i)
    {
        int cch = data[i] & 0xff;
        return chars(i + 2, cch, (data[i + 1] & 1) != 0);
    }

    private String longString(int i)
    {
        int cch = u16(i);
        return chars(i + 3, cch, (data[i + 2] & 1) != 0);
    }

    /**
     * The size in bytes of the string that longString reads at i.
     */
    private int stringSize(int i)
    {
        return 3 + u16(i) * ((data[i + 2] & 1) != 0 ? 2 : 1);
    }

    private String chars(int i, int cch, boolean wide)
    {
        char[] c = new char[cch];
        for (int k = 0; k < cch; k++)
            c[k] = (char) (wide ? u16(i + 2 * k) : data[i + k] & 0xff);
        return new String(c);
    }
}
