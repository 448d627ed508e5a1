package com.selnotia.ss;

import com.selnotia.formula.FormulaCodec;
import com.selnotia.io.DataSink;
import com.selnotia.spreadsheet.BiffWriter;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.storage.BufferedSeekableStream;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageOutputStream;
import com.selnotia.storage.impl.StorageFactory;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a workbook as a binary workbook, a compound file with a BIFF8 Workbook stream: its
 * sheets, the values of their cells and the formulas of formula cells. A password asks for an
 * encrypted file, which the BIFF8 writer refuses.
 */
public class BookWriter implements BiffWriter.Source {
    /** The code of the .xls format among the formula codec's file formats. */
    private static final short XLS_FORMAT = 5;
    public final Workbook book;
    private final BufferedSeekableStream out;
    private final Storage storage;
    private final String password;

    public BookWriter(Workbook book, final DataSink sink, String password, short flags) {
        this.book = book;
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
    }

    /**
     * Writes the Workbook stream; false when the writer failed.
     */
    public boolean write() throws IOException {
        StorageOutputStream stream = storage.createStream("Workbook", Storage.READ_WRITE);
        BiffWriter writer = new BiffWriter(this, storage, stream, password != null, false, false,
                book.getBookName(), (short) 1200);
        try {
            writer.write();
        } finally {
            writer.close();
            stream.close();
        }
        return !writer.hasFailed();
    }

    /**
     * Writes the compound file to the sink.
     */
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
    public void visitCells(int index, BiffWriter.CellVisitor visitor) {
        SheetImpl sheet = book.getSheetAt(index);
        FormulaCodec codec = null;
        for (int row = sheet.getFirstRowIndex(); row <= sheet.getLastRowIndex(); row++) {
            CellRow cells = sheet.getRow(row);
            if (cells == null) {
                continue;
            }
            for (int col = cells.getMinIndex(); col <= cells.getLastIndex(); col++) {
                CellRecord cell = cells.getCell(col);
                if (cell == null) {
                    continue;
                }
                if (cell.hasFormula()) {
                    if (codec == null) {
                        codec = book.calcEngine().createCodec(book, XLS_FORMAT);
                    }
                    codec.writeFormula(cell.getOwner(), 0, 0, 0, 2048);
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
                    visitor.formula(row, col, value, codec.getBuffer(), codec.getFormulaLength(), codec.getRecordSize());
                } else if (cell.isNumber()) {
                    visitor.number(row, col, cell.getNumber());
                } else if (cell.isString()) {
                    visitor.text(row, col, cell.text);
                } else if (cell.isBoolean()) {
                    visitor.bool(row, col, cell.getBoolean());
                } else if (cell.isError()) {
                    visitor.error(row, col, CellRecord.toFileCode(cell.getErrorCode()));
                } else {
                    visitor.blank(row, col);
                }
            }
        }
    }
}
