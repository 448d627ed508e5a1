package com.selnotia.spreadsheet;

import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the Workbook stream of an .xls file (BIFF8) into a workbook: the sheets named by the
 * BOUNDSHEET records of the globals, and in each worksheet the values of its cells (NUMBER, RK,
 * MULRK, LABEL, LABELSST, BOOLERR, and the value a FORMULA record holds, with the STRING record
 * after it for a text). The parsed expression of a FORMULA record goes to cells that take formulas
 * ({@link FormulaCells}). Formats and objects are not read. An encrypted file
 * (FILEPASS) is refused. The sheets and values go to a {@link Target}: a Sheet2 workbook, or any
 * other workbook model that takes them.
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
    }

    private final Target book;
    private final StorageInputStream stream;
    private final String password;
    private final boolean globalsOnly;
    private final LoadContext context;
    private final Storage storage;
    private byte[] data;
    private final ArrayList<String> strings = new ArrayList<String>();

    /**
     * @param password    the password of an encrypted file; this reader cannot decrypt, so an
     *                    encrypted file is refused whatever is given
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
     * Reads the stream into the workbook; returns 0x0b for the BIFF8 it reads.
     */
    public int read() throws IOException
    {
        stream.seek(0);
        data = stream.toByteArray();
        int pos = 0;
        if (type(pos) != BOF || length(pos) < 4 || u16(pos + 4) != 0x0600)
            throw new IOException("not a BIFF8 workbook stream");

        ArrayList<Object[]> sheets = new ArrayList<Object[]>();
        // the globals
        while (pos + 4 <= data.length) {
            int type = type(pos);
            int len = length(pos);
            int body = pos + 4;
            if (type == FILEPASS)
                throw new IOException("encrypted workbooks are not supported");
            if (type == BOUNDSHEET) {
                int offset = i32(body);
                int kind = data[body + 5] & 0xff;
                String name = shortString(body + 6);
                sheets.add(new Object[] { Integer.valueOf(offset), Integer.valueOf(kind), name });
            } else if (type == SST) {
                readSst(pos);
            }
            pos = body + len;
            if (type == EOF)
                break;
        }

        for (Object[] s : sheets) {
            Cells sheet = book.addSheet((String) s[2]);
            // only worksheets (kind 0) have cells this reader knows
            if (!globalsOnly && ((Integer) s[1]).intValue() == 0)
                readSheet(sheet, (String) s[2], ((Integer) s[0]).intValue());
        }
        return BIFF8;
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
        int formulaRow = -1, formulaCol = -1;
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
                for (int i = 0; i < count; i++)
                    sheet.setNumber(row, col + i, rk(i32(b + 4 + 6 * i + 2)));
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
                if (sheet instanceof FormulaCells)
                    ((FormulaCells) sheet).setFormula(row, col, data, b + 22, u16(b + 20), len - 22);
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
            default:
                break;
            }
            pos = b + len;
            if (type == EOF)
                break;
        }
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

    private String chars(int i, int cch, boolean wide)
    {
        char[] c = new char[cch];
        for (int k = 0; k < cch; k++)
            c[k] = (char) (wide ? u16(i + 2 * k) : data[i + k] & 0xff);
        return new String(c);
    }
}
