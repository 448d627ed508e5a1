/*
 * Averages the cells that meet a criterion, writing each result into an operand instead of
 * returning it. Three operands come in a chain: the range to test, the criteria, and an optional
 * average range, which takes the test range's bounds when only two arguments are given. A scalar
 * criterion produces one average, stored in the range operand. An array criterion is worked
 * through element by element, each element holding its own average, and the finished array is
 * copied into the range operand.
 */
package com.selnotia.formula;

public class AverageIfFunction
  extends FormulaFunc
{
  byte type;

  AverageIfFunction()
  {
    // Defaults to type 0 and two to three arguments, so the average range can be left out.
    this((byte)0, "AverageIF", 1073742168, 2, 3);
    setAllRefArgs();
    m_writeFlags = 12320;
  }

  public AverageIfFunction(byte type, String name, int id, int minArgs, int maxArgs) {
    super(name, true, 255, minArgs, maxArgs, (short)-1);
    initNewFuncNum(483);
    this.type = type;
  }

  @Override
  public void evaluate(Evaluator evaluator, int argCount) {
    Operand range = evaluator.nextOperand();
    Operand criteria = range.nextOperand();
    Operand averageRange = criteria.nextOperand();


    // An array criterion gives one average per element; a scalar criterion gives a single pass
    // through the loops below.
    boolean matrix = criteria.isArray();

    if ((matrix) && (criteria.isDynamicArray())) {
      // A dynamic array is copied out, so results written into elements leave sourceArray intact.
      if ((criteria.sourceArray == criteria.array) || (criteria.array == null)) criteria.array = new com.selnotia.util.CellGrid();
      criteria.array.copyFrom(criteria.sourceArray);
    }
    criteria.resolve(evaluator);

    // Returns error 3, unless the range already holds an error, when any of these holds: a scalar
    // criterion is not a number, text or boolean; the first argument is not a range; or a third
    // argument is not a range or runs past 1073741824 rows or 32768 columns.
    if (((!matrix) && (!criteria.isNumber()) && (!criteria.isText()) && (!criteria.isBool()))
      || (!range.isRange()) || ((argCount >= 3) && (
      (!averageRange.isRange()) || (averageRange
      .getRow1() + averageRange.getRowSpan() > 1073741824) || (averageRange
      .getCol1() + averageRange.getColSpan() > 32768))))
    {
      if (!range.isError()) range.setErrorCode((short)3);
      return;
    }
    else if (argCount < 3) averageRange.copyRange(range);

    // Receives the running sum and then the average: the range operand for a scalar criterion, or
    // the current array element.
    com.selnotia.util.CellValue target = range;
    for (int j = 0; j < (matrix ? criteria.array.getRowCount() : 1); j++) {
      for (int k = 0; k < (matrix ? criteria.array.getColCount() : 1); k++) {
        int count = 0;
        if (matrix) {
          com.selnotia.util.CellValue element = criteria.array.get(j, k);
          target = element;
          // Loads the element into criteria, so the criteria test below runs the same way for
          // array and scalar criteria.
          criteria.load(element);
        } else {
          target = range;
        }
        criteria.resolve(evaluator);
        // Starts at 0. With no numeric match, count stays 0 and the result is error 2.
        target.setNumber(0.0D);
        if ((criteria.isNumber()) || (criteria.isText()) || (criteria.isBool())) {
          // Walks every cell of the test range; only cells that pass the criteria read from the
          // average range.
          evaluator.cellIter.init(range.sheet, range.getRow1(), range
            .getCol1(), range.getRow2(), range.getCol2());
          if (evaluator.cellIter.hasCells()) {
            evaluator.criteriaTest.setCriteria(criteria);
            do {
              // For example, a test range starting at B2 with an average range starting at D5
              // pairs a match at B4 with D7.
              if (evaluator.criteriaTest.matches(evaluator.cellIter.position, evaluator.legacyMode))
              {
                // the matching cell at the same offset within the average range
                com.selnotia.spreadsheet.CellRecord cell = averageRange.sheet.getCell(averageRange
                  .getRow1() + (evaluator.cellIter.row - range.getRow1()), averageRange
                  .getCol1() + (evaluator.cellIter.col - range.getCol1()));
                // Missing and non-numeric cells add nothing to the sum or the count; an error cell
                // ends the scan and becomes this element's result.
                if (cell != null)
                  if (cell.isNumber()) {
                    target.number += cell.number;
                    count++;
                  } else if (cell.isError()) {
                    target.setErrorCode(cell.getErrorCode());break;
                  } } } while (evaluator.cellIter.next());
          }
        }
        // For example, matching values 2, 4 and 9 give 15 / 3 = 5.
        if (count != 0 && !target.isError()) {
          target.number /= count;
        } else if (!target.isError()) {
          target.setErrorCode((short) 2);
        }
      }
    }
    // The range operand takes the criteria array's shape and its computed averages.
    if (matrix) {
      range.resizeArray(criteria.array.getRowCount(), criteria.array.getColCount());
      range.array.copyFrom(criteria.array);
    }
  }
}
