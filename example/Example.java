import com.selnotia.WorkBook;

/**
 * The README's example: a workbook with a formula, written as an XLSX file and read back.
 * Run from the project root after `mvn -B -q compile`:
 * java -cp target/classes example/Example.java
 */
public class Example {
  public static void main(String[] args) throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Price");
    book.setNumber(1, 0, 12.5);
    book.setNumber(2, 0, 7.5);
    book.setFormula(3, 0, "SUM(A2:A3)");
    book.writeXLSX("target/example.xlsx");

    WorkBook copy = new WorkBook();
    copy.readXLSX("target/example.xlsx");
    System.out.println(copy.getText(0, 0) + " total: " + copy.getNumber(3, 0) + " = " + copy.getFormula(3, 0));
  }
}
