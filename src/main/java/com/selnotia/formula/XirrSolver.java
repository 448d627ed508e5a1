/*
 * Finds the rate at which discounted cash flows sum to zero. solve stores the value and date grids
 * and brackets a sign change around the guess by doubling a width (0.01, 0.02, 0.04, …). It then
 * hands the bracket to findRoot; success puts the root in result, and failure sets errorCode 6.
 * evaluate overrides the RootFinder function. box is static, so all instances share it.
 */
package com.selnotia.formula;

import com.selnotia.math.RootFinder;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.DoubleBox;

class XirrSolver extends RootFinder
{
  private CellGrid values;
  private CellGrid dates;
  public short errorCode;
  public double result;
  private static DoubleBox box = new DoubleBox();

  public boolean solve(CellGrid values, CellGrid dates, double guess)
  {
    this.values = values;
    this.dates = dates;
    reset();

    double width = 0.01D;
    // Limits the width so that guess ± width cannot overflow a double.
    double maxWidth = Double.MAX_VALUE - Math.abs(guess);
    // Widen the interval around the guess until the value changes sign across it.
    while (true)
    {
      // Rates are clamped at -0.99999, so rate + 1 stays positive for Math.pow.
      if (evaluate(this.lower = Math.max(guess - width, -0.99999D), box))
      {
        double lowerValue = box.value;
        if ((evaluate(this.upper = Math.max(guess + width, -0.99999D), box)) && (lowerValue * box.value < 0.0D))
        {
          boolean found = findRoot(guess);
          if (found)
            this.result = this.root;
          else
            this.errorCode = 6;
          return found;
        }
      }
      width *= 2.0D;
      if (width >= maxWidth)
      {
        // When the width runs out, the search retries once from 0.1; if the guess already was 0.1,
        // it fails with error 6.
        if (guess == 0.1D) {
          this.errorCode = 6;
          return false;
        }

        guess = 0.1D;
        width = 0.01D;
      }
    }
  }

  // Present value of the cash flows at the given rate, discounted by days since the first date.
  @Override
  protected boolean evaluate(double rate, DoubleBox output)
  {
    int valueRows = this.values.getRowCount();
    int valueColumns = this.values.getColumnCount();
    int dateRows = this.dates.getRowCount();
    int dateColumns = this.dates.getColumnCount();

    int valueRow = 0;
    int dateRow = 0;
    int valueColumn = 0;
    int dateColumn = 0;
    CellValue[] valueCells = this.values.getRow(valueRow);
    CellValue[] dateCells = this.dates.getRow(dateRow);

    // Days are counted from the first date, and a date earlier than it makes evaluate return
    // false.
    int firstDate = (int)dateCells[0].number;
    double sum = 0.0D;
    while (true)
    {
      double amount = valueCells[valueColumn].number;
      int days = (int)dateCells[dateColumn].number - firstDate;
      if (days < 0) {
        return false;
      }
      // For example, 110 at 365 days and rate 0.1 contributes 110 / 1.1 = 100.
      sum += amount / Math.pow(rate + 1.0D, days / 365.0D);
      // Both grids are walked row by row in step; the loop ends when either one runs out, so extra
      // cells in the longer grid are ignored.
      if (++valueColumn >= valueColumns)
      {
        valueColumn = 0;
        if (++valueRow >= valueRows) {
          break;
        }
        valueCells = this.values.getRow(valueRow);
      }
      if (++dateColumn < dateColumns) {
        continue;
      }
      dateColumn = 0;
      if (++dateRow >= dateRows) {
        break;
      }
      dateCells = this.dates.getRow(dateRow);
    }

    output.value = sum;

    return true;
  }
}
