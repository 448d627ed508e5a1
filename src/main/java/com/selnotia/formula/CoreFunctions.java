package com.selnotia.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

/**
 * The built-in functions of the plain entries of the function table: constants, mathematics,
 * information, logic, the aggregates over references and the lookup and reference functions.
 * Each instance takes the place of the table entry of its function number, and evaluate switches
 * on that number. The arguments of a call sit in the stack slots from first on; the result goes
 * into the first slot.
 */
class CoreFunctions extends FormulaFunc
{
	/** The largest row and column index of a sheet. */
	static final int MAX_ROW = 1048575;
	static final int MAX_COL = 16383;

	private static final short[] FUNCTIONS = {
		eFalse, eTrue, eNA, ePi, eRand,
		eAbs, eACos, eACosH, eASin, eASinH, eATan, eATanH, eAtan2, eCos, eCosH, eSin, eSinH, eTan, eTanH,
		eEven, eOdd, eExp, eFact, eInt, eLn, eLog, eLog10, eSign, eSqrt, eMod, eCeiling, eFloor,
		eRound, eRoundDown, eRoundUp, eTrunc,
		eIsBlank, eIsErr, eIsError, eIsLogical, eIsNonText, eIsNumber, eIsText, eIsNA, eIsRef, eType,
		eErrorType, eN, eT,
		eNot, eIf, eChoose, eAnd, eOr,
		eSum, eSumSq, eProduct, eCount, eCountA, eAverage, eMax, eMin, eStDev, eStDevP, eVar, eVarP,
		eCountIf, eSumIf,
		eRow, eColumn, eRows, eColumns, eIndex, eOffset, eIndirect, eAddress, eLookup, eHLookup,
		eVLookup, eMatch,
	};

	/**
	 * Puts an instance in the place of each function of this family.
	 */
	CoreFunctions()
	{
		for (short id : FUNCTIONS)
			new CoreFunctions(id);
	}

	CoreFunctions(short funcNum)
	{
		this(m_funcs[funcNum], funcNum);
	}

	/**
	 * Takes the place of original, keeping the flags that the copy constructor leaves out.
	 */
	private CoreFunctions(FormulaFunc original, short funcNum)
	{
		super(funcNum);
		takeFlags(this, original);
	}

	/**
	 * Copies to func the flags of original that FormulaFunc(short) does not copy.
	 */
	static void takeFlags(FormulaFunc func, FormulaFunc original)
	{
		func.m_bFlagA = original.m_bFlagA;
		func.m_bFlagB = original.m_bFlagB;
		func.m_bFlagC = original.m_bFlagC;
		func.m_cArgMode = original.m_cArgMode;
		func.m_writeFlags = original.m_writeFlags;
		func.m_writeDeleteFlags = original.m_writeDeleteFlags;
	}

	@Override
	public void evaluate(Evaluator t, Operand[] args, int first)
	{
		evaluate(t, args, first, m_nMinArgs);
	}

	@Override
	public void evaluate(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		switch (m_eFuncNum) {
		case eFalse:
			result(t, args, first).setBool(false);
			break;
		case eTrue:
			result(t, args, first).setBool(true);
			break;
		case eNA:
			result(t, args, first).setErrorCode((short) 7);
			break;
		case ePi:
			result(t, args, first).setNumber(Math.PI);
			break;
		case eRand:
			result(t, args, first).setNumber(Math.random());
			break;
		case eAbs: case eACos: case eACosH: case eASin: case eASinH: case eATan: case eATanH:
		case eCos: case eCosH: case eSin: case eSinH: case eTan: case eTanH: case eEven: case eOdd:
		case eExp: case eFact: case eInt: case eLn: case eLog10: case eSign: case eSqrt:
			if (number(t, r))
				unary(result(r), r.number);
			else
				result(r);
			break;
		case eAtan2: case eMod: case eCeiling: case eFloor: case eRound: case eRoundDown:
		case eRoundUp: case eTrunc: case eLog: {
			double[] v = new double[2];
			if (!numbers(t, args, first, count, v))
				break;
			if (count < 2)
				v[1] = m_eFuncNum == eLog ? 10.0 : 0.0;
			binary(result(r), v[0], v[1]);
			break;
		}
		case eIsBlank: case eIsErr: case eIsError: case eIsLogical: case eIsNonText:
		case eIsNumber: case eIsText: case eIsNA:
			resolve(t, r);
			result(r).setBool(isType(r));
			break;
		case eIsRef: {
			boolean reference = r.isRange();
			result(r).setBool(reference);
			break;
		}
		case eType:
			type(t, r);
			break;
		case eErrorType:
			resolve(t, r);
			if (r.isError()) {
				short code = r.getErrorCode();
				result(r).setNumber(code == 8 ? 4 : code);
			} else
				result(r).setErrorCode((short) 7);
			break;
		case eN:
			firstValue(t, r);
			if (r.isBool())
				result(r).setNumber(r.number != 0.0 ? 1.0 : 0.0);
			else if (!r.isNumber() && !r.isError())
				result(r).setNumber(0.0);
			else
				result(r);
			break;
		case eT:
			firstValue(t, r);
			if (!r.isText() && !r.isError())
				result(r).setString("");
			else
				result(r);
			break;
		case eNot: {
			Boolean b = bool(t, r);
			if (b != null)
				result(r).setBool(!b.booleanValue());
			break;
		}
		case eIf:
			branch(t, args, first, count);
			break;
		case eChoose:
			choose(t, args, first, count);
			break;
		case eAnd:
			t.walkCells(t.engine.trueStore, count, first, true);
			result(r);
			break;
		case eOr:
			t.walkCells(t.engine.falseStore, count, first, true);
			result(r);
			break;
		case eSum:
			t.walkValues(t.engine.flagStore, count, first);
			result(r);
			break;
		case eSumSq:
			t.walkValues(t.engine.recordCopier, count, first);
			result(r);
			break;
		case eProduct:
			t.walkValues(t.engine.productOp, count, first);
			result(r);
			break;
		case eAverage:
			t.walkValues(t.engine.scanHelper, count, first);
			result(r);
			break;
		case eMax:
			t.walkValues(t.engine.styleHolder, count, first);
			result(r);
			break;
		case eMin:
			t.walkValues(t.engine.valueHolder, count, first);
			result(r);
			break;
		case eStDev:
			t.walkValues(t.engine.insertTracker, count, first);
			result(r);
			break;
		case eStDevP:
			t.walkValues(t.engine.deleteTracker, count, first);
			result(r);
			break;
		case eVar:
			t.walkValues(t.engine.sharedInsertTracker, count, first);
			result(r);
			break;
		case eVarP:
			t.walkValues(t.engine.sharedDeleteTracker, count, first);
			result(r);
			break;
		case eCount:
			t.aggregate(t.engine.tracker, count, first, true);
			result(r);
			break;
		case eCountA:
			t.aggregate(t.engine.counter, count, first, true);
			result(r);
			break;
		case eCountIf:
			// COUNTIF(range, criteria) counts as COUNTIFS does with one pair.
			getFunc(COUNTIFS).evaluate(t, 2);
			result(args[first]);
			break;
		case eSumIf:
			sumIf(t, args, first, count);
			break;
		case eRow: case eColumn:
			position(t, args, first, count);
			break;
		case eRows: case eColumns:
			if (r.isMultiArea())
				result(r).setErrorCode((short) 4);
			else if (r.isRange() || r.isArray() && r.array != null) {
				int n = m_eFuncNum == eRows ? r.getRowCount() : r.getColCount();
				result(r).setNumber(n);
			} else if (r.isError())
				result(r);
			else
				result(r).setNumber(1);
			break;
		case eIndex:
			index(t, args, first, count);
			break;
		case eOffset:
			offset(t, args, first, count);
			break;
		case eIndirect:
			indirect(t, args, first, count);
			break;
		case eAddress:
			address(t, args, first, count);
			break;
		case eLookup:
			lookup(t, args, first, count);
			break;
		case eHLookup: case eVLookup:
			tableLookup(t, args, first, count, m_eFuncNum == eVLookup);
			break;
		case eMatch:
			match(t, args, first, count);
			break;
		default:
			result(r).setErrorCode((short) 8);
			break;
		}
	}

	// -------------------- reading the arguments --------------------

	/**
	 * Makes r a plain value, as a function result is: no reference and no array. The value stays.
	 */
	static Operand result(Operand r)
	{
		r.resetArray();
		r.rangeData = null;
		r.kind = Operand.VALUE;
		return r;
	}

	/**
	 * The result slot of a call; a call without arguments has the empty slot that beginCall made.
	 */
	static Operand result(Evaluator t, Operand[] args, int first)
	{
		return result(args[first]);
	}

	/**
	 * Replaces an array by its first value, as a function that takes one value reads it.
	 */
	static void scalar(Operand o)
	{
		if (!o.isArray())
			return;
		CellGrid grid = o.array;
		CellValue v = grid != null && grid.getRows() > 0 && grid.getColumns() > 0 ? grid.getCell(0, 0) : null;
		if (v != null)
			o.load(v);
		else
			o.clearValue();
		result(o);
	}

	/**
	 * Reads o as one value: a reference to one cell gives the value of the cell.
	 */
	static boolean resolve(Evaluator t, Operand o)
	{
		scalar(o);
		return o.resolve(t);
	}

	/**
	 * Reads o as a number; false, with the error left in o, when it is none.
	 */
	static boolean number(Evaluator t, Operand o)
	{
		scalar(o);
		return o.coerceNumber(t);
	}

	/**
	 * Reads the count arguments from first on as numbers into v. The first that fails puts its
	 * error in the first argument, and false is returned.
	 */
	static boolean numbers(Evaluator t, Operand[] args, int first, int count, double[] v)
	{
		for (int i = 0; i < count && i < v.length; i++) {
			Operand o = args[first + i];
			if (!number(t, o)) {
				result(args[first]).setErrorCode(o.getErrorCode());
				return false;
			}
			v[i] = o.number;
		}
		return true;
	}

	/**
	 * Reads o as a number, taking def when the argument is missing (beyond count) or empty.
	 */
	static double optional(Evaluator t, Operand[] args, int first, int count, int index, double def)
	{
		if (index >= count)
			return def;
		Operand o = args[first + index];
		scalar(o);
		o.resolve(t);
		if (o.isEmpty())
			return def;
		return o.coerceNumber(t) ? o.number : Double.NaN;
	}

	/**
	 * Reads o as a boolean: numbers are true unless zero, and the texts TRUE and FALSE count.
	 * Null, with the error in o, when it is none.
	 */
	static Boolean bool(Evaluator t, Operand o)
	{
		if (!resolve(t, o)) {
			result(o);
			return null;
		}
		if (o.isBool() || o.isNumber())
			return Boolean.valueOf(o.number != 0.0);
		if (o.isEmpty())
			return Boolean.FALSE;
		String s = o.getText();
		if (s.equalsIgnoreCase("TRUE"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("FALSE"))
			return Boolean.FALSE;
		result(o).setErrorCode((short) 3);
		return null;
	}

	/**
	 * The value of o as text, or null after an error, which stays in o.
	 */
	static String text(Evaluator t, Operand o)
	{
		if (!resolve(t, o))
			return null;
		return textOf(o);
	}

	/**
	 * The text of a value: text as it is, numbers as the general format writes them in a formula,
	 * booleans as TRUE or FALSE, empty as empty text.
	 */
	static String textOf(CellValue v)
	{
		if (v.isText())
			return v.text == null ? "" : v.text.toString();
		if (v.isBool())
			return v.number != 0.0 ? "TRUE" : "FALSE";
		if (v.isNumber())
			return generalText(v.number);
		return "";
	}

	/**
	 * A number written with up to 15 significant digits, without trailing zeros; very large and
	 * very small numbers in scientific form, as 1.5E+20.
	 */
	static String generalText(double d)
	{
		if (d == 0.0 || Double.isNaN(d) || Double.isInfinite(d))
			return d == 0.0 ? "0" : Double.toString(d);
		BigDecimal b = new BigDecimal(d).round(new MathContext(15, RoundingMode.HALF_UP)).stripTrailingZeros();
		int exponent = b.precision() - b.scale() - 1;
		if (exponent < 15 && exponent > -10)
			return b.toPlainString();
		BigDecimal mantissa = b.movePointLeft(exponent).stripTrailingZeros();
		return mantissa.toPlainString() + (exponent < 0 ? "E-" : "E+") + (Math.abs(exponent) < 10 ? "0" : "")
				+ Math.abs(exponent);
	}

	/**
	 * Sets a number result; a result that is no finite number is error 6 (#NUM!).
	 */
	static void setNumber(Operand r, double v)
	{
		if (Double.isNaN(v) || Double.isInfinite(v))
			r.setErrorCode((short) 6);
		else
			r.setNumber(v);
	}

	/**
	 * Reads a single value for N and T: a reference gives the value of its first cell.
	 */
	private static void firstValue(Evaluator t, Operand o)
	{
		if (o.isRange() && !o.isSingle()) {
			CellValue v = cellAt(t, o.sheet, o.row1, o.col1, new CellValue());
			result(o).load(v);
		} else
			resolve(t, o);
	}

	/**
	 * The value of the cell at row, col of sheet into out; a formula cell that is due is
	 * calculated first, and an absent cell is empty.
	 */
	static CellValue cellAt(Evaluator t, SheetImpl sheet, int row, int col, CellValue out)
	{
		CellRecord cell = sheet == null ? null : sheet.getCell(row, col);
		if (cell instanceof SheetCell && t != null) {
			try {
				t.calculateIfDue((SheetCell) cell);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (cell != null)
			cell.copyTo(out);
		else
			out.clearValue();
		return out;
	}

	/**
	 * The values of a reference, an array or a single value, read by position.
	 */
	static final class Values
	{
		final Evaluator eval;
		final Operand op;
		final int rows;
		final int cols;
		final CellValue scratch = new CellValue();
		final CellValue single = new CellValue();

		Values(Evaluator eval, Operand op)
		{
			this.eval = eval;
			this.op = op;
			if (op.isRange()) {
				rows = op.getRowSpan();
				cols = op.getColSpan();
			} else if (op.isArray() && op.array != null) {
				rows = op.array.getRows();
				cols = op.array.getColumns();
			} else {
				rows = 1;
				cols = 1;
				single.assignFrom(op);
			}
		}

		/**
		 * The rows that can hold a value: a reference ends at the last stored row of its sheet.
		 */
		int usedRows()
		{
			if (!op.isRange() || op.sheet == null)
				return rows;
			return Math.max(0, Math.min(rows, op.sheet.getRowCount() - op.row1));
		}

		CellValue get(int row, int col)
		{
			if (op.isRange())
				return cellAt(eval, op.sheet, op.row1 + row, op.col1 + col, scratch);
			if (op.isArray() && op.array != null) {
				CellValue v = op.array.getCell(row, col);
				if (v == null) {
					scratch.clearValue();
					return scratch;
				}
				return v;
			}
			return single;
		}
	}

	// -------------------- mathematics --------------------

	private void unary(Operand r, double x)
	{
		switch (m_eFuncNum) {
		case eAbs:
			r.setNumber(Math.abs(x));
			break;
		case eACos:
			if (x < -1.0 || x > 1.0)
				r.setErrorCode((short) 6);
			else
				r.setNumber(Math.acos(x));
			break;
		case eASin:
			if (x < -1.0 || x > 1.0)
				r.setErrorCode((short) 6);
			else
				r.setNumber(Math.asin(x));
			break;
		case eACosH:
			if (x < 1.0)
				r.setErrorCode((short) 6);
			else
				setNumber(r, Math.log(x + Math.sqrt(x * x - 1.0)));
			break;
		case eASinH:
			setNumber(r, x < 0 ? -Math.log(-x + Math.sqrt(x * x + 1.0)) : Math.log(x + Math.sqrt(x * x + 1.0)));
			break;
		case eATan:
			r.setNumber(Math.atan(x));
			break;
		case eATanH:
			if (x <= -1.0 || x >= 1.0)
				r.setErrorCode((short) 6);
			else
				r.setNumber(0.5 * Math.log((1.0 + x) / (1.0 - x)));
			break;
		case eCos: case eSin: case eTan:
			// The trigonometric functions take angles up to 2^27 only.
			if (Math.abs(x) >= 134217728.0)
				r.setErrorCode((short) 6);
			else
				r.setNumber(m_eFuncNum == eCos ? Math.cos(x) : m_eFuncNum == eSin ? Math.sin(x) : Math.tan(x));
			break;
		case eCosH:
			setNumber(r, Math.cosh(x));
			break;
		case eSinH:
			setNumber(r, Math.sinh(x));
			break;
		case eTanH:
			r.setNumber(Math.tanh(x));
			break;
		case eEven: {
			double v = Math.ceil(Math.abs(x) / 2.0 - 1e-12) * 2.0;
			r.setNumber(x < 0 ? -v : v);
			break;
		}
		case eOdd: {
			double v = Math.ceil(Math.abs(x) - 1e-12);
			if (v % 2.0 == 0.0)
				v += 1.0;
			r.setNumber(x < 0 ? -v : v);
			break;
		}
		case eExp:
			setNumber(r, Math.exp(x));
			break;
		case eFact: {
			if (x < 0) {
				r.setErrorCode((short) 6);
				break;
			}
			double f = 1.0;
			for (int i = 2; i <= (int) x && !Double.isInfinite(f); i++)
				f *= i;
			setNumber(r, f);
			break;
		}
		case eInt:
			r.setNumber(Math.floor(x));
			break;
		case eLn:
			if (x <= 0)
				r.setErrorCode((short) 6);
			else
				r.setNumber(Math.log(x));
			break;
		case eLog10:
			if (x <= 0)
				r.setErrorCode((short) 6);
			else
				r.setNumber(Math.log10(x));
			break;
		case eSign:
			r.setNumber(Math.signum(x));
			break;
		case eSqrt:
			if (x < 0)
				r.setErrorCode((short) 6);
			else
				r.setNumber(Math.sqrt(x));
			break;
		default:
			break;
		}
	}

	private void binary(Operand r, double x, double y)
	{
		switch (m_eFuncNum) {
		case eAtan2:
			if (x == 0.0 && y == 0.0)
				r.setErrorCode((short) 2);
			else
				r.setNumber(Math.atan2(y, x));
			break;
		case eMod:
			if (y == 0.0)
				r.setErrorCode((short) 2);
			else
				setNumber(r, x - y * Math.floor(whole(x / y)));
			break;
		case eLog:
			if (x <= 0 || y <= 0)
				r.setErrorCode((short) 6);
			else if (y == 1.0)
				r.setErrorCode((short) 2);
			else
				r.setNumber(Math.log(x) / Math.log(y));
			break;
		case eCeiling:
			if (y == 0.0)
				r.setNumber(0.0);
			else if (x > 0 && y < 0)
				r.setErrorCode((short) 6);
			else
				setNumber(r, Math.ceil(whole(x / y)) * y);
			break;
		case eFloor:
			if (y == 0.0)
				r.setErrorCode(x == 0.0 ? (short) 6 : (short) 2);
			else if (x > 0 && y < 0)
				r.setErrorCode((short) 6);
			else
				setNumber(r, Math.floor(whole(x / y)) * y);
			break;
		case eRound:
			setNumber(r, round(x, y, RoundingMode.HALF_UP));
			break;
		case eRoundUp:
			setNumber(r, round(x, y, RoundingMode.UP));
			break;
		case eRoundDown: case eTrunc:
			setNumber(r, round(x, y, RoundingMode.DOWN));
			break;
		default:
			break;
		}
	}

	/**
	 * A quotient that lies within rounding noise of a whole number is taken as that number, so
	 * that 0.3/0.1 counts as 3.
	 */
	static double whole(double q)
	{
		double w = Math.rint(q);
		return Math.abs(q - w) <= 1e-9 * Math.max(1.0, Math.abs(q)) ? w : q;
	}

	/**
	 * Rounds x to the given number of decimal digits (negative digits round to the left of the
	 * point). The decimal form of x is rounded, so 2.675 rounds to 2.68.
	 */
	static double round(double x, double digits, RoundingMode mode)
	{
		if (Double.isNaN(x) || Double.isInfinite(x))
			return x;
		int d = (int) Math.max(-400, Math.min(400, digits));
		return new BigDecimal(Double.toString(x)).setScale(d, mode).doubleValue();
	}

	// -------------------- information --------------------

	private boolean isType(Operand r)
	{
		switch (m_eFuncNum) {
		case eIsBlank:
			return r.isEmpty();
		case eIsErr:
			return r.isError() && r.getErrorCode() != 7;
		case eIsError:
			return r.isError();
		case eIsLogical:
			return r.isBool();
		case eIsNonText:
			return !r.isText();
		case eIsNumber:
			return r.isNumber();
		case eIsText:
			return r.isText();
		default:
			return r.isError() && r.getErrorCode() == 7;
		}
	}

	/**
	 * TYPE: 1 number (and empty), 2 text, 4 boolean, 16 error, 64 array.
	 */
	private static void type(Evaluator t, Operand r)
	{
		if (r.isArray() || r.isRange() && !r.isSingle()) {
			result(r).setNumber(64);
			return;
		}
		r.resolve(t);
		int type = r.isText() ? 2 : r.isBool() ? 4 : r.isError() ? 16 : 1;
		result(r).setNumber(type);
	}

	// -------------------- logic --------------------

	/**
	 * IF(condition, value if true, value if false): the value of the branch that the condition
	 * takes; a missing false branch gives FALSE.
	 */
	private static void branch(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		Boolean b = bool(t, r);
		if (b == null)
			return;
		if (b.booleanValue())
			r.copyFrom(args[first + 1]);
		else if (count > 2)
			r.copyFrom(args[first + 2]);
		else
			result(r).setBool(false);
	}

	/**
	 * CHOOSE(index, value1, ...): the value, or reference, that the index picks.
	 */
	private static void choose(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		if (!number(t, r)) {
			result(r);
			return;
		}
		int i = (int) r.number;
		if (i < 1 || i >= count)
			result(r).setErrorCode((short) 3);
		else
			r.copyFrom(args[first + i]);
	}

	// -------------------- aggregates --------------------

	/**
	 * SUMIF(range, criteria, sum range) adds as SUMIFS(sum range, range, criteria) does; without
	 * a sum range the range itself is added.
	 */
	private static void sumIf(Evaluator t, Operand[] args, int first, int count)
	{
		Operand range = new Operand(t, null);
		range.copyFrom(args[first]);
		Operand criteria = new Operand(t, null);
		criteria.copyFrom(args[first + 1]);
		Operand sum = new Operand(t, null);
		sum.copyFrom(count > 2 ? args[first + 2] : range);
		if (count < 3) {
			t.push();
			args = t.stack;
		}
		// The sum range takes the shape of range from its top left cell.
		if (count > 2 && sum.isRange() && range.isRange()) {
			sum.row2 = sum.row1 + range.getRowSpan() - 1;
			sum.col2 = sum.col1 + range.getColSpan() - 1;
			sum.kind = sum.row1 == sum.row2 && sum.col1 == sum.col2 ? Operand.CELL : Operand.AREA;
		}
		args[first].copyFrom(sum);
		args[first + 1].copyFrom(range);
		args[first + 2].copyFrom(criteria);
		getFunc(SUMIFS).evaluate(t, 3);
		result(args[first]);
	}

	// -------------------- references --------------------

	/**
	 * ROW and COLUMN: the number of the first row or column of the reference, or of the cell
	 * being calculated when there is none. In an array formula, or where the call is of the array
	 * class (an argument that takes an array, as SUMPRODUCT's, or a function within one), ROW of a
	 * reference over several rows gives the column of their numbers, and COLUMN over several
	 * columns the row of theirs; a reference read as the array of its values keeps its sheet and
	 * area. The call runs while its token is the evaluator's next token (FuncVarPtg).
	 */
	private void position(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		boolean row = m_eFuncNum == eRow;
		boolean reference = r.isRange() || r.isArray() && r.sheet != null;
		if (count == 0 || r.isEmpty() && !reference) {
			result(r).setNumber((row ? t.baseRow : t.baseCol) + 1);
			return;
		}
		if (!reference) {
			result(r).setErrorCode(r.isError() ? r.getErrorCode() : (short) 3);
			return;
		}
		int start = row ? r.row1 : r.col1;
		boolean array = t.inArrayFormula() || t.nextToken != null && t.nextToken.getOperandType2() == 96;
		int n = array ? (row ? r.row2 : r.col2) - start + 1 : 1;
		if (n == 1) {
			result(r).setNumber(start + 1);
			return;
		}
		CellGrid grid = r.newArray(row ? n : 1, row ? 1 : n);
		for (int i = 0; i < n; i++)
			grid.get(row ? i : 0, row ? 0 : i).setNumber(start + i + 1);
		r.sheet = null;
		r.kind = Operand.ARRAY;
	}

	/**
	 * Makes r a reference to rows r1 to r2 and columns c1 to c2 of sheet.
	 */
	static void setArea(Operand r, SheetImpl sheet, int r1, int c1, int r2, int c2)
	{
		r.resetArray();
		r.rangeData = null;
		r.clearValue();
		r.sheet = sheet;
		r.row1 = r1;
		r.col1 = c1;
		r.row2 = r2;
		r.col2 = c2;
		r.kind = r1 == r2 && c1 == c2 ? Operand.CELL : Operand.AREA;
	}

	/**
	 * INDEX(reference or array, row, column, area): the cell, or the whole row or column for an
	 * index of 0, of the area numbered area of a union. With one index into a single row, the
	 * index counts columns.
	 */
	private static void index(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		double row = optional(t, args, first, count, 1, 0);
		double col = optional(t, args, first, count, 2, 0);
		double area = optional(t, args, first, count, 3, 1);
		if (Double.isNaN(row) || Double.isNaN(col) || Double.isNaN(area)) {
			result(r).setErrorCode((short) 3);
			return;
		}
		if (r.isError()) {
			result(r);
			return;
		}
		if (r.isMultiArea() && r.areas != null && area >= 1 && area <= r.areas.size()) {
			CellRange2 a = r.areas.getRangeAt((int) area - 1);
			setArea(r, r.sheet, a.getFirstRow(), a.getFirstCol(), a.getLastRow(), a.getLastCol());
			area = 1;
		}
		Values v = new Values(t, r);
		int i = (int) row;
		int j = (int) col;
		if (count == 2 && v.rows == 1 && v.cols > 1) {
			j = i;
			i = 1;
		}
		if (i < 0 || j < 0 || i > v.rows || j > v.cols || (int) area != 1) {
			result(r).setErrorCode((short) 4);
			return;
		}
		if (r.isRange()) {
			int r1 = i == 0 ? r.row1 : r.row1 + i - 1;
			int r2 = i == 0 ? r.row2 : r1;
			int c1 = j == 0 ? r.col1 : r.col1 + j - 1;
			int c2 = j == 0 ? r.col2 : c1;
			setArea(r, r.sheet, r1, c1, r2, c2);
			return;
		}
		if (i > 0 && j > 0 || v.rows == 1 && v.cols == 1) {
			CellValue value = v.get(Math.max(i, 1) - 1, Math.max(j, 1) - 1);
			CellValue copy = new CellValue();
			copy.assignFrom(value);
			result(r).load(copy);
			return;
		}
		int rows = i == 0 ? v.rows : 1;
		int cols = j == 0 ? v.cols : 1;
		CellValue[][] values = new CellValue[rows][cols];
		for (int a = 0; a < rows; a++)
			for (int b = 0; b < cols; b++) {
				values[a][b] = new CellValue();
				values[a][b].assignFrom(v.get(i == 0 ? a : i - 1, j == 0 ? b : j - 1));
			}
		setArray(r, values);
	}

	/**
	 * Makes r an array result of the given values.
	 */
	static void setArray(Operand r, CellValue[][] values)
	{
		int rows = values.length;
		int cols = rows == 0 ? 0 : values[0].length;
		r.clearValue();
		CellGrid grid = r.newArray(rows, cols);
		for (int a = 0; a < rows; a++)
			for (int b = 0; b < cols; b++)
				grid.get(a, b).assignFrom(values[a][b]);
		r.kind = Operand.ARRAY;
	}

	/**
	 * OFFSET(reference, rows, columns, height, width): the reference moved by rows and columns,
	 * with the given size, or the size of the reference; a union is #VALUE!.
	 */
	private static void offset(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		if (!r.isRange() || r.isMultiArea()) {
			result(r).setErrorCode(r.isError() ? r.getErrorCode() : (short) 3);
			return;
		}
		double[] v = new double[4];
		v[0] = optional(t, args, first, count, 1, 0);
		v[1] = optional(t, args, first, count, 2, 0);
		v[2] = optional(t, args, first, count, 3, r.getRowSpan());
		v[3] = optional(t, args, first, count, 4, r.getColSpan());
		for (int i = 0; i < 4; i++)
			if (Double.isNaN(v[i])) {
				result(r).setErrorCode(args[first + 1 + i].getErrorCode());
				return;
			}
		int height = (int) v[2];
		int width = (int) v[3];
		if (height == 0 || width == 0) {
			result(r).setErrorCode((short) 4);
			return;
		}
		int r1 = r.row1 + (int) v[0];
		int c1 = r.col1 + (int) v[1];
		int r2 = height > 0 ? r1 + height - 1 : r1 + height + 1;
		int c2 = width > 0 ? c1 + width - 1 : c1 + width + 1;
		int top = Math.min(r1, r2);
		int left = Math.min(c1, c2);
		int bottom = Math.max(r1, r2);
		int right = Math.max(c1, c2);
		if (top < 0 || left < 0 || bottom > MAX_ROW || right > MAX_COL) {
			result(r).setErrorCode((short) 4);
			return;
		}
		setArea(r, r.sheet, top, left, bottom, right);
	}

	/**
	 * INDIRECT(text, a1): the reference that the text names, in A1 form or, when a1 is false, in
	 * R1C1 form relative to the cell being calculated.
	 */
	private static void indirect(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		String ref = text(t, r);
		if (ref == null) {
			result(r);
			return;
		}
		boolean a1 = true;
		if (count > 1) {
			Boolean b = bool(t, args[first + 1]);
			if (b == null) {
				result(r).setErrorCode(args[first + 1].getErrorCode());
				return;
			}
			a1 = b.booleanValue();
		}
		if (!parseReference(t, r, ref.trim(), a1))
			result(r).setErrorCode((short) 4);
	}

	/**
	 * Reads a reference in A1 or R1C1 form, with an optional sheet name before '!', into r.
	 */
	static boolean parseReference(Evaluator t, Operand r, String ref, boolean a1)
	{
		SheetImpl sheet = t.sheet;
		int bang = ref.lastIndexOf('!');
		if (bang >= 0) {
			String name = ref.substring(0, bang);
			if (name.length() > 1 && name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'')
				name = name.substring(1, name.length() - 1).replace("''", "'");
			Workbook book = sheet != null ? sheet.workbook : t.book;
			sheet = book == null ? null : book.findSheetByTitle(name);
			if (sheet == null)
				return false;
			ref = ref.substring(bang + 1);
		}
		int colon = ref.indexOf(':');
		int[] a = new int[2];
		int[] b = new int[2];
		String left = colon < 0 ? ref : ref.substring(0, colon);
		String right = colon < 0 ? ref : ref.substring(colon + 1);
		if (!parseCell(t, left, a1, a, true) || !parseCell(t, right, a1, b, false))
			return false;
		setArea(r, sheet, Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
		return true;
	}

	/**
	 * Reads one end of a reference into cell (row, column). A whole column or row, which has no
	 * row or column part, starts at the first and ends at the last one.
	 */
	private static boolean parseCell(Evaluator t, String s, boolean a1, int[] cell, boolean start)
	{
		s = s.toUpperCase();
		int n = s.length();
		int i = 0;
		int row = -1;
		int col = -1;
		if (a1) {
			if (i < n && s.charAt(i) == '$')
				i++;
			int c = 0;
			int letters = 0;
			while (i < n && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
				c = c * 26 + (s.charAt(i++) - 'A' + 1);
				letters++;
			}
			if (letters > 3)
				return false;
			if (letters > 0)
				col = c - 1;
			if (i < n && s.charAt(i) == '$')
				i++;
			int digits = 0;
			int rr = 0;
			while (i < n && Character.isDigit(s.charAt(i))) {
				rr = rr * 10 + (s.charAt(i++) - '0');
				if (++digits > 7)
					return false;
			}
			if (digits > 0) {
				if (rr < 1)
					return false;
				row = rr - 1;
			}
			if (i != n || letters == 0 && digits == 0)
				return false;
		} else {
			if (i < n && s.charAt(i) == 'R') {
				i++;
				int[] p = { i };
				Integer v = r1c1Part(s, p, t.baseRow);
				if (v == null)
					return false;
				row = v.intValue();
				i = p[0];
			}
			if (i < n && s.charAt(i) == 'C') {
				i++;
				int[] p = { i };
				Integer v = r1c1Part(s, p, t.baseCol);
				if (v == null)
					return false;
				col = v.intValue();
				i = p[0];
			}
			if (i != n || row < 0 && col < 0)
				return false;
		}
		cell[0] = row >= 0 ? row : start ? 0 : MAX_ROW;
		cell[1] = col >= 0 ? col : start ? 0 : MAX_COL;
		return cell[0] <= MAX_ROW && cell[1] <= MAX_COL;
	}

	/**
	 * Reads the number after R or C: n is absolute, [n] relative to base, and nothing is base.
	 */
	private static Integer r1c1Part(String s, int[] p, int base)
	{
		int i = p[0];
		int n = s.length();
		boolean relative = i < n && s.charAt(i) == '[';
		if (relative)
			i++;
		int sign = 1;
		if (i < n && s.charAt(i) == '-') {
			sign = -1;
			i++;
		}
		int v = 0;
		int digits = 0;
		while (i < n && Character.isDigit(s.charAt(i))) {
			v = v * 10 + (s.charAt(i++) - '0');
			digits++;
		}
		if (relative) {
			if (i >= n || s.charAt(i) != ']' || digits == 0)
				return null;
			i++;
			p[0] = i;
			int value = base + sign * v;
			return value < 0 ? null : Integer.valueOf(value);
		}
		p[0] = i;
		if (digits == 0)
			return sign < 0 ? null : Integer.valueOf(base);
		return v < 1 || sign < 0 ? null : Integer.valueOf(v - 1);
	}

	/**
	 * ADDRESS(row, column, kind, a1, sheet): the text of a cell reference; kind 1 is $A$1, 2 A$1,
	 * 3 $A1 and 4 A1.
	 */
	private static void address(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		double[] v = new double[2];
		if (!numbers(t, args, first, 2, v))
			return;
		double kind = optional(t, args, first, count, 2, 1);
		boolean a1 = true;
		if (count > 3 && !args[first + 3].isEmpty()) {
			Boolean b = bool(t, args[first + 3]);
			if (b == null) {
				result(r).setErrorCode(args[first + 3].getErrorCode());
				return;
			}
			a1 = b.booleanValue();
		}
		String sheet = null;
		if (count > 4 && !args[first + 4].isEmpty()) {
			sheet = text(t, args[first + 4]);
			if (sheet == null) {
				result(r).setErrorCode(args[first + 4].getErrorCode());
				return;
			}
		}
		int row = (int) v[0];
		int col = (int) v[1];
		int k = (int) kind;
		if (Double.isNaN(kind) || k < 1 || k > 4 || row < 1 || col < 1 || row > MAX_ROW + 1 || col > MAX_COL + 1) {
			result(r).setErrorCode((short) 3);
			return;
		}
		boolean absRow = k == 1 || k == 2;
		boolean absCol = k == 1 || k == 3;
		StringBuilder sb = new StringBuilder();
		if (sheet != null) {
			boolean quote = !sheet.matches("[A-Za-z_][A-Za-z0-9_.]*");
			if (quote)
				sb.append('\'').append(sheet.replace("'", "''")).append('\'');
			else
				sb.append(sheet);
			sb.append('!');
		}
		if (a1) {
			if (absCol)
				sb.append('$');
			sb.append(columnName(col - 1));
			if (absRow)
				sb.append('$');
			sb.append(row);
		} else {
			sb.append('R').append(absRow ? String.valueOf(row) : "[" + row + "]");
			sb.append('C').append(absCol ? String.valueOf(col) : "[" + col + "]");
		}
		result(r).setString(sb.toString());
	}

	/**
	 * The letters of column index col: 0 is A, 26 is AA.
	 */
	static String columnName(int col)
	{
		StringBuilder sb = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			sb.insert(0, (char) ('A' + (c - 1) % 26));
		return sb.toString();
	}

	// -------------------- lookups --------------------

	/**
	 * The order of values in a lookup: numbers, then text, then booleans.
	 */
	private static int rank(CellValue v)
	{
		if (v.isNumber())
			return 0;
		if (v.isText())
			return 1;
		if (v.isBool())
			return 2;
		return 3;
	}

	/**
	 * Compares two values of the same kind; text without case.
	 */
	static int compare(CellValue a, CellValue b)
	{
		if (a.isText())
			return textOf(a).compareToIgnoreCase(textOf(b));
		return Double.compare(a.number, b.number);
	}

	/**
	 * A pattern for text with the wildcards * and ? (~ takes the next character as it is), or
	 * null when the text has none.
	 */
	static Pattern wildcard(String s)
	{
		if (s.indexOf('*') < 0 && s.indexOf('?') < 0 && s.indexOf('~') < 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '~' && i + 1 < s.length())
				sb.append(Pattern.quote(String.valueOf(s.charAt(++i))));
			else if (c == '*')
				sb.append(".*");
			else if (c == '?')
				sb.append('.');
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	/**
	 * The position (from 0) of key among the n values that at gives. Mode 0 is an exact match,
	 * with wildcards in text; 1 the last of ascending values not above key; -1 the last of
	 * descending values not below key. -1 when there is none.
	 */
	static int find(CellValue key, java.util.function.IntFunction<CellValue> at, int n, int mode)
	{
		int kr = rank(key);
		if (mode == 0) {
			Pattern p = key.isText() ? wildcard(textOf(key)) : null;
			for (int i = 0; i < n; i++) {
				CellValue v = at.apply(i);
				if (rank(v) != kr)
					continue;
				if (p != null ? p.matcher(textOf(v)).matches() : compare(v, key) == 0)
					return i;
			}
			return -1;
		}
		int found = -1;
		for (int i = 0; i < n; i++) {
			CellValue v = at.apply(i);
			if (rank(v) != kr)
				continue;
			int c = compare(v, key);
			if (mode > 0 ? c > 0 : c < 0)
				break;
			found = i;
		}
		return found;
	}

	/**
	 * The lookup value of the first argument, or null after an error, which goes to r.
	 */
	private static CellValue key(Evaluator t, Operand r)
	{
		if (!resolve(t, r)) {
			result(r);
			return null;
		}
		CellValue key = new CellValue();
		key.assignFrom(r);
		if (key.isEmpty())
			key.setNumber(0.0);
		return key;
	}

	/**
	 * VLOOKUP and HLOOKUP(value, table, index, approximate): the value in the row (column) of
	 * index of the first column (row) where value is found.
	 */
	private static void tableLookup(Evaluator t, Operand[] args, int first, int count, boolean vertical)
	{
		Operand r = args[first];
		CellValue key = key(t, r);
		if (key == null)
			return;
		Operand table = args[first + 1];
		if (table.isError()) {
			result(r).setErrorCode(table.getErrorCode());
			return;
		}
		double index = optional(t, args, first, count, 2, 0);
		if (Double.isNaN(index)) {
			result(r).setErrorCode(args[first + 2].getErrorCode());
			return;
		}
		boolean approximate = true;
		if (count > 3) {
			Boolean b = bool(t, args[first + 3]);
			if (b == null) {
				result(r).setErrorCode(args[first + 3].getErrorCode());
				return;
			}
			approximate = b.booleanValue();
		}
		Values v = new Values(t, table);
		int k = (int) index;
		if (k < 1) {
			result(r).setErrorCode((short) 3);
			return;
		}
		if (k > (vertical ? v.cols : v.rows)) {
			result(r).setErrorCode((short) 4);
			return;
		}
		int n = vertical ? v.usedRows() : v.cols;
		int found = vertical ? find(key, i -> v.get(i, 0), n, approximate ? 1 : 0)
				: find(key, i -> v.get(0, i), n, approximate ? 1 : 0);
		if (found < 0) {
			result(r).setErrorCode((short) 7);
			return;
		}
		CellValue value = vertical ? v.get(found, k - 1) : v.get(k - 1, found);
		loadResult(r, value);
	}

	/**
	 * Makes r a copy of value; an empty cell gives 0.
	 */
	private static void loadResult(Operand r, CellValue value)
	{
		CellValue copy = new CellValue();
		copy.assignFrom(value);
		result(r).load(copy);
		if (r.isEmpty())
			r.setNumber(0.0);
	}

	/**
	 * MATCH(value, row or column, type): the position of value; type 0 is an exact match, 1 (the
	 * default) ascending and -1 descending values.
	 */
	private static void match(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		CellValue key = key(t, r);
		if (key == null)
			return;
		Operand list = args[first + 1];
		if (list.isError()) {
			result(r).setErrorCode(list.getErrorCode());
			return;
		}
		double type = optional(t, args, first, count, 2, 1);
		if (Double.isNaN(type)) {
			result(r).setErrorCode(args[first + 2].getErrorCode());
			return;
		}
		Values v = new Values(t, list);
		if (v.rows > 1 && v.cols > 1) {
			result(r).setErrorCode((short) 7);
			return;
		}
		boolean vertical = v.cols == 1;
		int n = vertical ? v.usedRows() : v.cols;
		int mode = type > 0 ? 1 : type < 0 ? -1 : 0;
		int found = vertical ? find(key, i -> v.get(i, 0), n, mode) : find(key, i -> v.get(0, i), n, mode);
		if (found < 0)
			result(r).setErrorCode((short) 7);
		else
			result(r).setNumber(found + 1);
	}

	/**
	 * LOOKUP(value, lookup vector, result vector), or LOOKUP(value, array): the approximate match
	 * in the lookup vector, or in the first row or column of the array, and the value at the same
	 * position of the result vector, or of the last row or column.
	 */
	private static void lookup(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		CellValue key = key(t, r);
		if (key == null)
			return;
		Operand list = args[first + 1];
		if (list.isError()) {
			result(r).setErrorCode(list.getErrorCode());
			return;
		}
		Values v = new Values(t, list);
		boolean vertical = v.rows >= v.cols;
		int n = vertical ? v.usedRows() : v.cols;
		int found = vertical ? find(key, i -> v.get(i, 0), n, 1) : find(key, i -> v.get(0, i), n, 1);
		if (found < 0) {
			result(r).setErrorCode((short) 7);
			return;
		}
		if (count > 2) {
			Operand target = args[first + 2];
			if (target.isError()) {
				result(r).setErrorCode(target.getErrorCode());
				return;
			}
			Values w = new Values(t, target);
			boolean down = w.rows >= w.cols;
			if (found >= (down ? w.rows : w.cols)) {
				result(r).setErrorCode((short) 7);
				return;
			}
			loadResult(r, down ? w.get(found, 0) : w.get(0, found));
		} else
			loadResult(r, vertical ? v.get(found, v.cols - 1) : v.get(v.rows - 1, found));
	}
}
