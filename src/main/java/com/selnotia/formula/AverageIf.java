/*
 * Averages the cells of an average range whose matching positions in a criteria range meet a
 * criterion. evaluate reads the criteria range, the criterion and an optional average range, using
 * the criteria range when fewer than three arguments are given. The average is written into the
 * first operand. An array criterion is evaluated element by element, each element getting its own
 * average, and the filled array is then copied into the first operand.
 */
package com.selnotia.formula;

/**	averages the cells whose criteria range entries meet a custom criterion */
public class AverageIf extends FormulaFunc
{

	byte variant;

	AverageIf()
	{
		this((byte) 0, "AverageIF",1073742168, 2, 3);
        setAllRefArgs();
        setNeedsReference(1);
        setNeedsReference(3);
        m_writeFlags = 12320;
	}

	public AverageIf(byte v, String name, int fixedId, int minParams, int maxParams)
    {
        super(name, true, 255, minParams, maxParams, (short) - 1);
        variant = v;
        initNewFuncNum(483);
    }

	@Override
	public void evaluate(Evaluator p, int d)
  {
    Operand cMem = p.firstArg();

    Operand cv = cMem.next();

    Operand avgV = cv.next();

    boolean isArray = cv.isArray();

    // A dynamic array gets its own grid when it shares one or has none, so writing averages into
    // its elements leaves sourceArray untouched.
    if (isArray && cv.isDynamicArray()) {
    	// Refresh the array copy from its source
    	if (cv.sourceArray == cv.array || cv.array == null)
    		cv.array = new com.selnotia.util.CellGrid();

    	cv.array.copyFrom(cv.sourceArray);
    }

    cv.resolve(p);

    // Error 3 when the criterion is neither an array nor a scalar value, when the first argument
    // is not a range, or when a given average range is not a range or reaches past 1073741824 rows
    // or 32768 columns. An error already in the first argument is kept.
    if (!isArray && !cv.isNumber() && !cv.isString() && !cv.isBoolean() || !cMem.isRange()
    		|| d >= 3 && (!avgV.isRange() || avgV.getRow1() + avgV.getRowSpan() > 1073741824 || avgV.getCol1() + avgV.getColSpan() > 32768)) {
    	if (!cMem.isError())
    		cMem.setError((short) 3);
    	return;
    } else if (d < 3) {
    	avgV = cMem;
    }

    int counted = 0;

    com.selnotia.util.CellValue m2 = cMem;

    for (int i = 0; i < (isArray ? cv.array.getRowCount() : 1); i++) {
      for (int z = 0; z < (isArray ? cv.array.getColumnCount() : 1); z++) {
        if (isArray)
          cv.load(m2 = cv.array.get(i, z));
        else
          m2 = cMem;

        cv.resolve(p);

        m2.setNumber(0.0);
        counted = 0;

        if (cv.isNumber() || cv.isString() || cv.isBoolean()) {
	        p.rangeIterator.init(cMem.sheet, cMem.getRow1(), cMem.getCol1(), cMem.getRow2(), cMem.getCol2());

	        if (p.rangeIterator.first()) {
	          p.criteriaTest.setCriteria(cv);

	          do {
	            if (p.criteriaTest.matches(p.rangeIterator.position, p.legacyMode)) {
	              // Reads the average cell at the same offset from its top-left as the matched
	              // cell has in the criteria range. Example: criteria starting at row 5, a match
	              // at row 7 and an average range starting at row 20 read row 22.
	              com.selnotia.spreadsheet.CellRecord valueB = avgV.sheet.getCell(avgV.getRow1() + (p.rangeIterator.row - cMem.getRow1()), avgV.getCol1() + (p.rangeIterator.col - cMem.getCol1()));

	              if (valueB != null) {
	              	if (valueB.isNumber()) {
	                	m2.number += valueB.number;
	                	counted++;
	              	} else if (valueB.isError()) {
	              	    m2.setError(valueB.getErrorCode());
	              	    break;
	              	}
	              }
	            }
	          } while (p.rangeIterator.next());
	        }
        }

        // When no number was counted, the result is error 2.
        if (counted != 0 && !m2.isError()) {
        	m2.number /= counted;
        } else if (!m2.isError()) {
        	m2.setError((short) 2);
        }
      }
    }

    if (isArray) {
      cMem.resizeArray(cv.array.getRowCount(), cv.array.getColumnCount());

      cMem.array.copyFrom(cv.array);
    }
  }
}
