package com.selnotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Formulas keep their operators: each is read as the operator it is and written back in place,
 * prefix, infix and postfix, with the reference operators.
 */
public class WorkBookFormulaOperatorsTest {

  @Test
  public void formulasKeepTheirOperators() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 3);
    book.setNumber(0, 1, 4);
    book.setNumber(0, 2, 50);
    String[] formulas = { "A1+B1*2-C1%", "-A1^2", "(A1+B1)/2", "A1&\"X\"", "A1<>B1", "A1>=B1", "A1<=B1",
        "SUM(A1:C1)", "A1:B1 B1:C1" };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(1, i, formulas[i]);
      assertEquals(formulas[i], book.getFormula(1, i));
    }
  }

  @Test
  public void averageIfWithNoMatchingCellIsDivideByZero() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setNumber(1, 0, 2);
    book.setNumber(2, 0, 3);
    book.setFormula(0, 2, "AVERAGEIF(A1:A3,\">5\")");
    book.setFormula(1, 2, "AVERAGEIF(A1:A3,\">5\",A1:A3)");
    book.setFormula(2, 2, "AVERAGEIF(A1:A3,\">1\",A1:A3)");
    assertEquals("#DIV/0!", book.getText(0, 2));
    assertEquals("#DIV/0!", book.getText(1, 2));
    assertEquals("2.5", book.getText(2, 2));
  }
}
