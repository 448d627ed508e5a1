/*
 * Implements a family of extended worksheet functions, one instance per function, each picked by a
 * byte kind that evaluate switches on. Evaluate reads its arguments as consecutive operands on the
 * evaluator's stack, starting from eval.firstOperand() and walking with next(), and writes the
 * result back into that first operand. Array results are built in the shared scratch operand
 * eval.result and then copied into the argument operand. Helper methods do the sorting (sortArray,
 * mergeSortRows, compareRows), de-duplication, filtering and lookup, and feed referenced cells to
 * accumulators for AGGREGATE and the percentile family. Collectors are created lazily and kept on
 * the evaluator, so later calls reuse them.
 */
package com.selnotia.formula;

import com.selnotia.math.ByteConverter;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextBuffer;

import java.util.HashMap;

/**
 * Each instance handles a single function; the kind field picks its branch in evaluate and its
 * behaviour does not otherwise depend on the name.
 */
public class ExtendedFunction extends FormulaFunc {
	/**
	 * Selects the switch case in evaluate; the no-argument constructor assigns 0 through 33, one
	 * per function name.
	 */
	byte kind;

	// Define the custom function.
	public ExtendedFunction(byte kind, String name, int minargs, int maxargs) {
		// The minimum and maximum argument counts passed here are the bounds the branches in
		// evaluate assume; several branches check the minimum again and set error code 3 when
		// fewer arguments arrive.
		super(name, true, 255, minargs, maxargs, (short) -1);
		this.kind = kind;
	}

	/**
	 * Creates one configured instance for each of the 34 kinds, 0 to 33; the local reference is
	 * overwritten each time and no instance is stored in this class. Every instance gets
	 * setAllRefArgs and write flags 4128; only kinds 0 to 22 also get setAllAggregate.
	 */
	ExtendedFunction() {
		ExtendedFunction func = new ExtendedFunction((byte) 0, "COT", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 1, "COTH", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 2, "ACOT", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 3, "ACOTH", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 4, "SEC", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 5, "SECH", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 6, "CSC", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 7, "CSCH", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		// AGGREGATE accepts 3 to 254 arguments, and argument index 3 additionally gets the
		// aggregate and needs-reference marks on top of the all-argument settings.
		func = new ExtendedFunction((byte) 8, "AGGREGATE", 3, 254);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.setAggregate(3);
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;

		// The percentile and quartile kinds mark argument index 1 as an array argument, so the
		// second operand may hold a grid of fractions that percentileInterpolate evaluates cell by
		// cell.
		func = new ExtendedFunction((byte) 9, "PERCENTILE.INC", 2, 2);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 10, "QUARTILE.INC", 2, 2);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 11, "PERCENTILE.EXC", 2, 2);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 12, "QUARTILE.EXC", 2, 2);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		// The lookup kinds mark the search and return positions as needing a reference, because
		// matchLookup narrows the return operand's row or column bounds and can hand back a cell
		// or area reference.
		func = new ExtendedFunction((byte) 13, "XLOOKUP", 3, 6);
		func.setAllRefArgs();
		func.setNeedsReference(2);
		func.setNeedsReference(3);
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 14, "XMATCH", 2, 4);
		func.setAllRefArgs();
		func.setNeedsReference(2);
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 15, "FILTER", 2, 3);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setArrayArg(2);
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 16, "LET", 3, 255);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 17, "SORT", 1, 4);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 18, "SORTBY", 2, 255);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setArrayArg(2);
		// SORTBY marks every argument as needing a reference, because the key offsets in evaluate
		// are computed from each by-range's row1 and col1 relative to the data.
		func.setAllNeedsReference();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 19, "RANDARRAY", 0, 5);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 20, "SEQUENCE", 1, 4);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 21, "ANCHORARRAY", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 22, "UNIQUE", 1, 3);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		// From here on the kinds skip setAllAggregate and only get the reference-argument flag and
		// write flags.
		func = new ExtendedFunction((byte) 23, "COMBINA", 2, 2);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;

		func = new ExtendedFunction((byte) 24, "FLOOR.MATH", 1, 3);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 25, "FLOOR.PRECISE", 1, 2);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 26, "CEILING.MATH", 1, 3);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 27, "CEILING.PRECISE", 1, 2);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 28, "ISO.CEILING", 1, 2);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;

		func = new ExtendedFunction((byte) 29, "BASE", 2, 3);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 30, "DECIMAL", 2, 2);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;

		func = new ExtendedFunction((byte) 31, "ARABIC", 1, 1);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;
		func = new ExtendedFunction((byte) 32, "SINGLE", 1, 1);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;

		// The evaluate branch for this kind always sets error 3 on its argument and computes
		// nothing.
		func = new ExtendedFunction((byte) 33, "__xludf.DUMMYFUNCTION", 1, 1);
		func.setAllRefArgs();
		func.m_writeFlags = 4128;
	}

	/**
	 * Substitute the first operand on the stack with the calculation result.
	 * 
	 * @param eval
	 *            the evaluator holding the operand stack
	 * @param argl
	 *            the number of arguments
	 */
	@Override
	public void evaluate(Evaluator eval, int argl) {
		int funcIndex = 0;
		CellValue val;
		// Each case reads its arguments from the stack and leaves its result in the first argument
		// operand, or in eval.result for the DECIMAL branch; cases that see too few arguments set
		// error code 3 and return early.
		switch (kind) {
			case 0:
				// COT
				if ((val = eval.numberOperand()) != null) {
					// Cotangent as the reciprocal of Math.tan, in radians; for example an input of
					// 1 gives 1 / 1.5574, about 0.642.
					val.number = 1 / Math.tan(val.number);
				}
				break;
			case 1:
				// COTH
				if ((val = eval.numberOperand()) != null && !val.isZero()) {
					// Beyond ±100 the hyperbolic cotangent equals ±1 to double precision, so the
					// value is set directly without calling Math.exp.
					if (val.number < -100) {
						val.number = -1;
						break;
					}
					else if (val.number > 100) {
						val.number = 1;
						break;
					}
					try {
						double exp = Math.exp(val.number);
						double expNeg = Math.exp(-val.number);
						// Computes tanh as sinh / cosh from the two exponentials and takes its
						// reciprocal; for 1, sinh is 1.1752 and cosh is 1.5431, so tanh is 0.7616
						// and the result is about 1.313.
						val.number = 1 / ((exp - expNeg) * 0.5 / ((exp + expNeg) * 0.5));
					} catch (ArithmeticException e) {
						val.setErrorCode((short) 6);
					}
				}
				break;
			case 2:
				// ACOT
				if ((val = eval.numberOperand()) != null) {
					// Arc cotangent as π/2 minus the arc tangent, giving values in (0, π); for
					// example 1 gives π/4 and 0 gives π/2.
					val.number = Math.PI / 2 - Math.atan(val.number);
				}
				break;
			case 3:
				// ACOTH
				if ((val = eval.numberOperand()) == null) {
					break;
				}
				// The inverse hyperbolic cotangent is only defined for |x| > 1, so inputs from −1
				// to 1 give error code 6.
				if (Math.abs(val.number) <= 1) {
					val.setErrorCode((short) 6);
					break;
				}
				try {
					// For 2 this is 0.5 × ln(3 / 1), about 0.549; for −2 it is 0.5 × ln(−1 / −3),
					// about −0.549.
					val.number = 0.5 * Math.log((1 + val.number) / (val.number - 1));
				} catch (ArithmeticException e) {
					val.setErrorCode((short) 6);
				}
				break;
			case 4:
				// SEC
				if ((val = eval.numberOperand()) != null) {
					val.number = 1 / Math.cos(val.number);
				}
				break;
			case 5:
				// SECH
				if ((val = eval.numberOperand()) == null) {
					break;
				}
				try {
					// Hyperbolic secant as 1 / cosh, so 0 gives exactly 1 and large magnitudes
					// tend to 0.
					val.number = 1 / (0.5 * (Math.exp(val.number) + Math.exp(-val.number)));
				} catch (ArithmeticException e) {
					val.setErrorCode((short) 6);
				}
				break;
			case 6:
				// CSC
				if ((val = eval.numberOperand()) != null) {
					// Cosecant as the reciprocal of Math.sin, in radians.
					val.number = 1 / Math.sin(val.number);
				}
				break;
			case 7:
				// CSCH
				if ((val = eval.numberOperand()) == null) {
					break;
				}
				try {
					// Hyperbolic cosecant as 1 / sinh; for 1 this is 1 / 1.1752, about 0.851.
					val.number = 1 / (0.5 * (Math.exp(val.number) - Math.exp(-val.number)));
				} catch (ArithmeticException e) {
					val.setErrorCode((short) 6);
				}
				break;
			case 8:
				// AGGREGATE
				evaluateAggregate(eval, argl);
				break;
			case 9:
				// PERCENTILE.INC
				Operand data = eval.firstOperand();
				// Two arguments are required: the data at the first operand and the fraction right
				// after it.
				if (argl < 2) {
					data.setErrorCode((short) 3);
					return;
				}
				// The collector is created once per evaluator and reused by percentileInterpolate
				// through eval.valueCollector.
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				percentileInterpolate(eval, eval.stack, data.stackIndex, false, false, false);
				break;
			case 10:
				// QUARTILE.INC
				data = eval.firstOperand();
				if (argl < 2) {
					data.setErrorCode((short) 3);
					return;
				}
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				// The quartile number is floored and scaled to a fraction before the shared
				// percentile path runs, so 3 becomes 0.75 and 2.7 becomes 0.5; a non-numeric
				// quartile discards both arguments instead.
				Operand quartile = data.next();
				if (quartile.toNumber(eval)) {
					quartile.number = ByteConverter.floor(quartile.number) * 0.25d;
					percentileInterpolate(eval, eval.stack, data.stackIndex, false, false, false);
				} else {
					eval.discardArgs(2, data.stackIndex);
				}
				break;
			case 11:
				// PERCENTILE.EXC
				data = eval.firstOperand();
				if (argl < 2) {
					data.setErrorCode((short) 3);
					return;
				}
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				// Same as PERCENTILE.INC except that isExclusive is true, which ranks against n +
				// 1 positions instead of n − 1.
				percentileInterpolate(eval, eval.stack, data.stackIndex, true, false, false);
				break;
			case 12:
				// QUARTILE.EXC
				data = eval.firstOperand();
				if (argl < 2) {
					data.setErrorCode((short) 3);
					return;
				}
				quartile = data.next();
				// Here the quartile is scaled without flooring, so a quartile of 1 becomes 0.25
				// and 1.5 becomes 0.375.
				quartile.setNumber(quartile.getNumber() * 0.25d);
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				percentileInterpolate(eval, eval.stack, data.stackIndex, true, false, false);
				break;
			case 13:
				// XLOOKUP
				data = eval.firstOperand();
				if (argl < 3) {
					data.setErrorCode((short) 3);
					return;
				}
				// The operands are consecutive on the stack: lookup value, search range and return
				// range, followed by the optional not-found value, match mode and search mode.
				Operand search = data.next();
				Operand output = search.next();

				// Unless a fourth argument is given, a miss yields error 7 through this fresh
				// operand.
				Operand notFound = new Operand(eval, eval.book.getSettings());
				notFound.setErrorInt(7);

				// The defaults are an exact match (mode 0) scanned from first to last (mode 1);
				// matchLookup also handles modes 1, −1 and 2 and search modes −1, 2 and −2.
				int matchMode = 0;
				int searchMode = 1;

				if (argl >= 4) {
					notFound = output.next();

					if (argl >= 5) {
						// The modes are truncated to int, so 1.9 acts as 1 and −1.5 acts as −1.
						matchMode = (int) notFound.next().number;
						if (argl >= 6) {
							searchMode = (int) notFound.next().next().number;
						}
					}
				}

				// The lookup value is resolved before the search so that an error in it skips the
				// lookup.
				data.resolve(eval);

				// Only arrays or references can be scanned; any other search or return operand
				// pops the arguments without a lookup.
				if (!data.isError() && (search.isArray() || search.isReference()) && (output.isArray() || output.isReference())) {
					int firstRow = search.getFirstRow();
					int lastRow = search.getLastRow();
					int firstCol = search.getFirstCol();
					int lastCol = search.getLastCol();
					// An in-memory array is scanned by its zero-based grid extents; a 3 × 1 array
					// gives rows 0 to 2 and columns 0 to 0.
					if (search.isArray()) {
						CellGrid grid = search.getArray();
						firstRow = 0;
						lastRow = grid.getRows() - 1;
						firstCol = 0;
						lastCol = grid.getColumns() - 1;
					}
					// With findPosition false, a hit returns the value or reference from the
					// return range.
					matchLookup(eval, search.sheet, data, notFound, search, firstRow, firstCol, lastRow, lastCol, output.sheet, output, matchMode, searchMode, false);
				} else {
					int first = eval.top.stackIndex - (argl - 1);
					eval.popArgs(argl);
				}
				break;
			case 14:
				// XMATCH
				data = eval.firstOperand();
				if (argl < 2) {
					data.setErrorCode((short) 3);
					return;
				}
				// The search range also serves as the return range, so a hit narrows the search
				// operand itself and only the match offset is reported.
				output = search = data.next();
				notFound = new Operand(eval, eval.book.getSettings());
				notFound.setErrorInt(7);
				matchMode = 0;
				searchMode = 1;
				if (argl >= 3) {
					// For XMATCH the match mode is the third argument and the search mode the
					// fourth.
					matchMode = (int) search.next().number;
					if (argl >= 4) {
						searchMode = (int) search.next().next().number;
					}
				}

				data.resolve(eval);

				if (!data.isError() && (search.isArray() || search.isReference()) && (output.isArray() || output.isReference())) {
					int firstRow = search.getFirstRow();
					int lastRow = search.getLastRow();
					int firstCol = search.getFirstCol();
					int lastCol = search.getLastCol();
					if (search.isArray()) {
						CellGrid grid = search.getArray();
						firstRow = 0;
						lastRow = grid.getRows() - 1;
						firstCol = 0;
						lastCol = grid.getColumns() - 1;
					}
					// With findPosition true, matchLookup writes the one-based position of the
					// match into the first operand.
					matchLookup(eval, search.sheet, data, notFound, search, firstRow, firstCol, lastRow, lastCol, output.sheet, output, matchMode, searchMode, true);
				} else {
					int first = eval.top.stackIndex - (argl - 1);
					eval.popArgs(argl);
				}
				break;
			case 15:
				// FILTER
				data = eval.firstOperand();
				if (argl < 2) {
					data.setErrorCode((short) 3);
					return;
				}
				// The condition is the second argument; the optional third is the value returned
				// when no entry passes the condition.
				Operand condition = data.next();
				Operand ifEmpty = null;
				if (argl >= 3) {
					ifEmpty = condition.next();
				}
				filterValues(eval, argl, data, condition, ifEmpty);
				break;
			case 16:
				// LET
				data = eval.firstOperand();
				if (argl < 3) {
					data.setErrorCode((short) 3);
					return;
				}
				data.next().next();

				// The arguments alternate name, value, name, value and end with the expression, so
				// with five arguments the names sit at start and start + 2 and the expression at
				// start + 4.
				int start = data.stackIndex;
				HashMap names = eval.localNames;

				// Removes each declared name from eval.localNames so the bindings do not outlive
				// this call; nothing is removed when the map was never created.
				for (int i = 1; i < argl; i += 2) {
					Operand name = eval.stack[start + i - 1];
					if (names != null) {
						names.remove(name.getText());
					}
				}

				// The expression's value, already computed by the time this function runs, becomes
				// the result in the first slot.
				data.copyFrom(eval.stack[start + argl - 1]);
				break;
			case 17:
				// SORT
				data = eval.firstOperand();
				if (argl < 1) {
					data.setErrorCode((short) 3);
					return;
				}
				// By default SORT orders rows by the first column in ascending order.
				int sortIdx = 1;
				int sortOrder = 1;
				boolean sortByRow = false;
				if (argl >= 2) {
					sortIdx = (int) data.next().number;
					if (argl >= 3) {
						sortOrder = (int) data.next().next().number;
						if (argl >= 4) {
							sortByRow = data.next().next().next().booleanValue();
						}
					}
				}

				int[] sortKeys = new int[1];
				// A sort key encodes the one-based index in its magnitude and the direction in its
				// sign: index 2 with order −1 becomes −2, and any order other than 1 sorts
				// descending.
				sortKeys[0] = (sortIdx * ((sortOrder == 1) ? 1 : -1));

				// The cache must be loaded before sortArray, which reads the operand's rangeData.
				data.loadCache();
				// The fourth argument requests sorting by column, so it is negated into
				// sortArray's flag, which is true when whole rows are reordered.
				sortArray(eval, data, !sortByRow, sortKeys);
				break;
			case 18:
				// SORTBY
				data = eval.firstOperand();
				output = data.next();
				if (argl < 2) {
					data.setErrorCode((short) 3);
					return;
				}

				// A single-column by-range means whole rows are reordered; otherwise columns are.
				sortByRow = (output.getColCount() == 1);
				int first = output.stackIndex;

				int colOrder = 0;
				// One key for each pair of arguments after the data, so five arguments give two
				// keys.
				sortKeys = new int[argl / 2];
				// A key is the by-range's offset from the data's first column or row plus one; a
				// by-range in column D over data starting in column C gives key 2.
				int lastKey = (sortByRow) ? output.col1 - data.col1 + 1 : output.row1 - data.row1 + 1;
				sortKeys[0] = lastKey;


				// Even positions hold the sort order for the range before them and odd positions
				// the next by-range. With four arguments, i = 2 signs the first key with the order
				// at first + 1 and i = 3 stores the second range's key, which stays ascending
				// unless a fifth argument signs it.
				for (int i = 2; i < argl; i++) {
					sortOrder = 1;
					Operand operand = eval.stack[first + i - 1];
					if (i % 2 == 0) {
						sortOrder = operand.number == 1 ? 1 : (operand.number == -1 ? -1 : 0);
						sortKeys[colOrder++] = lastKey * sortOrder;
					}
					else {
						lastKey = (sortByRow) ? operand.col1 - data.col1 + 1 : operand.row1 - data.row1 + 1;
						sortKeys[colOrder] = lastKey;
					}
				}

				data.loadCache();
				sortArray(eval, data, sortByRow, sortKeys);
				break;
			case 19:
				// RANDARRAY
				data = eval.firstOperand();

				// The defaults are a 1 × 1 array of fractional values between 0 and 1.
				int rows = 1;
				int cols = 1;
				double min = 0;
				double max = 1;
				boolean wholeNums = false;

				if (argl >= 1) {
					rows = (int) data.number;
					if (argl >= 2) {
						cols = (int) data.next().number;
						if (argl >= 3) {
							min = data.next().next().number;
							if (argl >= 4) {
								max = data.next().next().next().number;
								if (argl >= 5) {
									wholeNums = data.next().next().next().next().booleanValue();
								}
							}
						}
					}
				}

				// Sizes outside 1 to 1048576 rows or 1 to 16384 columns give error code 3 before
				// any array is allocated.
				if (rows < 1 || cols < 1 || rows > 1048576 || cols > 16384) {
					data.setErrorCode((short) 3);
					break;
				}

				data.newArray(rows, cols);
				CellGrid outputGrid = data.getArray();
				// eval.result serves as a scratch value that is assigned into each cell in turn.
				Operand randNum = eval.result;
				for (int i = 0; i < rows; i++) {
					for (int k = 0; k < cols; k++) {
						// nextRandom leaves its value in eval.top.number, which is scaled into the
						// range; with min 10, max 20 and 0.25 this gives 12.5, and the int cast
						// for whole numbers truncates it to 12.
						eval.nextRandom();
						double rand = min + eval.top.number * (max - min);
						randNum.setNumber((wholeNums) ? (int) rand : rand);
						outputGrid.getRow(i)[k].assign(randNum);
					}
				}
				break;
			case 20:
				// SEQUENCE
				data = eval.firstOperand();
				if (argl < 1) {
					data.setErrorCode((short) 3);
					return;
				}
				rows = 1;
				cols = 1;
				double startNum = 1;
				double jump = 1;
				int count = 0;

				// The row count is the only required argument; the column count, start and step
				// default to 1.
				rows = (int) data.number;
				if (argl >= 2) {
					cols = (int) data.next().number;
					if (argl >= 3) {
						startNum = data.next().next().number;
						if (argl >= 4) {
							jump = data.next().next().next().number;
						}
					}
				}

				// The same size limits as RANDARRAY apply, and a failure sets error code 3 without
				// allocating.
				if (rows < 1 || cols < 1 || rows > 1048576 || cols > 16384) {
					data.setErrorCode((short) 3);
					break;
				}

				data.newArray(rows, cols);
				outputGrid = data.getArray();
				randNum = eval.result;
				for (int i = 0; i < rows; i++) {
					for (int k = 0; k < cols; k++) {
						// Values fill row by row, so start 1 with step 0.5 gives 1, 1.5, 2, 2.5,
						// 3.
						randNum.setNumber(startNum + jump * count++);
						outputGrid.getRow(i)[k].assign(randNum);
					}
				}
				break;
			case 21:
				// ANCHORARRAY
				data = eval.firstOperand();
				if (argl < 1) {
					data.setErrorCode((short) 3);
					return;
				}

				// Looks up the cell at the operand's top-left; when that cell holds a SheetCell
				// whose array formula is shared, the operand becomes an area reference covering
				// the formula's whole range, and otherwise it is left as it is.
				SheetImpl ws = data.getSheet();
				if (ws != null) {
					CellRecord rec = ws.getCell(data.row1, data.col1);
					if (rec instanceof SheetCell) {
						ArrayFormula format = ((SheetCell) rec).format;
						if (format.isShared()) {
							data.setAreaRef(ws, format.getFirstRow(), format.getFirstCol(), format.getLastRow(), format.getLastCol());
						}
					}
				}
				break;
			case 22:
				// UNIQUE
				data = eval.firstOperand();
				if (argl < 1) {
					data.setErrorCode((short) 3);
					return;
				}
				sortIdx = 1;
				sortOrder = 1;
				sortByRow = false;
				boolean uniqueOnly = false;
				if (argl >= 2) {
					// The second argument selects comparison by column and is passed negated, so
					// uniqueRows treats each row as one item by default.
					sortByRow = data.next().booleanValue();
					if (argl >= 3) {
						// When true, only items that occur exactly once are kept.
						uniqueOnly = data.next().next().booleanValue();
					}
				}

				sortKeys = new int[1];
				sortKeys[0] = (sortIdx * ((sortOrder == 1) ? 1 : -1));
				// rangeData must be loaded before uniqueRows reads it.
				data.loadCache();

				uniqueRows(eval, data, !sortByRow, uniqueOnly);
				break;
			case 23:
				// COMBINA
				data = eval.firstOperand();
				Operand other = data.next();
				// Both arguments must convert to numbers; on failure the branch stops and leaves
				// whatever numberArgs set.
				if (!eval.numberArgs(2)) {
					break;
				}

				// The number must be at least the chosen count, the count must not be negative,
				// and the number must fit in an int; otherwise error code 6 is set.
				if ((data.number < other.number) || (other.number < 0)
					|| (data.number > Integer.MAX_VALUE)) {
					data.setErrorCode((short) 6);
				} else {
					// Combinations with repetition as C(n + k − 1, n − 1); for n = 4 and k = 3
					// that is C(6, 3) = 20.
					data.number = StatMath.combin((int) data.number + (int) other.number - 1, (int) data.number - 1);
				}
				break;
			case 24:
				// FLOOR.MATH
				if ((data = eval.firstOperand()) == null) {
					break;
				}
				// The significance defaults to 1 and the mode is the optional third argument.
				Operand significance = null;
				if (argl != 1) {
					significance = data.next();
				}
				other = null;
				if (argl == 3) {
					other = significance.next();
				}
				if (!eval.numberArgs(argl)) {
					break;
				}
				if (significance == null) {
					significance = new Operand(eval, eval.currentBook().getSettings());
					significance.setInt(1);
				}
				// A zero significance leaves a zero number as it is and gives error code 2 for any
				// other number.
				if (significance.isZero()) {
					if (!data.isZero()) {
						data.setErrorCode((short) 2);
					}
				} else if (other == null || !(other.number < 0)) {
					data.number = ByteConverter.floor(data.number / significance.number) * significance.number;
				} else {
					data.number = ByteConverter.ceil(data.number / significance.number) * significance.number;
				}
				break;
			case 25:
				// FLOOR.PRECISE
				if ((data = eval.firstOperand()) == null) {
					break;
				}
				significance = null;
				if (argl != 1) {
					significance = data.next();
				}
				if (!eval.numberArgs(argl)) {
					break;
				}
				if (significance == null) {
					significance = new Operand(eval, eval.currentBook().getSettings());
					significance.setInt(1);
				}
				if (significance.isZero()) {
					if (!data.isZero()) {
						data.setErrorCode((short) 2);
					}
				} else {
					// The absolute value makes the sign of the significance irrelevant, so −2 and
					// 2 give the same result.
					significance.number = Math.abs(significance.number);
					data.number = ByteConverter.floor(data.number / significance.number) * significance.number;
				}
				break;
			case 26:
				// CEILING.MATH
				if ((data = eval.firstOperand()) == null) {
					break;
				}
				significance = null;
				if (argl != 1) {
					significance = data.next();
				}
				other = null;
				if (argl == 3) {
					other = significance.next();
				}
				if (!eval.numberArgs(argl)) {
					break;
				}
				if (significance == null) {
					significance = new Operand(eval, eval.currentBook().getSettings());
					significance.setInt(1);
				}
				if (significance.isZero()) {
					if (!data.isZero()) {
						data.setErrorCode((short) 2);
					}
				} else if (other == null || !(other.number < 0)) {
					data.number = ByteConverter.ceil(data.number / significance.number) * significance.number;
				} else {
					data.number = ByteConverter.floor(data.number / significance.number) * significance.number;
				}
				break;
			case 27:
			case 28:
				// CEILING.PRECISE
				// ISO.CEILING
				if ((data = eval.firstOperand()) == null) {
					break;
				}
				significance = null;
				if (argl != 1) {
					significance = data.next();
				}
				if (!eval.numberArgs(argl)) {
					break;
				}
				if (significance == null) {
					significance = new Operand(eval, eval.currentBook().getSettings());
					significance.setInt(1);
				}
				if (significance.isZero()) {
					if (!data.isZero()) {
						data.setErrorCode((short) 2);
					}
				} else {
					significance.number = Math.abs(significance.number);
					// As in FLOOR.PRECISE, the absolute significance is used, here with
					// ByteConverter.ceil.
					data.number = ByteConverter.ceil(data.number / significance.number) * significance.number;
				}
				break;
			case 29:
				// BASE
				if ((data = eval.firstOperand()) == null) {
					break;
				}
				// The radix is the second argument and the minimum length the optional third.
				Operand radix = data.next();
				other = (argl == 2) ? null : radix.next();

				if (!eval.numberArgs(argl)) {
					break;
				}

				// The number must not be negative, the radix must be 2 to 36 and the minimum
				// length 0 to 255; otherwise error code 6 is set.
				if (data.number < 0 || radix.number < 2 || radix.number > 36 || (other != null && (other.number < 0 || other.number > 255))) {
					data.setErrorCode((short) 6);
					break;
				}

				// The number is truncated to int before conversion, so 10.9 is printed as 10.
				int print = (int) data.number;
				String text = "";
				// Radixes 2, 8 and 16 use the dedicated Integer methods and the rest
				// Integer.toString; digits are upper-cased, so 255 in radix 16 gives "FF".
				if (radix.number == 2) {
					text = Integer.toBinaryString(print).toUpperCase();
				} else if (radix.number == 8) {
					text = Integer.toOctalString(print).toUpperCase();
				} else if (radix.number == 16) {
					text = Integer.toHexString(print).toUpperCase();
				} else {
					text = Integer.toString(print, (int) radix.number).toUpperCase();
				}

				// Left-pads with zeros up to the minimum length: 5 in radix 2 with length 8
				// becomes "101" and then "00000101".
				while (other != null && other.number > text.length()) {
					text = "0" + text;
				}
				data.setText(text);
				break;
			case 30:
				// DECIMAL
				if ((data = eval.firstOperand()) == null) {
					break;
				}
				// The text operand is taken from eval.resultOperand() and the radix is the operand
				// after it; the result goes back into the text operand.
				search = eval.resultOperand();
				if (!search.checkText(eval)) {
					break;
				}
				data = search.next();
				// Text longer than 255 characters, a radix that will not coerce to a number, or a
				// radix outside 2 to 36 gives error code 3.
				if (search.isText() && search.text.length() > 255
					|| !data.coerceNumber(eval) || data.number < 2 || data.number > 36) {
					search.setErrorCode((short) 3);
					break;
				}
				try {
					// Integer.parseInt accepts either letter case, so "ff" in radix 16 gives 255;
					// invalid digits or a value too large for an int raise NumberFormatException,
					// which becomes error code 6.
					int decimal = Integer.parseInt(search.text.toString(), (int) data.number);
					search.setInt(decimal);
				} catch (NumberFormatException e) {
					search.setErrorCode((short) 6);
				}
				break;
			case 31:
				// ARABIC
				data = eval.firstOperand();
				if (!data.checkText(eval)) {
					break;
				}
				CharSequence romanNums = data.text;
				long result = 0;
				long num = 0;
				// Starting last at 1000 means the first numeral is never treated as subtractive,
				// because no numeral is worth more than 1000.
				long last = 1000;
				for (int i = 1; i <= romanNums.length(); i++) {
					char romanNum = Character.toUpperCase(romanNums.charAt(i - 1));

					if (romanNum == 'I') {
						num = 1;
					} else if (romanNum == 'V') {
						num = 5;
					} else if (romanNum == 'X') {
						num = 10;
					} else if (romanNum == 'L') {
						num = 50;
					} else if (romanNum == 'C') {
						num = 100;
					} else if (romanNum == 'D') {
						num = 500;
					} else if (romanNum == 'M') {
						num = 1000;
					} else {
						// Any character that is not a numeral, including a space, gives error code
						// 3 and ends evaluation; an empty string gives 0.
						data.setErrorCode((short) 3);
						return;
					}
					// A numeral larger than its predecessor means the predecessor was subtractive,
					// and since it was already added it is removed twice. "IX" gives 1 and then 1
					// + 10 − 2 = 9; "MCMXC" gives 1000, 1100, 1900, 1910 and then 1990.
					if (num > last) {
						result = result + num - 2 * last;
					} else {
						result += num;
					}
					last = num;
				}
				data.setNumber(result);
				break;
			case 32:
				// SINGLE
				data = eval.firstOperand();
				// Only array operands are resolved; other operands pass through unchanged.
				if (data.isArray()) {
					data.resolve(eval);
				}
				break;
			case 33:
				// __xludf.DUMMYFUNCTION
				data = eval.firstOperand();
				data.setErrorInt(3);
				break;
		}
	}

	/**
	 * Writes into operand the items (rows when byRow is true, otherwise columns) of its loaded
	 * range, either the first occurrence of each distinct item or, with uniqueOnly, just the items
	 * seen once, in their original order.
	 */
	private void uniqueRows(Evaluator eval, Operand operand, boolean byRow, boolean uniqueOnly) {
		CellGrid gird = operand.rangeData;

		// swap columns for rows based on direction
		int numArgs = (byRow) ? gird.getColumns() : gird.getRows();
		int max = (byRow) ? gird.getRows() : gird.getColumns();

		// A row's key is its values concatenated, each prefixed with its length. Text cells
		// contribute their text and all others their number.
		String[] rows = new String[max];
		// "1": seen once, "2": seen more than once, "3": already written
		HashMap<String, String> keys = new HashMap<>();
		for (int i = 0; i < max; i++) {
			// Build a key for the row
			StringBuilder key = new StringBuilder();
			for (int j = 0; j < numArgs; j++) {
				CellValue cv = (byRow) ? gird.getCell(i, j) : gird.getCell(j, i);
				// Numbers are keyed with String.valueOf of a double, so a cell holding 1
				// contributes "3:1.0".
				String value = (cv.type == 2) ? cv.text.toString() : String.valueOf(cv.number);
				// The length prefix keeps cell boundaries distinct: "ab","c" gives "2:ab1:c" while
				// "a","bc" gives "1:a2:bc".
				key.append(value.length()).append(':').append(value);
			}
			rows[i] = key.toString();

			if (keys.containsKey(key.toString())) {
				keys.put(key.toString(), "2");
			} else {
				keys.put(key.toString(), "1");
			}
		}
		Operand output = eval.result;
		// The output starts at the source's full size and is trimmed once the count of written
		// items is known.
		output.newArray(gird.getRows(), gird.getColumns());
		CellGrid newGrid = output.getArray();
		int actualRow = 0;
		for (int i = 0; i < max; i++) {
			boolean matched = false;
			String key = rows[i];
			// After an item is written its key is set to "3", so later copies of it match neither
			// "1" nor "2" and are skipped.
			boolean isUnique = keys.get(key).equals("1");
			// For items A, B, A this keeps A and B normally, and only B when uniqueOnly is set.
			if (keys.get(key).equals("2") && !uniqueOnly
				|| isUnique) {
				matched = true;
			}
			if (matched) {
				for (int j = 0; j < numArgs; j++) {
					// By row the item fills output row actualRow; by column it fills output column
					// actualRow.
					if (byRow) {
						CellValue[] key2 = newGrid.getRow(actualRow);
						key2[j].assign(gird.getRow(i)[j]);
					} else {
						CellValue[] key2 = newGrid.getRow(j);
						key2[actualRow].assign(gird.getRow(j)[i]);
					}
				}
				actualRow++;
				keys.put(key, "3");
			}

		}
		// The output is allocated at full size and then cut to the number of rows or columns
		// written.
		newGrid.resize(byRow ? actualRow : newGrid.getRows(), byRow ? newGrid.getColumns() : actualRow);
		operand.copyFrom(output);
	}

	/**
	 * Sorts the items of the operand's loaded range by the given keys, reordering rows when
	 * sortByRow is true and columns otherwise, and leaves the sorted grid in operand.
	 */
	private void sortArray(Evaluator eval, Operand operand, boolean sortByRow, int[] sortKeys) {
		CellGrid gird = operand.rangeData;

		// swap columns for rows based on direction
		int numArgs = (sortByRow) ? gird.getColumns() : gird.getRows();
		int max = (sortByRow) ? gird.getRows() : gird.getColumns();

		// A permutation of item indexes is sorted instead of the cells, and the cells are copied
		// once at the end.
		int[] index = new int[max];
		for (int i = 0; i < max; i++) {
			index[i] = i;
		}
		if (max > 1)
			mergeSortRows(eval, gird, index.clone(), index, 0, max, sortByRow, sortKeys);

		Operand output = eval.result;
		output.newArray(gird.getRows(), gird.getColumns());

		CellGrid newGrid = output.getArray();
		if (sortByRow) {
			// Output row i takes source row index[i], so with index {2, 0, 1} the first output row
			// is source row 2.
			for (int j = 0; j < gird.getColumns(); j++) {
				for (int i = 0; i < max; i++) {
					CellValue cv = gird.getCell(index[i], j);
					CellValue newRow = newGrid.getRow(i)[j];
					newRow.assign(cv);
				}
			}
		} else {
			for (int j = 0; j < gird.getRows(); j++) {
				for (int i = 0; i < max; i++) {
					CellValue cv = gird.getCell(j, index[i]);
					CellValue newRow = newGrid.getRow(j)[i];
					newRow.assign(cv);
				}
			}
		}
		operand.copyFrom(output);
	}

	/**
	 * Sorts outOrderRows from fromRow up to, but not including, destRow using compareRows.
	 * inOrderRows must hold the same indexes on entry; the recursion swaps the two arrays so each
	 * half is sorted into inOrderRows and then merged back.
	 */
	private void mergeSortRows(Evaluator eval, CellGrid gird, int[] inOrderRows, int[] outOrderRows, int fromRow, int destRow, boolean sortByRow, int[] sortKeys) {
		int length = destRow - fromRow;

		// insertion sort for short runs
		if (length < 7) {
			for (int i = fromRow; i < destRow; i++)
				for (int j = i; j > fromRow && (compareRows(eval, gird, outOrderRows[j - 1], outOrderRows[j], sortByRow, sortKeys) > 0); j--) {
					int a = outOrderRows[j];
					outOrderRows[j] = outOrderRows[j - 1];
					outOrderRows[j - 1] = a;
				}
			return;
		}

		int cursor1 = fromRow;
		// For a run from 0 to 10 the halves are 0–4 and 5–9.
		int middle = (fromRow + destRow) / 2;
		int cursor2 = middle;

		mergeSortRows(eval, gird, outOrderRows, inOrderRows, cursor1, middle, sortByRow, sortKeys);
		mergeSortRows(eval, gird, outOrderRows, inOrderRows, cursor2, destRow, sortByRow, sortKeys);

		// If the last index of the left half already precedes the first of the right, the halves
		// are in order and are copied across without merging.
		if (compareRows(eval, gird, inOrderRows[middle - 1], inOrderRows[middle], sortByRow, sortKeys) <= 0) {
			System.arraycopy(inOrderRows, fromRow, outOrderRows, fromRow, length);
			return;
		}

		for (int i = fromRow; i < destRow; i++) {
			// The left half is taken when the right half is used up or when its head compares less
			// than or equal, so ties keep their left-first order.
			if (cursor2 >= destRow
				|| (cursor1 < middle &&
				compareRows(eval, gird, inOrderRows[cursor1], inOrderRows[cursor2], sortByRow, sortKeys) <= 0)) {
				outOrderRows[i] = inOrderRows[cursor1++];
			} else
				outOrderRows[i] = inOrderRows[cursor2++];
		}
	}

	/**
	 * Returns a negative, zero or positive value ordering item rowA against item rowB. Each key is
	 * a one-based row or column index whose sign gives the direction, and the first key whose
	 * values differ decides.
	 */
	private int compareRows(Evaluator eval, CellGrid gird, int rowA, int rowB, boolean sortByRow, int[] sortKeys) {
		// iterate of sort keys and pick first to differ
		// with several keys the comparison runs in up to three passes
		int key = 0;
		int keyLen = 3;
		// A single key needs one pass using compareWith; with several keys the loop makes up to
		// three passes, passing the pass number to compareAt.
		int max = (sortKeys.length <= 1) ? 1 : keyLen;


		CellValue value1 = null;
		CellValue value2 = null;
		int compare = 0;

		outerloop:
		for (int i = 0; i < max; i++) {
			for (int j = 0; j < sortKeys.length; j++) {
				key = sortKeys[j];
				if (key < 0) {
					key = -key;
				}
				if (sortByRow) {
					value1 = gird.getCell(rowA, key - 1);
					value2 = gird.getCell(rowB, key - 1);
				} else {
					value1 = gird.getCell(key - 1, rowA);
					value2 = gird.getCell(key - 1, rowB);
				}

				// empty values sort after the others
				if (value1 == null || value1.isEmpty()) {
					if (value2 == null || value2.isEmpty()) {
						compare = 0;
					} else {
						return 1;
					}
				} else {
					if (value2 == null || value2.isEmpty()) {
						return -1;
					} else {
						if (max <= 1) {
							compare = value1.compareWith(com.selnotia.util.FormatEnv.of(eval.book.getContext()), value2, true, true);
						} else {
							compare = value1.compareAt(i, com.selnotia.util.FormatEnv.of(eval.book.getContext()), value2, true, true);
						}
					}
				}
				if (compare != 0) {
					int mult = 1;
					if (sortKeys[j] < 0) {
						mult = -1;
					}
					// A negative key reverses the comparison, making that key descending.
					compare *= mult;
					break outerloop;
				}
			}
		}

		if (compare == 0) {
			// just compare location
			return rowA - rowB;
		}
		return compare;
	}

	/**
	 * Replaces data with the rows or columns whose condition entry is neither FALSE nor 0, or with
	 * ifEmpty or error 7 when none pass. A single-column condition selects rows and a single-row
	 * condition selects columns.
	 */
	private void filterValues(Evaluator eval, int argl, Operand data, Operand condition, Operand ifEmpty) {
		CellGrid grid = condition.valuesGrid();

		int count = 0;
		int rows = grid.getRows();
		int cols = grid.getColumns();
		CellValue[] gridRow;

		// allocate count rows or columns to match matches for output range
		for (int i = 0; i < rows; i++) {
			gridRow = grid.getRow(i);
			for (int j = 0; j < cols; j++) {
				CellValue cell = gridRow[j];
				// Every entry other than FALSE or 0 counts toward the output size, matching the
				// entries that are copied.
				if (!((cell.isBool() && cell.isZero())
					|| cell.isNumber() && cell.number == 0)) {
					count += 1;
				}
			}
		}
		// A 1 × 1 condition sets both flags.
		boolean rowBased = (rows > 0 && cols == 1);
		boolean wholeColumn = (rows == 1 && cols > 0);

		if (count > 0) {
			int dataRows = data.getRowCount();
			int dataCols = data.getColCount();
			if (data.isArea() && data.sheet != null) {
				// if range is whole column/row
				if (dataRows == 1048576) {
					dataRows = data.sheet.getLastRow() + 1;
				}
				if (dataCols == 16384) {
					dataCols = data.sheet.getLastCol() + 1;
				}

				// Rows are cut to the match count for a column condition and columns for a row
				// condition; a 3 × 2 range with condition {TRUE;FALSE;TRUE} gives a 2 × 2 output.
				int oRows = (rowBased) ? count : dataRows;
				int oCols = (wholeColumn) ? count : dataCols;
				CellGrid output = data.newArray(oRows, oCols);

				// A sheet area is read directly from the sheet's rows, with bounds taken from the
				// reference.
				copyFilteredRange(data.valuesGrid(), data.sheet, data.row1,
					data.col1, data.row1 - 1 + dataRows, data.col1 - 1
						+ dataCols, output, grid, rowBased, wholeColumn, false);

				data.ownGrid().copyFrom(output);
			} else {
				// non excel range, could be array
				int oRows = (rowBased) ? count : dataRows;
				int oCols = (wholeColumn) ? count : dataCols;
				CellGrid values = data.valuesGrid();
				CellGrid output = data.newArray(oRows, oCols);

				// Any other operand is read from its values grid, whose own size bounds the copy.
				copyFilteredRange(values, data.sheet, data.row1,
					data.col1, data.row1 - 1 + dataRows, data.col1 - 1
						+ dataCols, output, grid, rowBased, wholeColumn, true);

				data.ownGrid().copyFrom(output);
			}

		} else if (ifEmpty != null) {
			// nothing matched the condition
			data.copyFrom(ifEmpty);
		} else {
			data.setErrorInt(7);
		}
	}

	// copy the data to the output by condition
	private void copyFilteredRange(CellGrid grid, SheetImpl sheet, int top, int left, int bottom, int right, CellGrid output, CellGrid condition, boolean rowBased, boolean wholeColumn, boolean useGrid) {
		// The source size comes from the bounds for sheet reads, or from the grid itself when
		// useGrid is set.
		int rows = bottom - top + 1;
		int cols = right - left + 1;

		if (useGrid) {
			rows = grid.getRows();
			cols = grid.getColumns();
		}

		int outputRow = 0;
		int outputCol = 0;
		CellRow row2 = null;
		CellValue cond;
		// With a column condition, every source row whose condition cell passes is copied whole
		// into the next output row; on the sheet path a missing row or cell clears the output
		// cell.
		if (rowBased) {
			for (int i = 0; i < rows; i++) {
				cond = condition.getCell(i, 0);
				if ((cond.isBool() && cond.isZero()) || (cond.isNumber() && cond.number == 0)) {
					continue;
				}

				CellValue[] row1 = null;
				if (useGrid) {
					row1 = grid.getRow(i);
				} else {
					row2 = sheet.getRow(top + i);
				}
				CellValue[] outRow2 = output.getRow(outputRow++);
				for (int j = 0; j < cols; j++) {
					CellValue outCell = outRow2[j];
					if (useGrid) {
						outCell.assign(row1[j]);
					} else {
						CellRecord cell = (row2 == null) ? null : row2.getCell(left + j);
						if (cell != null) {
							outCell.assign(cell);
						} else {
							outCell.reset();
						}
					}
				}
			}
		}
		// With a row condition every source row is copied, but only the columns whose condition
		// cell passes, packed to the left by outputCol.
		if (wholeColumn) {
			for (int i = 0; i < rows; i++) {
				CellRow row1 = null;
				CellValue[] gridRow = null;
				CellValue[] outRow2 = output.getRow(i);
				if (useGrid) {
					gridRow = grid.getRow(i);
				} else {
					row1 = sheet.getRow(top + i);
				}

				outputCol = 0;
				for (int j = 0; j < cols; j++) {
					cond = condition.getCell(0, j);
					if ((cond.isBool() && cond.isZero()) || (cond.isNumber() && cond.number == 0)) {
						continue;
					}

					_assign(outRow2[outputCol], row1, gridRow, left + j, j, useGrid);
					outputCol++;
				}
			}
		}
	}

	/**
	 * Copies one cell into output, either from gridRow at col or from the sheet row's cell at
	 * index i; a missing row or cell resets output to empty.
	 */
	private void _assign(CellValue output, CellRow row, CellValue[] gridRow, int i, int col, boolean useRow) {
		if (useRow) {
			output.assign(gridRow[col]);
		} else {
			CellRecord cell = (row == null) ? null : row.getCell(i);
			if (cell != null) {
				output.assign(cell);
			} else {
				output.reset();
			}
		}
	}

	/**
	 * Scans the search range for data and, on a hit, narrows output to the matched row or column.
	 * It then writes a position, an array value or a reference into data; on a miss, data takes
	 * notFound. matchMode 0 is exact, 1 and −1 take the next larger or smaller value, and 2 uses
	 * wildcards.
	 */
	private static void matchLookup(Evaluator eval, SheetImpl doc, Operand data, Operand notFound, Operand search, int scanRow, int scanCol, int endRow, int endCol, SheetImpl outputDoc, Operand output, int matchMode, int searchMode, boolean findPosition) {

		boolean isGrid = search.isArray();

		// search down the rows unless the range is wider than it is tall
		boolean byRows = (endCol - scanCol) <= (endRow - scanRow);

		boolean hasSpillGrid = eval.context.dynamicArrays;

		// This code applies when a match is found but its position is outside the sheet limits: 3
		// with dynamic arrays and 7 without.
		int errorCode = (hasSpillGrid) ? 3 : 7;

		// buffers for the wildcard match
		CharBuffer swap = null;
		CharBuffer workingString = null;
		// Wildcard matching borrows two buffers from the engine context, which are handed back
		// after the scan.
		if (matchMode == 2) {
			swap = eval.engine.ctx.obtainBuffer();
			workingString = eval.engine.ctx.obtainBuffer();
		}

		int i = scanRow;
		int j = scanCol;
		boolean lastToFirst = searchMode == -1;

		// Search mode −1 starts at the last row and column and steps backward.
		if (lastToFirst) {
			i = endRow;
			j = endCol;
		}

		CellRow row = null;
		CellGrid grid = null;
		if (isGrid) {
			grid = search.getArray();
			if (!byRows) {
				grid.getRow(i);
			}
		} else {
			// The scan is clamped to the sheet's row count, and for a column scan to the row's
			// size; a missing row sets endCol to −1, so the bounds test below skips the scan and
			// notFound is returned.
			if (endRow >= doc.getRowCount())
				endRow = doc.getRowCount() - 1;

			if (!byRows) {
				row = doc.getRow(i);
				if (row == null) {
					endCol = -1;
				} else {
					if (endCol >= row.getSize())
						endCol = row.getSize() - 1;
				}
			}
		}

		// −1 means no position found; the closest pair holds the best approximate candidate so
		// far.
		int scanRangeRes = -1;
		int scanRangeColRes = -1;
		int scanRangeClosestRes = -1;
		int scanRangeClosestColRes = -1;

		short dataType = (short) data.type;
		boolean wildCardSearch = false;
		if (matchMode == 2) {
			wildCardSearch = true;
		}
		// search order [1: first to last;-1: last to first;2 binary ascending;-2 binary descending]
		byte searchOrder = 1;
		// The binary comparison is multiplied by this, so −1 flips it for descending data.
		if (searchMode == -2) {
			searchOrder = -1;
		}

		boolean isBinaryOrder = false;
		if (searchMode == -2 || searchMode == 2)
			isBinaryOrder = true;

		// Exact hits are accepted for modes 0 and 2, and for a text lookup with dynamic arrays;
		// the other modes take the approximate or binary path below.
		boolean isExactMatchesAllowed = false;
		if (matchMode != 0 && matchMode != 2
			&& (dataType != 2 || !hasSpillGrid))
			isExactMatchesAllowed = false;
		else
			isExactMatchesAllowed = true;

		boolean isMatchExact = matchMode == 0;
		// exact match or the next larger / next smaller item
		boolean isApproximate = matchMode == 1 || matchMode == -1;
		boolean isNextLarger = matchMode == 1;
		boolean isNextSmaller = matchMode == -1;

		boolean isUseWildCards = matchMode == 2;

		// For a number lookup the closest value starts at the opposite extreme, so the first
		// candidate on the right side always replaces it: Double.MAX_VALUE for the next larger
		// value and −Double.MAX_VALUE for the next smaller.
		CellValue closestValue = new CellValue();
		if (dataType == 1) {
			if (isNextLarger) {
				closestValue.setNumber(Double.MAX_VALUE);
			} else {
				closestValue.setNumber(-Double.MAX_VALUE);
			}
		}

		if (dataType == 2) {
			closestValue.setText("");
		}

		// A blank lookup value, or a boolean one with dynamic arrays, is switched to type 1, the
		// type the number branches test for.
		if (data.isEmpty() || hasSpillGrid && data.isBool()) {
			// look up blank or boolean values as numbers
			dataType = 1;
			data.setType(dataType);
		}

		if (scanRow <= endRow && scanCol <= endCol) {

			// binary search starts in the middle
			if (isBinaryOrder && !isExactMatchesAllowed && !isApproximate) {
				if (byRows) {
					i = (scanRow + endRow) / 2;
				} else {
					j = (scanCol + endCol) / 2;
				}
			}
			while (true) {

				CellValue compareValue = null;
				if (!isGrid) {
					// In binary order, the scan moves from the current position to the nearest
					// non-empty cell whose value type equals the lookup's, searching forward first
					// and then backward from the starting point.
					if (isBinaryOrder) {
						// move to the nearest cell of the same type
						if (byRows) {
							int b = i;
							while (i <= endRow && compareValue == null) {
								if ((row = doc.getRow(i)) != null && j < row.getSize()
									&& (compareValue = row.cells[j]) != null
									&& !compareValue.isEmpty()
									&& data.valueType() == compareValue.valueType()) {
									// The continue leaves compareValue set, so the loop condition
									// ends the walk at that cell.
									continue;
								}
								compareValue = null;
								i++;
							}
							if (i >= endRow && compareValue == null) {
								// nothing found below, look above
								i = b;
								while (i >= scanRow && compareValue == null) {
									if ((row = doc.getRow(i)) != null && j < row.getSize()
										&& (compareValue = row.cells[j]) != null
										&& !compareValue.isEmpty()
										&& data.valueType() == compareValue.valueType()) {
										continue;
									}
									compareValue = null;
									i--;
								}
							}
						} else {
							int b = j;
							while (j <= endCol && compareValue == null) {
								if ((compareValue = row.cells[j]) != null
									&& !compareValue.isEmpty()
									&& data.valueType() == compareValue.valueType()) {
									continue;
								}
								compareValue = null;
								j++;
							}
							if (j >= endCol && compareValue == null) {
								// nothing found to the right, look to the left
								j = b;
								while (j >= scanCol && compareValue == null) {
									if ((compareValue = row.cells[j]) != null
										&& !compareValue.isEmpty()
										&& data.valueType() == compareValue.valueType()) {
										continue;
									}
									compareValue = null;
									j--;
								}
							}
						}
					} else if (byRows) {
						// A linear sheet scan treats a missing row or cell as eval.blank, so
						// blanks still take part in the comparison.
						if ((row = doc.getRow(i)) == null || j >= row.getSize() || (compareValue = row.cells[j]) == null) {
							compareValue = eval.blank;
						}
					} else if ((compareValue = row.cells[j]) == null) {
						compareValue = eval.blank;
					}
				} else {
					// For an array the walk goes down rows from i in column j to the nearest
					// non-empty value of the lookup's type, then upward from the start if none is
					// found.
					int b = i;
					while (i <= endRow && compareValue == null) {
						if ((compareValue = grid.getRow(i)[j]) != null
							&& !compareValue.isEmpty()
							&& data.valueType() == compareValue.valueType()) {
							continue;
						}
						compareValue = null;
						i++;
					}
					if (i >= endRow && compareValue == null) {
						i = b;
						while (i >= scanRow && compareValue == null) {
							if ((compareValue = grid.getRow(i)[j]) != null
								&& !compareValue.isEmpty()
								&& data.valueType() == compareValue.valueType()) {
								continue;
							}
							compareValue = null;
							i--;
						}
					}
				}

				if (compareValue == null) {
					break;
				}
				// In wildcard mode only text cells are tested, with the lookup text loaded as the
				// pattern; the first hit in scan order wins.
				if (wildCardSearch) {
					if (compareValue.isText() && strMatch(swap.load(data.text), workingString.load(compareValue.text))) {
						scanRangeRes = i;
						scanRangeColRes = j;
						break;
					}
				} else {
					short typeId = compareValue.valueType();
					if (!isExactMatchesAllowed) {
						if (!isApproximate) {
							if (!isBinaryOrder) {
								throw new AssertionError();
							}
							if (compareValue.isEmpty()) {
								throw new AssertionError();
							}
							// With dynamic arrays, a number lookup against a text cell counts as
							// 1. A result of 0 or more moves the lower bound past i, and a
							// negative result moves the upper bound below i; for rows 0 to 9 with
							// i = 4 and a result of 0 or more, the next probe is row 7.
							int result = (hasSpillGrid && dataType == 1 && typeId == 2 ? 1 : data.compareValues(com.selnotia.util.FormatEnv.of(eval.engine.ctx), compareValue)) * searchOrder;
							if (result >= 0) {
								// remember the last position whose type fits
								if ((result != 0) ? (dataType == typeId || dataType == 1 && typeId == 2)
									: (dataType == 2) == (typeId == 2)) {
									scanRangeRes = i;
									scanRangeColRes = j;
								}
								if (byRows) {
									scanRow = i + 1;
								} else {
									scanCol = j + 1;
								}
							} else if (byRows) {
								endRow = i - 1;
							} else {
								endCol = j - 1;
							}
							if (byRows) {
								if (scanRow > endRow) {
									break;
								}
								i = (scanRow + endRow) / 2;
								continue;
							}
							if (scanCol > endCol) {
								break;
							}
							j = (scanCol + endCol) / 2;
							continue;
						}
						if (dataType == typeId && (!hasSpillGrid || dataType != 2)) {
							if (dataType == 2) {
								// Here c compares the candidate with the lookup, so c > 0 is a
								// larger text. The next-larger mode keeps the smallest such text
								// and the next-smaller mode the largest text below.
								int c = compareValue.text.compareTo(data.text, false);
								if (c == 0) {
									scanRangeRes = i;
									scanRangeColRes = j;
									break;
								}
								// keep the nearest value while no exact match is found
								if (isNextLarger && c > 0 && (closestValue.isEmpty() || compareValue.text.compareTo(closestValue.text, false) < 0)
									|| isNextSmaller && c < 0 && (closestValue.isEmpty() || compareValue.text.compareTo(closestValue.text, false) > 0)) {
									closestValue.assign(compareValue);
									scanRangeClosestRes = i;
									scanRangeClosestColRes = j;
								}
							} else {
								// Here c compares the lookup with the candidate, so c < 0 means
								// the candidate is larger. For lookup 5 over 3, 8, 6 with the
								// next-larger mode, 8 is kept and then replaced by 6.
								int c = data.compareValues(com.selnotia.util.FormatEnv.of(eval.engine.ctx), compareValue);
								if (c == 0) {
									scanRangeRes = i;
									scanRangeColRes = j;
									break;
								}
								// keep the nearest value while no exact match is found
								if (isNextLarger && c < 0 && compareValue.compareNumber(closestValue) < 0
									|| isNextSmaller && c > 0 && compareValue.compareNumber(closestValue) > 0) {
									closestValue.assign(compareValue);
									scanRangeClosestRes = i;
									scanRangeClosestColRes = j;
								}
							}
						} else if (data.text.matches(compareValue.text)) {
							scanRangeRes = i;
							scanRangeColRes = j;
							break;
						}
					} else if (dataType == typeId && (hasSpillGrid && dataType == 2
						? data.text.matches(compareValue.text)
						: dataType == 2
						? compareValue.text.matchWildcard(data.text, compareValue.text, 0, 0, eval.engine.ctx, false) == 0
						: data.compareValues(com.selnotia.util.FormatEnv.of(eval.engine.ctx), compareValue) == 0)) {
						scanRangeRes = i;
						scanRangeColRes = j;
						break;
					}
				}
				// step to the next position in the search direction
				if (lastToFirst ? (byRows ? --i < scanRow : --j < scanCol) : (byRows ? ++i > endRow : ++j > endCol)) {
					break;
				}
			}
		}

		if (swap != null) {
			eval.engine.ctx.releaseBuffer(workingString);
			eval.engine.ctx.releaseBuffer(swap);
		}

		if (isApproximate) {

			// Without an exact hit, the approximate modes fall back to the closest candidate.
			if (scanRangeClosestRes >= 0 && scanRangeRes == -1) {
				scanRangeRes = scanRangeClosestRes;
			}
			if (scanRangeClosestColRes >= 0 && scanRangeColRes == -1) {
				scanRangeColRes = scanRangeClosestColRes;
			}
		}

		if (scanRangeRes >= 0) {

			int offset;

			// narrow the output range to the matched row or column
			if (byRows) {
				// The offset is measured from the start of the search range: search rows 10 to 20
				// with a hit at 13 move the output's first row down by 3 and collapse it to that
				// row.
				offset = scanRangeRes - scanRow;
				output.row1 += offset;
				output.row2 = output.row1;
			} else {
				offset = scanRangeColRes - scanCol;
				output.col1 += offset;
				output.col2 = output.col1;
			}
			if (scanRangeColRes >= 0 && scanRangeColRes <= 16383 && scanRangeRes >= 0 && scanRangeRes <= 1048575) {
				if (findPosition) {
					// The position is one-based, so the hit in the example above gives 4.
					data.setInt(offset + 1);
				} else if (output.isArray()) {
					data.assign(output.getArray().getCell(scanRangeRes, scanRangeColRes));
				} else {
					int refRow1 = output.getFirstRow();
					int refRow2 = output.getLastRow();
					int refCol1 = output.getFirstCol();
					int refCol2 = output.getLastCol();
					// A single-cell result becomes a cell reference and a wider one an area
					// reference.
					if (output.isArea() && refRow1 == refRow2 && refCol1 == refCol2 || output.isCell()) {
						data.setCellRef(outputDoc, refRow1, refCol1);
					} else {
						data.setAreaRef(outputDoc, refRow1, refCol1, refRow2, refCol2);

						// Inside an array formula the area is reduced to the one cell that matches
						// the current cell's position within the formula's range: a formula
						// starting two rows above the current cell takes refRow1 + 2.
						if (eval.inArrayFormula()) {
							BaseCellPtg ref = (BaseCellPtg) (eval.currentCell.format.head);
							int fr = ref.firstRow;
							int lr = ref.lastRow;
							short fc = ref.firstCol;
							short lc = ref.lastCol;
							data.setCellRef(outputDoc, refRow1 + eval.currentCell.row - fr, refCol1 + eval.currentCell.col - fc);
						}
					}
				}
				errorCode = 0;
			}

			if (errorCode != 0) {
				data.setErrorCode((short) errorCode);
			}
			return;
		}
		// With no match, the result becomes notFound. For XLOOKUP that is the fourth argument or a
		// code 7 error. For XMATCH it is a code 7 error.
		data.copyFrom(notFound);
	}

	// Feed the numeric values of the arguments to the operator.
	void collectValues(Evaluator eval, Accumulator operator, int argl, int fargi, boolean ignore_error, boolean ignore_hidden) {
		// Feeds every number found in the argl operands starting at fargi to operator and finishes
		// into the first of them. An error that is not ignored is written to an operand, the
		// arguments are discarded, and finish is skipped.
		operator.reset();
		for (int i = 0; i < argl; i++) {
			Operand op = eval.stack[fargi + i];
			if (op.isCell()) {
				// A cell reference without a sheet gives error code 4.
				if (op.sheet == null) {
					op.setErrorCode((short) 4);
					eval.discardArgs(argl, fargi);
					return;
				}
				CellRecord record = op.sheet.getCell(op.getFirstRow(), op.getFirstCol());
				if (record != null) {
					if (record.isNumber()) {
						operator.accumulate(record.number);
					} else if (record.isError() && !ignore_error) {
						op.setErrorCode(record.getErrorCode());
						eval.discardArgs(argl, fargi);
						return;
					} else {
						// Text and boolean cells count only with dynamic arrays and with bit 1 of
						// aggregateFlags clear. evaluateAggregate sets that bit around every
						// collectValues call, so in those calls such cells are skipped.
						if (eval.context.dynamicArrays && (eval.aggregateFlags & 1) == 0) {
							// text counts as 0, other values as 0 or 1
							if (record.isText()) {
								operator.accumulate(0);
							} else {
								operator.accumulate((record.number != 0) ? 1 : 0);
							}
						}
					}
				}
			}
			else if (op.isArea() && !op.isMultiArea()) {
				if (!collectSheetValues(eval, operator, op.sheet, op.getFirstRow(), op.getFirstCol(), op.getLastRow(), op.getLastCol(), fargi, ignore_error, ignore_hidden)) {
					eval.discardArgs(argl, fargi);
					return;
				}
			}
			else if (op.isMultiArea()) {
				for (int k = 0; k < op.getRangeSet().getCount(); k++) {
					CellRange2 r = op.getRangeSet().getRange(k);
					if (!collectSheetValues(eval, operator, op.getRangeSet().sheet, r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), fargi, ignore_error, ignore_hidden)) {
						eval.discardArgs(argl, fargi);
						return;
					}
				}
			}
			else if (op.isNumber()) {
				operator.accumulate(op.number);
			}
			else if (op.is3DRef()) {
				for (int k = op.firstSheet; k <= op.lastSheet; k++) {
					if (!collectSheetValues(eval, operator, op.sheet.workbook.getSheetAt(k), op.row1, op.col1, op.row2, op.col2, fargi, ignore_error, ignore_hidden)) {
						eval.discardArgs(argl, fargi);
						return;
					}
				}
			}
			else if (op.isConstantArray() || op.isArray()) {
				// A constant array is read from sourceArray when one exists; from a grid only
				// numbers and errors are used, and other values are skipped.
				CellGrid grid = (op.isConstantArray() && op.sourceArray != null) ? op.sourceArray : op.array;
				int rows = grid.getRows();
				int cols = grid.getColumns();

				for (int k = 0; k < rows; k++) {
					CellValue[] row = grid.getRow(k);
					for (int j = 0; j < cols; j++) {
						CellValue cell = row[j];
						if (cell.isNumber()) {
							operator.accumulate(cell.number);
						}
						else if (cell.isError() && !ignore_error) {
							op.setErrorCode(cell.getErrorCode());
							eval.discardArgs(argl, fargi);
							return;
						}
					}
				}
			}
			else if (op.toNumber(eval)) {
				operator.accumulate(op.number);
			}
			else {
				if (!op.isError()) {
					op.setErrorCode((short) 3);
				}
				eval.discardArgs(argl, fargi);
				return;
			}
		}
		operator.finish(eval.stack[fargi]);
	}

	// Collect values from a given range.
	private boolean collectSheetValues(Evaluator eval, Accumulator operator, SheetImpl doc, int refRow1, int refCol1, int refRow2, int refCol2, int index, boolean ignore_error, boolean ignore_hidden) {
		// A missing sheet puts error code 4 on the stack operand at index, and false tells the
		// caller to discard the arguments.
		if (doc == null) {
			eval.stack[index].setErrorCode((short) 4);
			return false;
		}
		// Rows are cut to the sheet's last row and columns to each row's last index; missing rows
		// and cells are skipped, as are hidden rows when ignore_hidden is set.
		if (refRow2 > doc.getLastRow())
			refRow2 = doc.getLastRow();
		for (int i = refRow1; i <= refRow2; i++) {
			CellRow r = doc.getRow(i);
			if (r == null)
				continue;
			if (doc.isRowHidden(i) && ignore_hidden)
				continue;
			int lastcol = refCol2;
			if (lastcol > r.getLastIndex())
				lastcol = r.getLastIndex();
			for (int j = refCol1; j <= lastcol; j++) {
				CellRecord record = r.getCell(j);
				if (record == null)
					continue;
				if (record.isNumber()) {
					operator.accumulate(record.number);
				} else if (record.isError() && !ignore_error) {
					eval.stack[index].setErrorCode(record.getErrorCode());
					return false;
				} else {
					if (eval.context.dynamicArrays && (eval.aggregateFlags & 1) == 0) {
						// text counts as 0, other values as 0 or 1
						if (record.isText()) {
							operator.accumulate(0);
						} else {
							operator.accumulate((record.number != 0) ? 1 : 0);
						}
					}
				}
			}
		}
		return true;
	}

	// Feed the argument values to the cache, stopping if an error occurs.
	void collectRefs(Evaluator eval, LruCache lruCache, int argl, int fargi, boolean ignore_error, boolean ignore_hidden) {
		// Like collectValues, but adds cells of every type to the cache and sets eval.hasGaps when
		// a referenced cell or row does not exist.
		eval.hasGaps = false;
		lruCache.reset();
		for (int i = 0; i < argl; i++) {
			Operand op = eval.stack[fargi + i];
			if (op.isCell()) {
				if (op.sheet == null) {
					op.setErrorCode((short) 4);
					eval.discardArgs(argl, fargi);
					return;
				}
				CellRecord record = op.sheet.getCell(op.getFirstRow(), op.getFirstCol());
				if (record != null) {
					if (record.isError() && !ignore_error) {
						op.setErrorCode(record.getErrorCode());
						eval.discardArgs(argl, fargi);
						return;
					}
					lruCache.add(eval.engine.ctx, record);
				}
				else
					eval.hasGaps = true;
			}
			else if (op.isArea() && !op.isMultiArea()) {
				if (!collectSheetRefs(eval, lruCache, op.sheet, op.getFirstRow(), op.getFirstCol(), op.getLastRow(), op.getLastCol(), fargi, ignore_error, ignore_hidden)) {
					eval.discardArgs(argl, fargi);
					return;
				}
			}
			else if (op.isMultiArea()) {
				for (int k = 0; k < op.getRangeSet().getCount(); k++) {
					CellRange2 r = op.getRangeSet().getRange(k);
					if (!collectSheetRefs(eval, lruCache, op.getRangeSet().sheet, r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), fargi, ignore_error, ignore_hidden)) {
						eval.discardArgs(argl, fargi);
						return;
					}
				}
			}
			else if (op.is3DRef()) {
				for (int k = op.firstSheet; k <= op.lastSheet; k++) {
					if (!collectSheetRefs(eval, lruCache, op.sheet.workbook.getSheetAt(k), op.row1, op.col1, op.row2, op.col2, fargi, ignore_error, ignore_hidden)) {
						eval.discardArgs(argl, fargi);
						return;
					}
				}
			}
			else if (op.isConstantArray() || op.isArray()) {
				CellGrid grid = (op.isConstantArray() && op.sourceArray != null) ? op.sourceArray : op.array;
				int rows = grid.getRows();
				int cols = grid.getColumns();

				for (int k = 0; k < rows; k++) {
					CellValue[] row = grid.getRow(k);
					for (int j = 0; j < cols; j++) {
						CellValue value = row[j];
						if (!ignore_error && value.isError()) {
							// An error inside an array is copied whole onto the argument operand
							// before the arguments are discarded.
							op.assign(value);
							eval.discardArgs(argl, fargi);
							return;
						}
						else
							lruCache.add(eval.engine.ctx, value);
					}
				}
			}
			else {
				// A scalar error stops the collection unless errors are ignored, in which case it
				// is added like any other value.
				if (op.isError() && !ignore_error) {
					eval.discardArgs(argl, fargi);
					return;
				}
				lruCache.add(eval, op);
			}
		}
		lruCache.finish(eval.stack[fargi]);
	}

	// Collect values from a given range.
	boolean collectSheetRefs(Evaluator eval, LruCache lruCache, SheetImpl doc, int refRow1, int refCol1, int refRow2, int refCol2, int index, boolean ignore_error, boolean ignore_hidden) {
		if (doc == null) {
			eval.stack[index].setErrorCode((short) 4);
			return false;
		}
		// Cutting the range at the sheet's last row or a row's last index counts as a gap, as does
		// each missing row or cell.
		if (refRow2 > doc.getLastRow()) {
			refRow2 = doc.getLastRow();
			eval.hasGaps = true;
		}
		for (int i = refRow1; i <= refRow2; i++) {
			CellRow r = doc.getRow(i);
			if (r == null) {
				eval.hasGaps = true;
				continue;
			}
			if (!doc.isRowHidden(i) || !ignore_hidden) {
				int lastcol = refCol2;
				if (lastcol > r.getLastIndex()) {
					lastcol = r.getLastIndex();
					eval.hasGaps = true;
				}
				CellRecord[] ramrow = r.cells;
				for (int j = refCol1; j <= lastcol; j++) {
					CellRecord record = ramrow[j];
					if (record == null) {
						eval.hasGaps = true;
						continue;
					}
					// Error cells are skipped when ignore_error is set; otherwise their code goes
					// onto the stack operand at index and false stops the caller.
					if (record.isError()) {
						if (ignore_error)
							continue;
						eval.stack[index].setErrorCode(record.getErrorCode());
						return false;
					} else {
						lruCache.add(eval.engine.ctx, record);
						continue;
					}
				}
			}
		}
		return true;
	}

	// Linear interpolation of percentiles over the sorted values.
	void percentileInterpolate(Evaluator eval, Operand[] op, int fargi, boolean isExclusive, boolean ignoreError, boolean ignoreHidden) {

		// Reads the data from op[fargi] and the fraction from op[fargi + 1]. A scalar fraction
		// gives one interpolated number in data; a grid of fractions is evaluated cell by cell and
		// returned as an array.
		boolean gridData = false;

		Operand data = op[fargi];

		data.prepareArray();
		data.loadCache();

		Operand p = op[fargi + 1];

		CellGrid pGrid = null;
		if (p.isConstantArray() || p.isArray()) {
			gridData = true;
		}

		if (!gridData && !p.toNumber(eval)) {
			eval.discardArgs(2, fargi);
			return;
		}

		if (gridData) {
			// A constant array is copied into its own array first, because each fraction cell is
			// overwritten with its result and sourceArray must stay unchanged.
			if (p.isConstantArray()) {
				if (p.sourceArray == p.array || p.array == null) {
					p.array = new CellGrid();
				}
				p.array.copyFrom(p.sourceArray);
			}
			pGrid = p.array;

			// check for errors
			for (int i = 0; i < pGrid.getRows(); i++) {
				for (int j = 0; j < pGrid.getColumns(); j++) {
					CellValue cv = pGrid.getCell(i, j);
					if (cv.coerceNumber(eval.engine.ctx)) {
						// Every fraction must lie between 0 and 1 inclusive; otherwise error code
						// 6 is set.
						if (cv.number < 0 || cv.number > 1) {
							data.setErrorCode((short) 6);
							return;
						}
					} else {
						data.setErrorCode((short) cv.number);
						return;
					}
				}
			}
		} else {
			if (p.number < 0 || p.number > 1) {
				data.setErrorCode((short) 6);
				return;
			}
		}

		((NumberCollector) eval.valueCollector).collect(eval, data, fargi, 1, ignoreError, ignoreHidden, this);
		// an error in the data
		if (data.isError()) {
			return;
		}

		// After collect, the numbers sit in row 0 of data.array, one per column; they are sorted
		// in place before interpolation.
		int numValues = data.array.getColumns();
		if (numValues > 0) { // sort

			CellValue[] row = data.array.getRow(0);
			FormulaFunc.shellSort(row, numValues, false); // data sorted

			// For a scalar fraction the loop conditions are always true, but the scalar paths
			// return during the first pass.
			for (int i = 0; (!gridData || i < pGrid.getRows()); i++) {

				for (int j = 0; (!gridData || j < pGrid.getColumns()); j++) {

					CellValue pCell = (gridData) ? pGrid.getCell(i, j) : p;

					if (isExclusive) { // PERCENTILE.EXC

						// The rank counts against n + 1 positions. For 1, 2, 3, 4 and p = 0.5, the
						// rank is 2.5, and 2 + (3 − 2) × (0.5 / 0.2 − 2) gives 2.5; p = 0.1 gives
						// rank 0.5, which is error 6.
						double ix = (pCell.number * (numValues + 1));
						int k = (int) ix;
						final double distLow = ix - k;
						// A rank before the first value or after the last is error 6.
						if (ix < 1 || ix > numValues) {
							data.setErrorCode((short) 6);
							return;
						}

						if (!gridData) {
							final double pStep = 1. / (numValues + 1);
							double d = (k > 0) ? row[k - 1].number : 0;
							if (k < numValues)
								d += (row[k].number - d) * (pCell.number / pStep - k);

							data.setNumber(d);
							return;
						}

						double sum = row[k - 1].number;
						if (distLow > 0) {
							sum += (distLow + 0.) * (row[k].number - row[k - 1].number);
						}
						pCell.setNumber(sum);
					} else { // PERCENTILE.INC

						// The rank counts against n − 1 positions. For 1, 2, 3, 4 and p = 0.5 the
						// rank is 1.5, giving 2 + 0.5 × (3 − 2) = 2.5. For p = 1 the fraction is
						// 0, so row[k + 1] past the end is never read.
						double ix = (pCell.number * (numValues - 1));
						int k = (int) ix;
						final double distLow = ix - k;

						if (!gridData) {
							double sum = (distLow <= 0) ? 0 : (distLow + 0.) * (row[k + 1].number - row[k].number);
							data.setNumber(row[k].number + sum);
							return;
						}

						double sum = (distLow <= 0) ? 0 : (distLow + 0.) * (row[k + 1].number - row[k].number);
						pCell.setNumber(row[k].number + sum);
					}
				}
			}
			// return the grid of results
			data.ownGrid();
			data.array.copyFrom(pGrid);
			data.makeArray();
		} else {
			// Data with no numbers gives error code 6.
			data.setErrorCode((short) 6);
		}
	}

	// Evaluate aggregate function.
	private void evaluateAggregate(Evaluator eval, int argl) {
		// The first operand is the function number and the second the option; the references to
		// aggregate start two slots later, at fargi.
		int fargi = eval.firstOperand().stackIndex + 2;
		Operand func = eval.firstOperand();
		Operand option = func.next();
		Operand output = option.next();
		// Fewer than three arguments, or a function number or option that will not convert, gives
		// error code 6 and returns without the final load.
		if (argl < 3 || !func.toNumber(eval) || !option.toNumber(eval)) {
			func.setErrorCode((short) 6);
			return;
		}

		int intfn = (int) func.number;
		int intop = (int) option.number;
		// Options 2, 3, 6 and 7 ignore errors and 1, 3, 5 and 7 ignore hidden rows, so 3 and 7 do
		// both and 0 and 4 do neither.
		boolean ignore_error = intop == 2 || intop == 3 || intop == 6 || intop == 7;
		boolean ignore_hidden = intop == 1 || intop == 3 || intop == 5 || intop == 7;

		switch (intfn) {
			case 1:
				// AVERAGE
				eval.aggregateFlags = 1;
				collectValues(eval, eval.engine.scanHelper, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 2:
				// COUNT
				collectRefs(eval, eval.engine.tracker, argl - 2, fargi, ignore_error, ignore_hidden);
				break;
			case 3:
				// COUNTA
				collectRefs(eval, eval.engine.counter, argl - 2, fargi, ignore_error, ignore_hidden);
				break;
			case 4:
				// MAX
				eval.aggregateFlags = 1;
				collectValues(eval, eval.engine.styleHolder, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 5:
				// MIN
				eval.aggregateFlags = 1;
				collectValues(eval, eval.engine.valueHolder, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 6:
				// PRODUCT
				eval.aggregateFlags = 1;
				collectValues(eval, eval.engine.productOp, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 7:
				// STDEV
				eval.aggregateFlags = 1;
				collectValues(eval, eval.engine.insertTracker, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 8:
				// STDEVP
				eval.aggregateFlags = 1;
				collectValues(eval, eval.engine.deleteTracker, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 9:
				// SUM
				Accumulator sum = new Accumulator() {

					double sum;

					@Override
					void reset() {
						this.sum = 0;
					}

					@Override
					void accumulate(double value) {
						this.sum += value;
					}

					@Override
					void finish(Operand operand) {
						operand.setNumber(sum);
					}
				};
				eval.aggregateFlags = 1;
				collectValues(eval, sum, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 10:
				// VAR
				eval.aggregateFlags = 1;
				collectValues(eval, eval.engine.sharedInsertTracker, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 11:
				// VARP
				eval.aggregateFlags = 1;
				collectValues(eval, eval.engine.sharedDeleteTracker, argl - 2, fargi, ignore_error, ignore_hidden);
				eval.aggregateFlags = 0;
				break;
			case 12:
				// MEDIAN
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				Operand data = eval.stack[fargi];
				Operand median = eval.stack[fargi];
				((NumberCollector) eval.valueCollector).collect(eval, data, fargi, argl - 2, ignore_error, ignore_hidden, this);
				if (!data.isError()) { // no errors
					int numValues = data.array.getColumns();
					if (numValues > 0) {
						CellValue[] row = data.array.getRow(0);
						FormulaFunc.shellSort(row, numValues, false); // sort
						// An odd count takes the middle value and an even count averages the two
						// middle values, so 1, 3, 5, 7 gives (3 + 5) / 2 = 4.
						if ((numValues & 1) == 1) { // odd
							data.setNumber(data.array.getCell(0, numValues / 2).number);
						} else {
							data.setNumber((data.array.getCell(0, numValues / 2).number + data.array.getCell(0, numValues / 2 - 1).number) / 2);
						}
					} else if (!data.isError()) {
						data.setErrorCode((short) 6);
					}
				}
				break;
			case 13:
				// MODE
				if (eval.modeCollector == null) {
					eval.modeCollector = new NumberCollector();
				}
				Operand mode = eval.stack[fargi];
				// a scratch entry, to sort a copy of the values in
				Operand data2 = new Operand(eval, null);
				((NumberCollector) eval.modeCollector).collect(eval, eval.stack[fargi], fargi, argl - 2, ignore_error,
					ignore_hidden, this);
				if (!mode.isError()) { // no errors
					int numValues = mode.array.getColumns();
					if (numValues > 0) {
						// sort a copy so the original order stays available
						data2.ownGrid().copyFrom(mode.array);
						CellValue[] row = data2.array.getRow(0);
						FormulaFunc.shellSort(row, numValues, false); // sort
						// Runs in the sorted copy are counted: maxf is the highest frequency and
						// nmodes the number of values reaching it. Sorted 1, 2, 2, 3, 3 gives maxf
						// 2 and nmodes 2.
						int maxf = 1;
						int nmodes = 0;
						int f = 0;
						double themode = 0;
						for (int i = 0; i < numValues; i++) {
							if (i == 0 || row[i].number != row[(i - 1)]
								.number) {
								f = 1;
							} else if (++f == maxf) {
								nmodes++;
							} else if (f > maxf) {
								maxf = f;
								nmodes = 1;
								themode = row[i].number;
							}
						}
						if (maxf > 1) {
							if (nmodes == 1) {
								mode.setNumber(themode);
							} else { // multimode: take the one that comes first in the original order
								// With several modes, the one whose first appearance comes
								// earliest in the original order wins: original 3, 2, 2, 3, 1 has
								// modes 2 and 3, and 3 appears first at column 0.
								CellValue[] original = mode.array.getRow(0);
								double value = Float.MAX_VALUE;
								int matchCol = numValues - 1;
								for (int i = 0; i < numValues; i++) {
									if (i == 0
										|| row[i].number != value) { // diff
										f = 1;
										value = row[i].number;
									} else if (++f == maxf) {
										// find the column to use
										for (int k = 0; k < numValues; k++) {
											if (original[k].number == value) {
												if (k < matchCol)
													matchCol = k;
												break;
											}
										}
									}
								}
								mode.setNumber(mode.array.getCell(0, matchCol).number);
							}
						} else { // no value repeats
							mode.setErrorCode((short) 7);
						}
					} else { // no data
						mode.setErrorCode((short) 7);
					}
				}
				break;
			case 14:
				// LARGE
				if (argl < 4) {
					func.setErrorCode((short) 3);
					return;
				}
				if (eval.largeCollector == null) {
					eval.largeCollector = new FormatCacheBase();
				}
				((FormatCacheBase) eval.largeCollector).collect(eval, eval.stack, fargi, ignore_error, ignore_hidden, this);
				break;
			case 15:
				// SMALL
				if (argl < 4) {
					func.setErrorCode((short) 3);
					return;
				}
				if (eval.smallCollector == null) {
					eval.smallCollector = new KthValueOp();
				}
				((KthValueOp) eval.smallCollector).evaluateWithVisitor(eval, eval.stack, fargi, ignore_error, ignore_hidden, this);
				break;
			case 16:
				// PERCENTILE
				if (argl < 4) {
					func.setErrorCode((short) 3);
					return;
				}
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				percentileInterpolate(eval, eval.stack, fargi, false, ignore_error, ignore_hidden);
				break;
			case 17:
				// QUARTILE
				if (argl < 4) {
					func.setErrorCode((short) 3);
					return;
				}
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				// As in QUARTILE.INC, the quartile is floored and scaled by 0.25 before
				// interpolation.
				Operand operand = eval.stack[fargi + 1];
				if (operand.toNumber(eval)) {
					operand.number = ByteConverter.floor(operand.number) * 0.25d;
					percentileInterpolate(eval, eval.stack, fargi, false, ignore_error, ignore_hidden);
				} else {
					eval.discardArgs(2, fargi);
				}
				break;
			case 18:
				// PERCENTILE.EXC
				if (argl < 4) {
					func.setErrorCode((short) 3);
					return;
				}
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				percentileInterpolate(eval, eval.stack, fargi, true, ignore_error, ignore_hidden);
				break;
			case 19:
				// QUARTILE.EXC
				if (argl < 4) {
					func.setErrorCode((short) 3);
					return;
				}
				// The operand after the data holds the quartile, which is scaled by 0.25 without
				// flooring.
				operand = output.next();
				operand.setNumber(operand.getNumber() * 0.25d);
				if (eval.valueCollector == null) {
					eval.valueCollector = new NumberCollector();
				}
				percentileInterpolate(eval, eval.stack, fargi, true, ignore_error, ignore_hidden);
				break;
		}
		// Each case leaves its result in the first aggregated operand, which is loaded into the
		// function-number slot as the call's result.
		func.load(output);
	}
}
