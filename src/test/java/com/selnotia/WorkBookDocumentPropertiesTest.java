/*
 * Round-trips document properties through a second WorkBook: each test sets built-in fields and
 * custom name/value pairs on one book, writes it to a temporary file, reads that file into a fresh
 * book and compares the values there. The loops run the same checks for two cases each, XLS then
 * XLSX, and an XLS file written plainly then with a password. The XLSB test does the same with a
 * title, a company and one custom text value.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.selnotia.encryption.CustomPropertySet;

/**
 * Built-in and custom document properties kept through XLS, XLSX and XLSB files.
 */
public class WorkBookDocumentPropertiesTest {

  @Test
  public void propertiesOfBothSectionsAndCustomOnesSurviveXlsAndXlsx() throws Exception {
    // False writes and reads an .xls file through write/read, true an .xlsx file through
    // writeXLSX/readXLSX; the temporary file's suffix follows the same flag.
    for (boolean xlsx : new boolean[] {false, true}) {
      WorkBook book = new WorkBook();
      book.setNumber(0, 0, 1);
      book.getBuiltInDocumentProperties().setAuthor("Ada Lind");
      book.getBuiltInDocumentProperties().setCompany("Lind & Co");
      book.getBuiltInDocumentProperties().setManager("Kim Berg");
      book.getBuiltInDocumentProperties().setWordCount(412);
      book.getCustomDocumentProperties().setPropertyValue("Client", "Norrland AB");
      // The revision is stored as an Integer but is only cast to Number when read back, so the
      // check compares its intValue rather than the object itself.
      book.getCustomDocumentProperties().setPropertyValue("Revision", Integer.valueOf(7));
      File file = File.createTempFile("properties", xlsx ? ".xlsx" : ".xls");
      // deleteOnExit removes the file only when the JVM exits, so every pass of the loop leaves
      // its own file until then.
      file.deleteOnExit();
      WorkBook read = new WorkBook();
      if (xlsx) {
        book.writeXLSX(file.getPath());
        read.readXLSX(file.getPath());
      } else {
        book.write(file.getPath());
        read.read(file.getPath());
      }
      assertEquals("Ada Lind", read.getBuiltInDocumentProperties().getAuthor());
      assertEquals("Lind & Co", read.getBuiltInDocumentProperties().getCompany());
      assertEquals("Kim Berg", read.getBuiltInDocumentProperties().getManager());
      assertEquals(412, read.getBuiltInDocumentProperties().getWordCount());
      CustomPropertySet custom = read.getCustomDocumentProperties();
      assertEquals("Norrland AB", custom.getPropertyValue("Client"));
      assertEquals(7, ((Number) custom.getPropertyValue("Revision")).intValue());
    }
  }

  @Test
  public void customPropertyTextOutsideWindows1252SurvivesPlainAndRc4Xls() throws Exception {
    // Null takes the write/read pair without a password, "secret" the overloads that take it;
    // reading back uses the same password that was written.
    for (String password : new String[] {null, "secret"}) {
      WorkBook book = new WorkBook();
      book.setNumber(0, 0, 1);
      // Omega and Sigma lie outside Windows-1252 while the accented letters lie inside it, so both
      // a property name and a value mix the two kinds of character.
      book.getCustomDocumentProperties().setPropertyValue("Owner", "Team \u03a9");
      book.getCustomDocumentProperties().setPropertyValue("\u00c4gare \u03a3", "Caf\u00e9");
      File file = File.createTempFile("properties", ".xls");
      file.deleteOnExit();
      WorkBook read = new WorkBook();
      if (password == null) {
        book.write(file.getPath());
        read.read(file.getPath());
      } else {
        book.write(file.getPath(), password);
        read.read(file.getPath(), password);
      }
      assertEquals("Team \u03a9", read.getCustomDocumentProperties().getPropertyValue("Owner"));
      assertEquals("Caf\u00e9", read.getCustomDocumentProperties().getPropertyValue("\u00c4gare \u03a3"));
    }
  }

  @Test
  public void builtInAndCustomPropertiesSurviveXlsb() throws Exception {
    // Only the binary format is checked here, with a title in place of the author alongside the
    // company and one custom text value.
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.getBuiltInDocumentProperties().setTitle("Quarter");
    book.getBuiltInDocumentProperties().setCompany("Lind & Co");
    book.getCustomDocumentProperties().setPropertyValue("Client", "Norrland AB");
    File file = File.createTempFile("properties", ".xlsb");
    file.deleteOnExit();
    book.writeXLSB(file.getPath());
    WorkBook read = new WorkBook();
    read.readXLSB(file.getPath());
    assertEquals("Quarter", read.getBuiltInDocumentProperties().getTitle());
    assertEquals("Lind & Co", read.getBuiltInDocumentProperties().getCompany());
    assertEquals("Norrland AB", read.getCustomDocumentProperties().getPropertyValue("Client"));
  }
}
