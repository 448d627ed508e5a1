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

  public boolean solve(CellGrid paramValues, CellGrid paramDates, double paramGuess)
  {
    this.values = paramValues;
    this.dates = paramDates;
    reset();

    double d1 = 0.01D;
    // Keeps guess + width finite.
    double d2 = Double.MAX_VALUE - Math.abs(paramGuess);
    // Widen the interval around the guess until the value changes sign across it.
    while (true)
    {
      // Both ends are clamped at -0.99999 so that 1 + rate stays positive in the power.
      if (evaluate(this.lower = Math.max(paramGuess - d1, -0.99999D), box))
      {
        double d3 = box.value;
        // The root is searched only when the two ends give opposite signs.
        if ((evaluate(this.upper = Math.max(paramGuess + d1, -0.99999D), box)) && (d3 * box.value < 0.0D))
        {
          boolean bool = findRoot(paramGuess);
          if (bool)
            this.result = this.root;
          else
            this.errorCode = 6;
          return bool;
        }
      }
      d1 *= 2.0D;
      if (d1 >= d2)
      {
        // When the width runs out, the search restarts once from 0.1. A second failure, or a first
        // failure with guess 0.1, gives error 6.
        if (paramGuess == 0.1D) {
          this.errorCode = 6;
          return false;
        }

        paramGuess = 0.1D;
        d1 = 0.01D;
      }
    }
  }

  // Present value of the cash flows at the given rate, discounted by days since the first date.
  @Override
  protected boolean evaluate(double paramDouble, DoubleBox paramBox)
  {
    int i = this.values.getRowCount();
    int j = this.values.getColumnCount();
    int k = this.dates.getRowCount();
    int m = this.dates.getColumnCount();

    int n = 0;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    CellValue[] arrayOfValues = this.values.getRow(n);
    CellValue[] arrayOfDates = this.dates.getRow(i1);

    // Days count from the first date, and a date earlier than it fails the evaluation. For
    // example, 100 at day 365 with rate 0.1 adds 100 / 1.1 ≈ 90.91.
    int i4 = (int)arrayOfDates[0].number;
    double d1 = 0.0D;
    while (true)
    {
      double d2 = arrayOfValues[i2].number;
      int i5 = (int)arrayOfDates[i3].number - i4;
      if (i5 < 0) {
        return false;
      }
      d1 += d2 / Math.pow(paramDouble + 1.0D, i5 / 365.0D);
      // Values and dates are walked row by row in step, each wrapping at its own width; the sum
      // stops when either runs out.
      if (++i2 >= j)
      {
        i2 = 0;
        if (++n >= i) {
          break;
        }
        arrayOfValues = this.values.getRow(n);
      }
      if (++i3 < m) {
        continue;
      }
      i3 = 0;
      if (++i1 >= k) {
        break;
      }
      arrayOfDates = this.dates.getRow(i1);
    }

    paramBox.value = d1;

    return true;
  }
}
