package com.selnotia.spreadsheet;

import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Writes a workbook as the Workbook stream of an .xls file (BIFF8): the globals (fonts, the
 * default cell formats, the shared strings and a BOUNDSHEET for each sheet) and then each sheet
 * with its cell values: numbers, texts, booleans and errors. A formula cell is written as a
 * FORMULA record with its parsed expression and the value it holds. Every cell gets the default cell format (XF 15). Cells beyond row 65535 or
 * column 255, which BIFF8 cannot hold, are left out and counted in getSkippedCells. The sheets
 * and values come from a {@link Source}: a Sheet2 workbook, or any other workbook model that
 * hands them over.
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
    static final int NUMBER = 0x0203;
    static final int LABELSST = 0x00FD;
    static final int BOOLERR = 0x0205;
    static final int BLANK = 0x0201;
    static final int FORMULA = 0x0006;
    static final int STRING = 0x0207;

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
     * Takes the cells of a sheet with their values.
     */
    public interface CellVisitor
    {
        void number(int row, int col, double value);

        void text(int row, int col, String value);

        void bool(int row, int col, boolean value);

        /**
         * An error value by its code in the file: 0x00 #NULL!, 0x07 #DIV/0!, 0x0F #VALUE!,
         * 0x17 #REF!, 0x1D #NAME?, 0x24 #NUM!, 0x2A #N/A.
         */
        void error(int row, int col, int code);

        /**
         * A cell without a value.
         */
        void blank(int row, int col);

        /**
         * A formula cell: its parsed expression, size bytes of tokens and then the extra data
         * (array values) up to length, and the value last calculated: a Double, a String, a
         * Boolean, an Integer error code as for error, or null for none.
         */
        void formula(int row, int col, Object value, byte[] tokens, int size, int length);
    }

    private final Source book;
    private final Storage storage;
    private final StorageOutputStream out;
    private final boolean encrypted;
    private final boolean globalsOnly;
    private final boolean hasVbaProject;
    private final String fileName;
    private final short codePage;
    private boolean failed;
    private int skippedCells;

    private final ArrayList<String> strings = new ArrayList<String>();
    private final Map<String, Integer> stringIndex = new HashMap<String, Integer>();
    private int stringRefs;

    /**
     * @param storage       the compound file the stream belongs to
     * @param out           the Workbook stream
     * @param encrypted     whether the file is to be encrypted, which this writer cannot do: the
     *                      write then fails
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
        if (encrypted) {
            failed = true;
            throw new IOException("writing encrypted .xls files is not supported: " + fileName);
        }
        try {
            int count = book.getSheetCount();
            byte[][] sheets = new byte[count][];
            for (int i = 0; i < count; i++)
                sheets[i] = sheetStream(i, i == 0);

            Records globals = new Records();
            int[] boundSheetAt = new int[count];
            globals.add(BOF, bof(0x0005));
            globals.add(CODEPAGE, le16(1200));
            globals.add(WINDOW1, window1());
            for (int i = 0; i < 4; i++)
                globals.add(FONT, font());
            for (int i = 0; i <= DEFAULT_XF; i++)
                globals.add(XF, xf(i));
            globals.add(STYLE, new byte[] { 0, (byte) 0x80, 0, (byte) 0xFF });
            if (hasVbaProject)
                globals.add(OBJPROJ, new byte[0]);
            for (int i = 0; i < count; i++) {
                boundSheetAt[i] = globals.size() + 4;
                globals.add(BOUNDSHEET, boundSheet(book.getSheetName(i)));
            }
            writeSst(globals);
            globals.add(EOF, new byte[0]);

            byte[] head = globals.toByteArray();
            int position = head.length;
            for (int i = 0; i < count; i++) {
                putLe32(head, boundSheetAt[i], position);
                position += sheets[i].length;
            }
            out.write(head, 0, head.length);
            for (int i = 0; i < count; i++)
                out.write(sheets[i], 0, sheets[i].length);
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
        r.add(DIMENSIONS, dim);
        r.addAll(cells.records);
        r.add(WINDOW2, window2(first));
        r.add(EOF, new byte[0]);
        return r.toByteArray();
    }

    /**
     * The cell records of a sheet and the bounds of its cells.
     */
    private final class CellRecords implements CellVisitor
    {
        final Records records = new Records();
        int firstRow = Integer.MAX_VALUE, lastRow = -1, firstCol = Integer.MAX_VALUE, lastCol = -1;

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
        public void number(int row, int col, double value)
        {
            if (!fits(row, col))
                return;
            byte[] d = cellHead(row, col, 14);
            long bits = Double.doubleToLongBits(value);
            for (int i = 0; i < 8; i++)
                d[6 + i] = (byte) (bits >>> (8 * i));
            records.add(NUMBER, d);
        }

        @Override
        public void text(int row, int col, String value)
        {
            if (!fits(row, col))
                return;
            byte[] d = cellHead(row, col, 10);
            putLe32(d, 6, stringId(value == null ? "" : value));
            records.add(LABELSST, d);
        }

        @Override
        public void bool(int row, int col, boolean value)
        {
            boolErr(row, col, value ? 1 : 0, false);
        }

        @Override
        public void error(int row, int col, int code)
        {
            boolErr(row, col, code, true);
        }

        private void boolErr(int row, int col, int value, boolean error)
        {
            if (!fits(row, col))
                return;
            byte[] d = cellHead(row, col, 8);
            d[6] = (byte) value;
            d[7] = (byte) (error ? 1 : 0);
            records.add(BOOLERR, d);
        }

        @Override
        public void blank(int row, int col)
        {
            if (fits(row, col))
                records.add(BLANK, cellHead(row, col, 6));
        }

        @Override
        public void formula(int row, int col, Object value, byte[] tokens, int size, int length)
        {
            if (!fits(row, col))
                return;
            byte[] d = cellHead(row, col, 22 + length);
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
            if (value instanceof String)
                records.add(STRING, longString((String) value));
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
                        visitor.number(rw, col, cell.number);
                        break;
                    case ValueBase.TEXT:
                        visitor.text(rw, col, cell.text == null ? "" : cell.text.toString());
                        break;
                    case ValueBase.BOOLEAN:
                        visitor.bool(rw, col, (byte) cell.number != 0);
                        break;
                    case ValueBase.ERROR:
                        visitor.error(rw, col, (byte) cell.number);
                        break;
                    default:
                        visitor.blank(rw, col);
                    }
                }
            }
        }
    }

    private static byte[] cellHead(int row, int col, int length)
    {
        byte[] d = new byte[length];
        putLe16(d, 0, row);
        putLe16(d, 2, col);
        putLe16(d, 4, DEFAULT_XF);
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

    private static byte[] window2(boolean selected)
    {
        byte[] d = new byte[18];
        // gridlines, headers, zeros, automatic grid colour, outline symbols; the first sheet is
        // selected and shown
        putLe16(d, 0, 0x00B6 | (selected ? 0x0600 : 0));
        putLe32(d, 6, 64);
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

    private static byte[] boundSheet(String name)
    {
        if (name.length() > 31)
            name = name.substring(0, 31);
        boolean wide = needsWide(name);
        byte[] d = new byte[8 + name.length() * (wide ? 2 : 1)];
        d[4] = 0;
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
