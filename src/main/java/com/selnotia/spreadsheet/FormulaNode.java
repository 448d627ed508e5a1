/*
 * A Bound node that resolves to a Formula for a given sheet.
 */
package com.selnotia.spreadsheet;

public interface FormulaNode extends Bound {

    void setUsed();

    boolean sameAs(FormulaNode other);

    Formula resolve(Sheet2 sheet);

    String getName();
}
