package com.selnotia.formula;

public class AverageIfFunction
  extends BaseFunction
{
  byte type;

  AverageIfFunction()
  {
    AverageIfFunction function = new AverageIfFunction((byte)0, "AverageIF", 1073742168, 2, 3);
    function.setAllRefArgs();
    function.flags = 12320;
  }

  public AverageIfFunction(byte type, String name, int id, int minArgs, int maxArgs) {
    super(name, id, true, 483, minArgs, maxArgs, (short)-1);
    this.type = type;
  }

  @Override
  public void evaluate(Evaluator evaluator, int argCount) {
    Operand range = evaluator.nextOperand();
    Operand criteria = range.nextOperand();
    Operand averageRange = criteria.nextOperand();


    // Matrix criteria give one average per criteria element.
    boolean matrix = criteria.isMatrix();

    if ((matrix) && (criteria.isArray())) {
      // A literal array is copied out, so results written into elements leave rawMatrix intact.
      if ((criteria.rawMatrix == criteria.matrix) || (criteria.matrix == null)) criteria.matrix = new com.selnotia.util.CellMatrix();
      criteria.matrix.copyFrom(criteria.rawMatrix);
    }
    criteria.evaluateIn(evaluator);

    // The average range must end within 1073741824 rows and 32768 columns. Otherwise the error
    // code is 3.
    if (((!matrix) && (!criteria.isNumber()) && (!criteria.isText()) && (!criteria.isBool()))
      || (!range.isRange()) || ((argCount >= 3) && (
      (!averageRange.isRange()) || (averageRange
      .row() + averageRange.rowCount() > 1073741824) || (averageRange
      .col() + averageRange.colCount() > 32768))))
    {
      if (!range.isError()) range.setErrorCode((short)3);
    }
    else if (argCount < 3) averageRange.copyFrom(range);

    com.selnotia.util.CellValue target = range;
    for (int j = 0; j < (matrix ? criteria.matrix.getRowCount() : 1); j++) {
      for (int k = 0; k < (matrix ? criteria.matrix.getColCount() : 1); k++) {
        int count = 0;
        if (matrix) {
          com.selnotia.util.CellValue element = criteria.matrix.get(j, k);
          // Each element both supplies the criterion and receives its average.
          target = element;
          criteria.assignFrom(element);
        } else {
          target = range;
        }
        criteria.evaluateIn(evaluator);
        // Starts at 0. With no numeric match, count stays 0 and there is no division.
        target.setNumber(0.0D);
        if ((criteria.isNumber()) || (criteria.isText()) || (criteria.isBool())) {
          evaluator.cellIter.init(range.sheet, range.row(), range
            .col(), range.endRow(), range.endCol());
          if (evaluator.cellIter.hasCells()) {
            evaluator.criteriaState.setCriteria(criteria);
            do {
              if (evaluator.criteriaState.matchesAt(evaluator.cellIter.sheet, evaluator.sheetContext.lenientCriteria))
              {
                // the matching cell at the same offset within the average range
                com.selnotia.ss.CellVisitor cell = averageRange.sheet.getCell(averageRange
                  .row() + (evaluator.cellIter.row - range.row()), averageRange
                  .col() + (evaluator.cellIter.col - range.col()));
                if (cell != null)
                  if (cell.isNumber()) {
                    target.number += cell.number;
                    count++;
                  } else if (cell.isError()) {
                    // Scanning stops at the first error among matched cells.
                    target.setNumber(cell.getErrorCode());break;
                  } } } while (evaluator.cellIter.next());
          }
        }
        if (count != 0) {
          target.number /= count;
        }
      }
    }
    // The criteria matrix, now holding the results, becomes the function's result.
    if (matrix) {
      range.resize(criteria.matrix.getRowCount(), criteria.matrix.getColCount());
      range.matrix.copyFrom(criteria.matrix);
    }
  }
}
