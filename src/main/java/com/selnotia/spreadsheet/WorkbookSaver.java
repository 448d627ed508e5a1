/*
 * Writes a workbook into a new compound storage. save flushes a changed VBA project, copies
 * entries from the macro source storage when there is one, then writes the Workbook stream with
 * BiffWriter. close should follow save, since it closes the storage and any seekable wrapper the
 * constructor made.
 */
package com.selnotia.spreadsheet;

import com.selnotia.storage.BufferedSeekableStream;
import com.selnotia.storage.SeekableOutputStream;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;
import com.selnotia.storage.StorageOutputStream;
import com.selnotia.storage.Streams;
import com.selnotia.storage.impl.StorageFactory;
import com.selnotia.util.BookSaver;

public class WorkbookSaver extends BookSaver {
  Sheet2 book;

  short codePage;


  String fileName;


  final Storage storage;


  final SeekableOutputStream outStorage;


  public WorkbookSaver(Sheet2 book, StorageOutputStream stream, String fileName, short codePage)
    throws Exception {
    this.book = book;

    StorageOutputStream ssStream = stream;

    // Storage creation needs a seekable stream, so a non-seekable one is wrapped; outStorage keeps
    // the wrapper only when this constructor made one.
    if (!ssStream.isSeekable() || !(ssStream instanceof SeekableOutputStream))
      ssStream = new BufferedSeekableStream(ssStream);

    storage = StorageFactory.create((SeekableOutputStream)ssStream, 18);

    outStorage = ssStream != stream ? (SeekableOutputStream)ssStream
      : null;

    this.fileName = fileName;

    this.codePage = codePage;
  }

  private void flushVbaProject()
    throws Exception {

    if (book.isVbaChanged())
      book.getVbaProjectWriter().flush();

  }


  public boolean save()
    throws Exception {

    flushVbaProject();

    boolean hasVbaProjCur = false;
    StorageInputStream vbanstream = null;
    Storage vbans = null;
    boolean copying = false;
    // Entries are copied only when both the project and the VBA source are present and have
    // content.
    boolean hasMacro = (book.vbaProject != null)
      && book.vbaProject.hasContent()
      && book.getVbaSource() != null
      && book.getVbaSource().hasContent();

    if (hasMacro) {
      vbanstream = Streams.open(book.getVbaSource(), book
        .getStreamKey(true));
      try {
        vbans = StorageFactory.open(vbanstream, 16);

        // the source must hold a Workbook stream, else nothing is copied
        vbans.openStream("Workbook", 16).close();
        copying = true;
        try {
          vbans.openStorage("_VBA_PROJECT_CUR", 16).close();
          hasVbaProjCur = true;
        } catch (Exception e) {
          hasVbaProjCur = false;
        }

        // copy the remaining entries

        String[] storageNames = vbans.listEntries();
        for (int i = 0; i < storageNames.length; i++) {
          String name = storageNames[i];

          // Summary streams are left out when the book has its own summary info, and Book,
          // Workbook and the two named entries after them are skipped; everything else is copied
          // under the same name.
          if (book.hasSummaryInfo && (name
            .equalsIgnoreCase("\005SummaryInformation") || name
            .equalsIgnoreCase("\005DocumentSummaryInformation"))) {
            continue;
          }
          
          if (name.equalsIgnoreCase("Book") || name.equalsIgnoreCase("Workbook") || name.equalsIgnoreCase("_SX_DB") || name.equalsIgnoreCase("_SX_DB_CUR"))
            continue;
          vbans.copyEntry(name, storage, name, 1);
        }

      } catch (Exception ex) {
        // If the source storage opened but lacks a Workbook stream, the exception is swallowed and
        // save goes on without copied entries. A failure opening the storage, or one after copying
        // began, is rethrown.
        if (vbans == null || copying)
          throw ex;
      } finally {
        if (vbans != null)
          vbans.close();
        if (vbanstream != null)
          vbanstream.close();
      }

    }

    StorageOutputStream wstream = storage.createStream("Workbook", 18);

    boolean os;
    try {
      BiffWriter writer = new BiffWriter(book, storage, wstream, false, false,
        hasVbaProjCur, fileName, codePage);

      try {
        writer.write();

        // A writer that reports failure makes save print a dot and return false; the writer and
        // the stream are closed either way.
        os = !writer.hasFailed();
      } finally {
        writer.close();
      }
    } finally {
      wstream.close();
    }

    if (!os)
      System.out.print(".");

    return os;

  }

  public void close()
    throws Exception {
    storage.close();
    if (outStorage != null)
      outStorage.close();
  }

}
