package com.selnotia.ss;

import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.io.DataSource;
import com.selnotia.spreadsheet.BiffReader;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.LoadContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;
import com.selnotia.storage.impl.StorageFactory;
import com.selnotia.util.XlsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads a binary workbook, a compound file with a BIFF8 Workbook stream, into a workbook: the
 * book is emptied, and then takes the sheets of the file, the values of their cells and the
 * formulas of formula cells.
 */
public class BookReader implements BiffReader.Target {
    public final Workbook book;
    private final DataSource source;
    private final String password;
    /** The code of the .xls format among the formula codec's file formats. */
    private static final short XLS_FORMAT = 5;
    private Storage storage;
    private StorageInputStream stream;
    private BiffReader reader;
    private int sheetsRead;
    private FormulaCodec codec;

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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) > 0) {
            bytes.write(buffer, 0, n);
        }
        storage = StorageFactory.open(new StorageInputStream(bytes.toByteArray()), Storage.READ);
        stream = storage.openStream("Workbook", Storage.READ);
        book.resetContents(true);
        sheetsRead = 0;
        codec = book.calcEngine().createCodec(book, XLS_FORMAT);
        reader = new BiffReader(this, stream, password, false, new LoadContext(password), storage);
        return reader.read();
    }

    /**
     * The compound file storage being read; null before read.
     */
    public Storage getStorage() {
        return storage;
    }

    /**
     * The first sheet of the file takes the place of the sheet an empty book has; every other one
     * is added after it.
     */
    @Override
    public BiffReader.Cells addSheet(String name) throws IOException {
        try {
            if (sheetsRead >= book.getSheetCount()) {
                book.insertSheets(book.getSheetCount(), 1);
            }
            final SheetImpl sheet = book.getSheetAt(sheetsRead++);
            sheet.setName(name);
            return new BiffReader.FormulaCells() {
                @Override
                public void setFormula(int row, int col, byte[] tokens, int offset, int size, int limit) {
                    ArrayFormula formula = (ArrayFormula) codec.parseFormula(tokens, offset, size, limit, sheet, row,
                            col, 8192);
                    sheet.getCellUsingFactory(row, col, false, true, false).setArrayFormula(formula);
                }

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

                /**
                 * The cell for a value; a formula cell set just before keeps its formula and takes
                 * the value it holds.
                 */
                private CellRecord cell(int row, int col) {
                    CellRecord cell = sheet.getCell(row, col);
                    if (cell != null && cell.hasFormula()) {
                        return cell;
                    }
                    return sheet.getCellWithDefaults(row, col, false, true, false);
                }
            };
        } catch (XlsException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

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
}
