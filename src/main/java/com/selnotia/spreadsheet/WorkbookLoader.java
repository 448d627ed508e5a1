/*
 * Reads a workbook from a compound storage stream. The constructor rewinds the stream and opens
 * the storage, load reads the Workbook stream with BiffReader and returns the version it reports,
 * and close releases the storage. Call load before close.
 */
package com.selnotia.spreadsheet;

import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;
import com.selnotia.storage.impl.StorageFactory;
import com.selnotia.util.BookLoader;

import java.io.IOException;

class WorkbookLoader
  implements BookLoader {
  final LoadContext context;
  Sheet2 book;
  int biffVersion = 0x0b;
  final Storage storage;

  public WorkbookLoader(Sheet2 book, StorageInputStream stream, LoadContext context)
    throws Exception {
    this.book = book;
    this.context = context;
    stream.seek(0);
    storage = StorageFactory.open(stream, 16);

  }

  int load()
    throws Exception {
    // ore stays true until endLoad returns, so the finally block marks the book empty again when
    // any load step throws.
    boolean ore = true;

    StorageInputStream stream = openWorkbookStream();
    BiffReader reader = null;

    try {
      book.setEmpty(false);
      book.beginLoad();
      reader = new BiffReader(book, stream, null, false, context, storage);

      biffVersion = reader.read();

      book.endLoad();

      ore = false;

      // fall back to the book's VBA source when the reader set no project
      if (book.vbaProject == null)
        book.vbaProject = book.getVbaSource();
      return biffVersion;
    } catch (Exception e) {
      throw e;
    } finally {
      if (reader != null)
        reader.close();

      stream.close();

      if (ore)
        book.setEmpty(true);
    }

  }

  StorageInputStream openWorkbookStream()
    throws Exception {
    try {

      // Resets the version before opening. When Workbook is missing, a Book stream is probed only
      // to choose the message, and either way an IOException is thrown.
      biffVersion = 0x0b;
      return storage.openStream("Workbook", 16);
    } catch (Exception e) {
      boolean isExcel95 = false;

      try {
        StorageInputStream bstream = storage.openStream("Book", 16);
        if (bstream != null) {
          isExcel95 = true;
          bstream.close();
        }
      } catch (Exception ex2) {
      }

      if (isExcel95)
        throw new IOException("unsupport excel95 format");
      else
        throw new IOException(
          "Element(workbook) not found");

    }
  }

  void close()
    throws Exception {
    storage.close();
  }

}
