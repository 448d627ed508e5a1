/*
 * Counts the cells of a range that meet a criterion and, at the same offset, meet every further
 * criteria range and criterion pair. The first criterion may be an array. In that case the range
 * is scanned once per array entry, each count is written back into that entry, and the result
 * takes the array's shape.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

public class CountIfsFunction extends FormulaFunc
{
  byte mode;
  
  CountIfsFunction()
  {
    CountIfsFunction func = new CountIfsFunction((byte)0, "CountIFS", 2, 255);
    func.setAllRefArgs();
    func.setAllNeedsReference();
    func.resetNeedsReference(2);
    func.resetNeedsReference(4);
    func.resetNeedsReference(6);
    func.m_writeFlags = 12320; 
  }
  
  public CountIfsFunction(byte mode, String name, int minArgs, int maxArgs)
  {
    super(name, true, 255, minArgs, maxArgs, (short)-1);
    this.mode = mode;
    initNewFuncNum(481);
  }
  
  public void evaluate(Evaluator eval, int ptgAttr)
  {
    Operand result = eval.currentOperand();
    Operand rangeArg = result;
    Operand firstCriteria;
    Operand op = firstCriteria = result.next();
    
    boolean isCriteriaArray = op.isArray();
    // When the array is the same grid as rangeData, or is absent, a new grid is made first, so
    // counts written into entries later land in that grid rather than in rangeData.
    if (isCriteriaArray && op.isConstantArray())
    {
      if (op.rangeData == op.array || op.array == null)
        op.array = new CellGrid();
      op.array.copyFrom(op.rangeData);
    }

    op.resolve(eval);
    if ((isCriteriaArray || op.isNumber() || op.isText() || op.isBoolean()) && rangeArg.isRange()
        && (ptgAttr < 3 || result.isRange() && result.getFirstRow() + result.getRowCount() <= 1048576
            && result.getFirstCol() + result.getColCount() <= 16384) && ptgAttr < 3)
    {
      result.copyRange(rangeArg);  
    }

    int count = 0;

    CellValue entry = result;
    // A second matcher serves the further pairs, because eval.criteria stays set to the first
    // criterion for the whole scan of the range.
    CriteriaMatcher matcher = new CriteriaMatcher(com.selnotia.util.FormatEnv.of(eval.getWorkbook().getContext()));
    int row, column, argsLeft;
    for (row = 0; row < (isCriteriaArray ? op.array.getRowCount() : 1); row++)
    {
      for (column = 0; column < (isCriteriaArray ? op.array.getColCount() : 1); column++)
      {
        if (isCriteriaArray)
          op.assign(entry = op.array.get(row, column));
        else
          entry = result;
        op.resolve(eval);

        // Each criterion starts from zero; its entry reads 0 unless a match is found.
        count = 0;
        entry.setNumber(0.0);
        // A reference to an empty cell as criterion matches nothing, as in SUMIFS.
        if (op.isEmpty())
          continue;
        
        Operand criteriaArg;
        eval.rangeIterator.init(rangeArg.sheet, rangeArg.getFirstRow(), rangeArg.getFirstCol(), rangeArg.getLastRow(), rangeArg.getLastCol());
        if (eval.rangeIterator.start())
        {
          eval.criteria.setCriteria(op);
          evalNextCount:
          do 
          {            
            if (eval.criteria.matches(eval.rangeIterator.cell, eval.legacyMode))
            {
              int diffRow = eval.rangeIterator.row - rangeArg.getFirstRow();
              int diffCol = eval.rangeIterator.col - rangeArg.getFirstCol();

              criteriaArg = firstCriteria;
              // ptgAttr is the argument count, so ptgAttr - 2 further operands remain. With 6
              // arguments, argsLeft goes 4 then 2, checking two more pairs, and stops at 0.
              for (argsLeft = ptgAttr - 2; argsLeft > 1;)
              {
                argsLeft -= 2;
                // each further pair is a criteria range followed by its criteria
                Operand criteriaRange = criteriaArg.next();
                criteriaArg = criteriaRange.next();
                criteriaArg.resolve(eval);

                matcher.setCriteria(criteriaArg);

                // The cell at the same row and column offset in each criteria range is tested; a
                // missing cell counts as no match, and continue moves the iterator on to the next
                // cell.
                CellRecord cell = criteriaRange.sheet.getCell(criteriaRange.getFirstRow() + diffRow, criteriaRange.getFirstCol() + diffCol);

                // enumerate to the next answer, current does not match
                if (cell == null || !matcher.matches(cell, eval.legacyMode))
                  continue evalNextCount;
              }

              // increment answer, current arguments all match
              ++count;
            }
          } 
          while (eval.rangeIterator.next());
        }
        if (count != 0)
          entry.number = count;
      }
    }

    if (count != 0)
      entry.number = count;

    // The result becomes the criteria array's size and takes its per-entry counts.
    if (isCriteriaArray)
    {
      result.resizeArray(op.array.getRowCount(), op.array.getColCount());
      result.array.copyFrom(op.array);
    }
  }
}
