/*
 * Evaluates a family of built-in spreadsheet functions, each selected by a byte opcode and handled
 * by one case of the switch in evaluate. The no-argument constructor creates and configures one
 * instance per opcode, giving its argument-count limits, argument flags and write flags; the
 * public constructors pass name and limits to FormulaFunc and store the opcode. At evaluation time
 * the arguments lie on the evaluator's operand stack starting at firstArg, each case walks them
 * with next(), and the result is written back into an operand, in most cases the first one. Many
 * cases share scratch objects held on the Evaluator: lazily created aggregators and collectors,
 * the startDate, endDate and holidayDate values, the text builder and the number parser. The
 * private helpers below do the base conversion, holiday checks and day-by-day workday stepping
 * that those cases call.
 */
package com.selnotia.formula;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.ss.Workbook;
import com.selnotia.stats.StatDistributions;
import com.selnotia.util.EngineContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.CellWriter;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;

/**
 * Spreadsheet functions that are evaluated by opcode.
 */
public class BuiltinFunction extends FormulaFunc
{

	/** The opcode. */
	byte opcode;

	/**
	 * Creates the built-in function definitions.
	 */
	BuiltinFunction()
	{
		// One local variable is reused for every definition; no reference to the created instances
		// is kept here, so only the configuration calls made on each fresh object have any effect.
		BuiltinFunction func;

		// Each block follows one pattern: opcode, name, minimum and maximum argument count and,
		// with this five-argument constructor, a function number; then the argument flags and last
		// the write flags, 4128 for every definition except MAXIFS and MINIFS.
		func = new BuiltinFunction((byte) 0, "", 1, 1, 393);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 1, "", 1, 2, 395);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 2, "", 1, 2, 394);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 3, "Convert", 3, 3, 468);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 4, "", 1, 2, 387);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 5, "", 1, 2, 388);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 6, "", 1, 2, 389);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 7, "Delta", 1, 2, 418);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 8, "Dollarde", 2, 2, 443);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 9, "Dollarfr", 2, 2, 444);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 10, "FactDouble", 1, 1, 415);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 11, "FVSchedule", 2, 2, 476);
		func.setAllRefArgs();
		// The per-argument flag is set after setAllRefArgs, so argument 2, the schedule that case
		// 11 aggregates, ends with the array setting as the later of the two calls.
		func.setArrayArg(2);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 12, "", 1, 29, 473);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 13, "GEStep", 1, 2, 419);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 14, "", 1, 2, 384);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 15, "", 1, 1, 385);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 16, "", 1, 2, 386);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 17, "", 1, 29, 475);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 18, "MRound", 2, 2, 422);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		// Every argument takes the array flag instead of the reference flag, matching case 19,
		// which gathers all arguments through a value collector.
		func = new BuiltinFunction((byte) 19, "Multinomial", 1, 29, 474);
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 20, "NetWorkDays", 2, 3, 472);
		func.setAllRefArgs();
		func.setArrayArg(3);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 21, "", 1, 2, 390);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 22, "", 1, 1, 392);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 23, "", 1, 2, 391);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 24, "Quotient", 2, 2, 417);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		// Zero arguments are accepted here, yet case 25 only produces a number when exactly two
		// are given and otherwise writes error code 7 once the numeric check passes.
		func = new BuiltinFunction((byte) 25, "Randbetween", 0, 2, 464);
		// Marked to always recalculate, since case 25 draws a fresh random number on every
		// evaluation.
		func.m_bAlwaysCalc = true;
		func.m_bFlagD = true;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 26, "SeriesSum", 4, 4, 414);
		func.setAllRefArgs();
		func.setArrayArg(4);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 27, "SqrtPI", 1, 1, 416);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 28, "", 1, 2, 465);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 29, "Workday", 2, 3, 471);
		func.setAllRefArgs();
		func.setArrayArg(3);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 30, "Xirr", 2, 3, 429);
		func.setAllRefArgs();
		func.setArrayArg(1);
		func.setArrayArg(2);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 31, "", 3, 3, 430);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 32, "IsEven", 1, 1, 420);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 33, "", 1, 1, 421);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		// No argument flags and no function number are set for this entry, and case 34 answers
		// every call with error code 7.
		func = new BuiltinFunction((byte) 34, "SQL.Request", 4, 5);
		func.m_writeFlags = 4128;

		// From here on the four-argument constructor is used, so initNewFuncNum is not called for
		// these definitions.
		func = new BuiltinFunction((byte) 40, "NetWorkDays.INTL", 2, 4);
		func.setAllRefArgs();
		func.setArrayArg(4);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 41, "WORKDAY.INTL", 2, 4);
		func.setAllRefArgs();
		func.setArrayArg(4);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 42, "DAYS", 2, 2);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 43, "", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 45, "", 4, 4);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 46, "PDURATION", 3, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 47, "", 3, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 49, "", 2, 254);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 50, "SWITCH", 3, 254);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 51, "XOR", 1, 254);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 53, "", 2, 2);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 55, "ISFORMULA", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 57, "SHEET", 0, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 59, "SHEETS", 0, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 61, "CONCAT", 1, 255);
		func.setAllRefArgs();
		// The needs-reference flag goes on every argument so that case 61 still sees cells, areas
		// and arrays and can join them with joinText.
		func.setAllNeedsReference();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 63, "NUMBERVALUE", 1, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 64, "UNICHAR", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 65, "UNICODE", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 66, "TEXTJOIN", 3, 255);
		func.setAllRefArgs();
		func.setAllNeedsReference();
		// Arguments 1 and 2 are the delimiter and the ignore-empty switch that case 66 reads as
		// single values; only the text arguments from 3 on keep the needs-reference flag.
		func.resetNeedsReference(1);
		func.resetNeedsReference(2);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 67, "FORMULATEXT", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		// All arguments are array arguments, as case 69 passes every argument slot to VarianceOp
		// in one call.
		func = new BuiltinFunction((byte) 69, "SKEW.P", 1, 255);
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 71, "BETA.DIST", 4, 6);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 73, "BINOM.DIST.RANGE", 3, 4);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 75, "CHISQ.DIST", 3, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 76, "CHISQ.INV", 2, 2);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 77, "CONFIDENCE.T", 3, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		// Both arguments are array arguments because case 79 hands the two stack slots to the
		// DeviationCounter together.
		func = new BuiltinFunction((byte) 79, "COVARIANCE.S", 2, 2);
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 81, "F.DIST", 4, 4);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 82, "F.INV", 3, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 83, "T.DIST", 3, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 84, "T.DIST.2T", 2, 2);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 85, "", 2, 2);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 86, "T.INV", 2, 2);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 87, "GAMMALN.PRECISE", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 88, "GAMMA", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 89, "NORM.S.DIST", 2, 2);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 90, "GAUSS", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 91, "", 5, 5);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 92, "LOGNORM.DIST", 4, 4);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 93, "NEGBINOM.DIST", 4, 4);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 95, "PERCENTRANK.EXC", 2, 3);
		func.setAllRefArgs();
		// Only the first argument, the data set, gets the array flag; the value to rank may be a
		// single number or an array that case 95 handles on its own.
		func.setArrayArg(1);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 97, "PERMUTATIONA", 2, 2);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 98, "", 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 99, "RANK.AVG", 2, 3);
		func.setAllRefArgs();
		func.setArrayArg(2);
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 100, "MODE.MULT", 1, 254);
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		func = new BuiltinFunction((byte) 102, "MAXIFS", 3, 254);
		func.setAllRefArgs();
		func.setAllNeedsReference();
		// In case 102 the layout is result range followed by range/criteria pairs, so positions 3,
		// 5 and 7 are the first three criteria; they lose the needs-reference flag, while criteria
		// after the seventh argument keep the flag set by setAllNeedsReference.
		func.resetNeedsReference(3);
		func.resetNeedsReference(5);
		func.resetNeedsReference(7);
		// Only the MAXIFS and MINIFS entries use 12320 and leave out setAllAggregate.
		func.m_writeFlags = 12320;

		func = new BuiltinFunction((byte) 103, "MINIFS", 3, 254);
		func.setAllRefArgs();
		func.setAllNeedsReference();
		func.resetNeedsReference(3);
		func.resetNeedsReference(5);
		func.resetNeedsReference(7);
		func.m_writeFlags = 12320;

	}

	/**
	 * Instantiates a new builtin function.
	 *
	 * @param opcode the opcode
	 * @param name the name
	 * @param nMinArgs the min number of args
	 * @param nMaxArgs the max number of args
	 */
	public BuiltinFunction(byte opcode, String name, int nMinArgs, int nMaxArgs)
	{
		// The arguments true, 255 and -1 are the same for every built-in; only name and argument
		// limits vary between definitions.
		super(name, true, 255, nMinArgs, nMaxArgs, (short) -1);
		this.opcode = opcode;
	}

	/**
	 * Instantiates a new builtin function.
	 *
	 * @param opcode the opcode
	 * @param name the name of the function
	 * @param nMinArgs minimum number of args
	 * @param nMaxArgs maximum number of args
	 * @param newFuncNum new function number
	 */
	public BuiltinFunction(byte opcode, String name, int nMinArgs, int nMaxArgs, int newFuncNum)
	{
		super(name, true, 255, nMinArgs, nMaxArgs, (short) -1);
		this.opcode = opcode;
		// Only this constructor attaches a function number.
		initNewFuncNum(newFuncNum);
	}

	/**
	 * Evaluates the function in the given evaluator.
	 *
	 * @param evaluator the current <code>Evaluator</code>
	 * @param nArgs the number of arguments
	 */
	@Override
	public void evaluate(Evaluator evaluator, int nArgs)
	{
		// set by the cases that share their body with the following case
		int variant = 0;

		// The label lets nested loops inside a case leave the whole switch with break dispatch
		// once they have written an error or a result.
		dispatch:
		switch (opcode)
		{
			// parseBaseNumber writes the parsed value or its error into the first operand, so its
			// boolean result is not needed; -512 and 511 are the limits of ten binary digits in
			// complement form, 2^9 = 512.
			case 0: {
				parseBaseNumber(evaluator, 2, -512L, 511L);
				break;
			}
			// Cases 2, 14, 16, 21 and 23 share this parse-then-format shape and differ only in
			// input base, limits and output base; here base 2 text becomes base 16 text.
			case 1: {
				Operand first = evaluator.firstArg();
				Operand places = first.next();
				// Because && binds tighter than ||, the places argument is converted only when
				// present, and parseBaseNumber runs only if that conversion did not fail; either
				// failure leads to argError.
				if (nArgs >= 2 && !places.toNumber(evaluator) || !parseBaseNumber(evaluator, 2, -512L, 511L)) {
					evaluator.argError(nArgs);
					break;
				}
				// -1 marks an absent places argument, which tells formatBaseNumber to drop leading
				// zeros; a given places value is truncated toward zero by the cast.
				int nPlaces = nArgs != 2 ? -1 : (int) first.next().number;
				// Places are checked only after the number parsed, so an invalid number reports
				// its own error before a bad places value; accepted places run from 1 to 10.
				if (nArgs == 2 && (nPlaces <= 0 || nPlaces > 10)) {
					first.setError((short) 6);
					break;
				}
				// For example the binary text 1111111111 parses to -1, and formatting -1 in base
				// 16 gives FFFFFFFFFF, ten digits in complement form.
				formatBaseNumber(first, 16, nPlaces);
				break;
			}
			case 2: {
				Operand first = evaluator.firstArg();
				Operand places = first.next();
				if (nArgs >= 2 && !places.toNumber(evaluator) || !parseBaseNumber(evaluator, 2, -512L, 511L)) {
					evaluator.argError(nArgs);
					break;
				}
				int nPlaces = nArgs != 2 ? -1 : (int) first.next().number;
				if (nArgs == 2 && (nPlaces <= 0 || nPlaces > 10)) {
					first.setError((short) 6);
					break;
				}
				formatBaseNumber(first, 8, nPlaces);
				break;
			}
			// Converts between units: both unit texts are looked up in units, each with an
			// optional scale prefix, and the number is multiplied by the factor between the two
			// units plus, for the rows that have one, an offset.
			case 3: {
				Operand number = evaluator.firstArg();
				Operand fromUnit = number.next();
				Operand toUnit = fromUnit.next();

				// The number and both unit names must convert; otherwise argError is reported at
				// the end of the case.
				if (number.toNumber(evaluator) && fromUnit.checkText(evaluator) && toUnit.checkText(evaluator)) {
					// findLongestMatch scans these 48 entries from the last to the first, and the
					// index it returns selects the row of ratio and the entries of the per-unit
					// lookups below.
					TextBuffer[] units =
							{
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer("Pica"),
									new TextBuffer(""), new TextBuffer("day"), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer("sec"), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
									new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer("")
							};

					// Row fi holds the conversion factors from unit fi and column t picks the
					// target; the rows differ in length.
					double[][] ratio =
							{
									{1.0, 1.8, 1.0}, {0.555555555555556, 1.0, 0.555555555555556}, {1.0, 1.8, 1.0},
									{1.0, 6.8521779647661e-05, 0.00220462262184878, 6.02213665167516E23, 0.0352739619495804},
									{14593.9, 1.0, 32.1740420809988, 8.78864600808821E27, 514.784673295982},
									{453.59237, 0.0310809564270003, 1.0, 2.7315952362972E26, 16.0},
									{1.6605402e-24, 1.13783169680483e-28, 3.66086448940929e-27, 1.0, 5.85738318305486e-26},
									{28.349523125, 0.00194255977668752, 0.0625, 1.70724702268575E25, 1.0},
									{1.0, 0.000621371192237334, 0.000539956803455724, 39.3700787401575, 3.28083989501312,
											1.09361329833771, 1E10, 2834.64566929134},
									{1609.344, 1.0, 0.868976241900648, 63360.0, 5280.0, 1760.0, 1.609344E13, 4.56192E06},
									{1852.0, 1.15077944802354, 1.0, 72913.3858267717, 6076.1154855643, 2025.37182852143,
											1.852E13, 5.24976377952756E06},
									{0.0254, 1.57828282828282e-05, 1.37149028077754e-05, 1.0, 0.0833333333333333,
											0.0277777777777778, 2.54E08, 72.0},
									{0.3048, 0.000189393939393939, 0.000164578833693305, 12.0, 1.0, 0.333333333333333,
											3.048E09, 864.0},
									{0.9144, 0.000568181818181818, 0.000493736501079914, 36.0, 3.0, 1.0, 9.144E09, 2592.0},
									{1e-10, 6.21371192237334e-14, 5.39956803455724e-14, 3.93700787401575e-09,
											3.28083989501312e-10, 1.09361329833771e-10, 1.0, 2.83464566929134e-07},
									{0.000352777777777778, 2.19205948372615e-07, 1.90484761219102e-07, 0.0138888888888888,
											0.0011574074074074, 0.000385802469135802, 3.52777777777778E06, 1.0},
									{1.0, 365.25, 8766.0, 525960.0, 3.15576E07},
									{0.0027378507871321, 1.0, 24.0, 1440.0, 86400.0},
									{0.000114077116130504, 0.0416666666666667, 1.0, 60.0, 3600.0},
									{1.90128526884174e-06, 0.000694444444444444, 0.0166666666666667, 1.0, 60.0},
									{3.16880878140289e-08, 1.15740740740741e-05, 0.000277777777777778, 0.0166666666666667,
											1.0}, {1.0, 9.86923266716013e-06, 0.0075006168270417}, {101325.0, 1.0, 760.0},
									{133.322368421053, 0.00131578947368421, 1.0}, {1.0, 100000.0, 0.224808943099711},
									{1e-05, 1.0, 2.24808943099711e-06}, {4.4482216152605, 444822.16152605, 1.0},
									{1.0, 1E07, 0.239005736137667, 0.238845896627496, 6.24150636309403E18,
											3.72506121802856e-07, 0.000277777777777778, 23.7303604570562, 0.000947816987913438},
									{1e-07, 1.0, 2.39005736137667e-08, 2.38845896627496e-08, 6.24150636309403E11,
											3.72506121802856e-14, 2.77777777777778e-11, 2.37303604570562e-06, 9.47816987913438e-11},
									{4.184, 4.184E07, 1.0, 0.999331231489443, 2.61144626231854E19, 1.55856561362315e-06,
											0.00116222222222222, 99.2878281523233, 0.00396566627742982},
									{4.1868, 4.1868E07, 1.00066921606119, 1.0, 2.61319388410021E19, 1.5596086307642e-06,
											0.001163, 99.354273161603, 0.00396832016499598},
									{1.60217733e-19, 1.60217733e-12, 3.82929572179732e-20, 3.82673480940097e-20, 1.0,
											5.96820863638755e-26, 4.45049258333333e-23, 3.80202455570239e-18, 1.51857089102379e-22},
									{2.68451964E06, 2.68451964E13, 641615.592734226, 641186.500429923, 1.67554464149109E25,
											1.0, 745.6999, 6.37046187112468E07, 2544.43331917927},
									{3600.0, 3.6E10, 860.420650095602, 859.845227858985, 2.24694229071385E22,
											0.00134102203849028, 1.0, 85429.2976454024, 3.41214115648838},
									{0.04214011, 421401.1, 0.0100717280114723, 0.0100649923569313, 2.63017764706482E17,
											1.56974489484458e-08, 1.17055861111111e-05, 1.0, 3.99411121305409e-05},
									{1055.056, 1.055056E10, 252.164435946463, 251.995796312219, 6.58513873742053E21,
											0.000393014818844834, 0.293071111111111, 25036.8591823799, 1.0}, {1.0, 745.6999},
									{0.00134102203849028, 1.0}, {1.0, 10000.0}, {0.0001, 1.0},
									{1.0, 0.333333333333333, 0.166666666666666, 0.0208333333333333, 0.0104166666666666,
											0.00520833333333333, 0.00130208333333333, 0.00492892166666667},
									{3.0, 1.0, 0.5, 0.0625, 0.03125, 0.015625, 0.00390625, 0.014786765},
									{6.0, 2.0, 1.0, 0.125, 0.0625, 0.03125, 0.0078125, 0.02957353},
									{48.0, 16.0, 8.0, 1.0, 0.5, 0.25, 0.0625, 0.23658824},
									{96.0, 32.0, 16.0, 2.0, 1.0, 0.5, 0.125, 0.4731765},
									{192.0, 64.0, 32.0, 4.0, 2.0, 1.0, 0.25, 0.9463529},
									{768.0, 256.0, 128.0, 16.0, 8.0, 4.0, 1.0, 3.785412},
									{202.884133209664, 67.6280444032214, 33.8140222016107, 4.22675277520134,
											2.11337629827348, 1.05668826079573, 0.264172037284185, 1.0}
							};

					// offsets of the temperature units
					double[][] zero =
							{
									{0.0, 32.0, 273.15},
									{-17.7777777777778, 0.0, 255.372222222222},
									{-273.15, -459.67, 0.0},
							};

					// unitFlags holds one character per unit; a '0' there makes a prefixed lookup
					// of that unit count as no match.
					TextBuffer unitFlags = new TextBuffer("");
					TextBuffer prefixes = new TextBuffer("");
					// The sixteen scale factors run from 1e18 down to 1e-18 and leave out 1; the
					// position of a prefix character in prefixes picks the factor.
					double[] pre = new double[16];
					pre[0] = 1e18;
					pre[1] = 1e15;
					pre[2] = 1e12;
					pre[3] = 1e9;
					pre[4] = 1e6;
					pre[5] = 1e3;
					pre[6] = 1e2;
					pre[7] = 1e1;
					pre[8] = 1e-1;
					pre[9] = 1e-2;
					pre[10] = 1e-3;
					pre[11] = 1e-6;
					pre[12] = 1e-9;
					pre[13] = 1e-12;
					pre[14] = 1e-15;
					pre[15] = 1e-18;

					// These are the operands' own text buffers, so stripping a prefix below
					// changes the argument text in place.
					TextBuffer from = fromUnit.text;
					TextBuffer to = toUnit.text;
					int fromLength = from.length();
					int toLength = to.length();

					// An empty unit name on either side leads to error code 7 without any lookup.
					if (fromLength != 0 && toLength != 0) {
						double p1 = 1.0;
						double p2 = 1.0;
						// p1 and p2 stay 1 unless a prefix is stripped from that side.
						short fi = findLongestMatch(from, units);
						short ti = findLongestMatch(to, units);
						// A prefix is tried only when the whole text matched no unit and has at
						// least two characters, so a single character is never read as a bare
						// prefix.
						if (fi == -1 && fromLength > 1) {
							int i = prefixes.indexOfChar(0, from.charAt(0));
							if (i >= 0) {
								p1 = pre[i];
								// keepLast drops the first character, the prefix, before the unit
								// is looked up again.
								from.keepLast(fromLength - 1);
								// A unit that takes no prefixes is rejected after a successful
								// prefixed lookup, so the side ends at -1 just as if nothing had
								// matched.
								if ((fi = findLongestMatch(from, units)) >= 0 && unitFlags.charAt(fi) == '0') {
									fi = -1;
								}
							}
						}
						if (ti == -1 && toLength > 1) {
							int i = prefixes.indexOfChar(0, to.charAt(0));
							if (i >= 0) {
								p2 = pre[i];
								to.keepLast(toLength - 1);
								if ((ti = findLongestMatch(to, units)) >= 0 && unitFlags.charAt(ti) == '0') {
									ti = -1;
								}
							}
						}
						// Both units must be found and ti must lie within bounds looked up for fi;
						// t is then ti less an offset looked up for ti, giving the column in row
						// fi of ratio. Anything else yields error code 7.
						if (fi != -1 && ti != -1 && ti
								>= ""
								.charAt(fi) && ti
								<= ""
								.charAt(fi)) {
							int t = ti
									- ""
									.charAt(ti);
							// The source factor p1 multiplies and the target factor p2 divides:
							// with a source prefix of 1e3 and none on the target, 2 becomes 2 ×
							// 1000 × ratio[fi][t]. Only source rows 0 to 2 add the offset from
							// zero.
							number.setNumber(number.number * ratio[fi][t] * p1 / p2 + (fi > 2 ? 0.0 : zero[fi][t]));
							break;
						}
						number.setError((short) 7);
						break;
					}
					number.setError((short) 7);
					break;
				}
				// Reached when the number or a unit text could not be converted.
				evaluator.argError(nArgs);
				break;
			}
			// Writes a decimal number as base 2 text, accepting -512 to 511; cases 5 and 6 do the
			// same for base 16 and base 8.
			case 4: {
				Operand first = evaluator.firstArg();
				Operand second = first.next();

				// numericArgs covers both arguments at once, so a non-numeric places argument
				// stops the case here as well.
				if (!evaluator.numericArgs(nArgs))
					break;

				int nPlaces = nArgs != 2 ? -1 : (int) second.number;

				// The number and, when given, places from 1 to 10 must both be valid, else error
				// code 6. For example -3 comes out as 1111111101, that is 1024 - 3 in ten binary
				// digits.
				if (!(first.number < -512.0) && !(first.number > 511.0) && (nArgs != 2 || nPlaces > 0 && nPlaces <= 10)) {
					formatBaseNumber(first, 2, nPlaces);
					break;
				}
				first.setError((short) 6);
				break;
			}
			case 5: {
				Operand first = evaluator.firstArg();
				Operand second = first.next();

				if (!evaluator.numericArgs(nArgs))
					break;

				int nPlaces = nArgs != 2 ? -1 : (int) second.number;

				// The limits are the range of ten hexadecimal digits in complement form, from
				// -2^39 = -549755813888 up to one less than 2^39.
				if (!(first.number < -5.49755813888E11) && !(first.number > 5.49755813887E11)
						&& (nArgs != 2 || nPlaces > 0 && nPlaces <= 10)) {
					formatBaseNumber(first, 16, nPlaces);
					break;
				}
				first.setError((short) 6);
				break;
			}
			case 6: {
				Operand first = evaluator.firstArg();
				Operand second = first.next();

				if (!evaluator.numericArgs(nArgs))
					break;

				int nPlaces = nArgs != 2 ? -1 : (int) second.number;

				// The limits are the range of ten octal digits in complement form, from -2^29 =
				// -536870912 up to one less than 2^29.
				if (!(first.number < -5.36870912E08) && !(first.number > 5.36870911E08)
						&& (nArgs != 2 || nPlaces > 0 && nPlaces <= 10)) {
					formatBaseNumber(first, 8, nPlaces);
					break;
				}
				first.setError((short) 6);
				break;
			}
			// Opcode 13 sets variant and falls through into the body of opcode 7; the only
			// difference is the comparison made at the end.
			case 13:
				variant = 1;
			case 7: {
				Operand first = evaluator.firstArg();
				Operand second = first.next();
				// The first argument must be a number or empty, and empty counts as 0.
				first.resolve(evaluator);
				// A non-numeric, non-empty first argument that is not already an error becomes
				// error code 3; an error passes through unchanged.
				if (!first.isNumber() && !first.isEmpty()) {
					if (!first.isError()) {
						first.setErrorInt(first.isEmpty() ? 7 : 3);
					}
				} else {
					double number1 = first.isNumber() ? first.number : 0.0;
					double number2 = 0.0;
					// The second argument is optional and defaults to 0.
					if (nArgs == 2) {
						second.resolve(evaluator);
						if (!second.isNumber()) {
							if (!second.isError()) {
								// A non-numeric second argument gives error 7 when empty and 3
								// otherwise, written into the first operand, which holds the
								// result.
								first.setErrorInt(second.isEmpty() ? 7 : 3);
								break;
							}
							// An error in the second argument is handed to argError with the count
							// 2.
							evaluator.argError(2);
							break;
						}
						number2 = second.number;
					}
					// Opcode 7 returns 1 only for equal numbers; opcode 13 returns 1 when number1
					// is at least number2. For example opcode 13 with 5 and 3 gives 1, and opcode
					// 7 with 4 and 4 gives 1.
					first.setNumber((variant != 0 ? number1 < number2 : number1 != number2) ? 0.0 : 1.0);
				}
				break;
			}
			// Opcode 8 sets variant and falls through to the shared body of opcode 9; the two
			// apply inverse scalings to the fractional part.
			case 8:
				variant = 1;
			case 9: {
				if (!evaluator.numericArgs(2))
					break;

				Operand first = evaluator.firstArg();
				double value = first.number;
				double nFrac = value;
				// The whole part is truncated toward zero, so the fractional part keeps the
				// value's sign: -1.5 splits into -1 and -0.5.
				double nInt = value >= 0.0 ? Math.floor(value) : Math.ceil(value);
				nFrac -= nInt;

				// The denominator is truncated to an int before the checks below.
				int nDen = (int) first.next().number;

				// A zero denominator gives error code 2, a negative one error code 6.
				if (nDen <= 0) {
					first.setErrorInt(nDen >= 0 ? 2 : 6);
					break;
				}
				// The constant is 1/ln 10, so this counts the decimal digits of nDen: 16 gives
				// floor(1.204) + 1 = 2, and a denominator of 1 gives 0.
				int nPlaces = nDen != 1 ? 1 + (int) Math.floor(Math.log(nDen) * 0.434294481903251) : 0;
				// Opcode 8 reads the fraction digits as a numerator over nDen: 1.02 with 16 gives
				// 0.02 × 100 / 16 = 0.125, so 1.125; opcode 9 reverses this, turning 1.125 with 16
				// back into 1.02.
				if (variant != 0) {
					nFrac = nFrac * Math.pow(10.0, nPlaces) / nDen;
				} else {
					nFrac = nFrac * nDen / Math.pow(10.0, nPlaces);
				}
				first.setNumber(nInt + nFrac);
				break;
			}
			case 10: {
				if (!evaluator.numericArgs(1))
					break;

				Operand arg = evaluator.firstArg();

				// The argument is floored and must then lie between 0 and 300, otherwise error
				// code 6.
				double n = Math.floor(arg.number);

				if (n > 300.0 || n < 0.0) {
					arg.setError((short) 6);
				} else {
					double nVal = 1.0;
					// Multiplies every second integer down from n, stopping once n reaches 1 or
					// less: 7 gives 7 × 5 × 3 = 105, and 0 or 1 give 1.
					while (n > 1.0) {
						nVal *= n;
						n -= 2.0;
					}
					arg.setNumber(nVal);
				}
				break;
			}
			// The CompoundOperator is created once and kept on the evaluator, so later evaluations
			// reuse it and only its value field is set here.
			case 11: {
				if (evaluator.fvScheduleAgg == null) {
					evaluator.fvScheduleAgg = new CompoundOperator();
				}
				Operand first = evaluator.firstArg();
				// When the first argument is not a number nothing else happens in this case.
				if (first.toNumber(evaluator)) {
					((CompoundOperator) evaluator.fvScheduleAgg).value = first.number;
					int stackIndex = first.stackIndex;
					// Aggregation starts at the slot after the first argument and covers the
					// remaining nArgs - 1 arguments, seeded with the first argument's value.
					evaluator.aggregate(evaluator.fvScheduleAgg, nArgs - 1, stackIndex + 1, false);
					// The second slot, where aggregation began, is copied into the first so the
					// outcome sits in the function's result slot.
					first.copyFrom(first.next());
					first.resetArray();
				}
				break;
			}
			// This case and case 17 share one accumulator class; the constructor flag picks the
			// mode, and each keeps its own cached instance on the evaluator.
			case 12: {
				if (evaluator.gcdAgg == null) {
					evaluator.gcdAgg = new GcdLcmAccumulator(true);
				}
				int stackIndex = evaluator.firstArg().stackIndex;
				// Aggregation spans all nArgs arguments starting at the first argument's stack
				// slot.
				evaluator.aggregate(evaluator.gcdAgg, nArgs, stackIndex, false);
				break;
			}
			// Base 16 text to base 2 text; the input limits -512 to 511 are those of the base 2
			// output, so larger hexadecimal values give an error.
			case 14: {
				Operand first = evaluator.firstArg();
				Operand places = first.next();
				if (nArgs >= 2 && !places.toNumber(evaluator) || !parseBaseNumber(evaluator, 16, -512L, 511L)) {
					evaluator.argError(nArgs);
					break;
				}
				int nPlaces = nArgs != 2 ? -1 : (int) first.next().number;
				if (nArgs == 2 && (nPlaces <= 0 || nPlaces > 10)) {
					first.setError((short) 6);
					break;
				}
				formatBaseNumber(first, 2, nPlaces);
				break;
			}
			// Base 16 text to a decimal number, with the full ten-digit hexadecimal range.
			case 15: {
				parseBaseNumber(evaluator, 16, -549755813888L, 549755813887L);
				break;
			}
			// Base 16 text to base 8 text, limited to the ten-digit octal range.
			case 16: {
				Operand first = evaluator.firstArg();
				Operand places = first.next();
				if (nArgs >= 2 && !places.toNumber(evaluator) || !parseBaseNumber(evaluator, 16, -536870912L, 536870911L)) {
					evaluator.argError(nArgs);
					break;
				}
				int nPlaces = nArgs != 2 ? -1 : (int) first.next().number;
				if (nArgs == 2 && (nPlaces <= 0 || nPlaces > 10)) {
					first.setError((short) 6);
					break;
				}
				formatBaseNumber(first, 8, nPlaces);
				break;
			}
			case 17: {
				if (evaluator.lcmAgg == null) {
					evaluator.lcmAgg = new GcdLcmAccumulator(false);
				}
				int stackIndex = evaluator.firstArg().stackIndex;
				evaluator.aggregate(evaluator.lcmAgg, nArgs, stackIndex, false);
				break;
			}
			// A value and multiple of opposite sign give error code 6; a zero multiple gives 0.
			case 18: {
				if (!evaluator.numericArgs(nArgs))
					break;

				Operand arg = evaluator.firstArg();
				double value = arg.number;
				double multiple = arg.next().number;

				if (value * multiple < 0.0) {
					arg.setError((short) 6);
				} else {
					double nResult = 0.0;

					if (multiple != 0.0) {
						nResult = Math.floor(value / multiple);

						// Floors the quotient and steps up when the remainder is at least half the
						// multiple, with the threshold set just below 0.5 so floating-point error
						// cannot push an exact half down. For 7.5 and 3: floor(2.5) = 2, (7.5 - 6)
						// / 3 = 0.5, so 3 × 3 = 9.
						if (((value - nResult * multiple) / multiple) >= 0.499999999999999)
							nResult++;

						nResult *= multiple;
					}
					arg.setNumber(nResult);
				}
				break;
			}
			// The collector is created once and stored on the evaluator, where cases 95 and 99 use
			// the same instance.
			case 19: {
				if (evaluator.valueCollector == null) {
					evaluator.valueCollector = new NumberCollector();
				}
				Operand first = evaluator.firstArg();
				int stackIndex = first.stackIndex;
				((ValueCollector) evaluator.valueCollector).collect(evaluator, first, stackIndex, nArgs);
				if (first.isError()) {
					break;
				}
				// The values are read back from row 0 of the first operand's array, one per
				// column.
				int count = first.array.getColCount();
				double sum = 0.0;
				double lnDenominator = 0.0;
				// The row is fetched before resetArray is called on the operand and is then read
				// through that reference.
				CellValue[] nums = first.array.getRow(0);
				first.resetArray();
				// Walks the values from last to first; a value that cannot become a number gives
				// its own code if it is an error, otherwise error code 3.
				while (count-- > 0) {
					if (!nums[count].coerceNumber(evaluator.engine.ctx)) {
						first.setError(nums[count].isError() ? (short) (int) nums[count].number : (short) 3);
						break dispatch;
					}
					// Fractions are truncated toward zero, and a negative value gives error code
					// 6.
					long nval = (long) nums[count].number;

					if (nval < 0L) {
						first.setError((short) 6);
						break dispatch;
					}

					sum += (double) nval;
					if (nval > 0L)
						lnDenominator += StatMath.lnGamma(nval + 1L);
				}
				// Computes (Σn)! / Πn! through log-gamma to keep the intermediate values small,
				// then rounds to the nearest integer: 2 and 3 give 5! / (2! 3!) = 120 / 12 = 10.
				// Zeros are skipped because lnGamma(1) adds nothing.
				first.setNumber(Math.rint(Math.exp(StatMath.lnGamma(sum + 1.0) - lnDenominator)));
				break;
			}
			// Counts Monday-to-Friday days between two dates, both included, less holidays; the
			// count is negative when the start lies after the end.
			case 20: {
				if (!evaluator.numericArgs(2))
					break;

				Operand first = evaluator.firstArg();
				Operand second = first.next();
				// The optional holidays argument is the third; with two arguments it stays null.
				Operand holidays = nArgs != 3 ? null : second.next();

				double startday = Math.floor(first.number);
				double endday = Math.floor(second.number);
				double mul = 1.0;
				// The dates are swapped so start is not after end, and mul restores the sign at
				// the end.
				if (startday > endday) {
					mul = -1.0;
					double temp = startday;
					startday = endday;
					endday = temp;
				}
				short nRet = 6;
				// The holiday range must load into its cache, which addWorkdaysHolidaysCheck then
				// works on.
				if (nArgs == 3 && !holidays.loadCache()) {
					evaluator.argError(nArgs);
					break;
				}
				// setSerial is given serials shifted by the workbook's date base, while the
				// counting below uses the unshifted day numbers.
				double base = CommonFunctions.dateBase(evaluator);
				// nRet keeps error code 6 if either date is invalid and takes the holiday check's
				// code if that fails.
				if (evaluator.startDate.setSerial(startday + base, 0) && evaluator.endDate.setSerial(endday + base, 0)
						&& (holidays == null || (nRet = addWorkdaysHolidaysCheck(evaluator, holidays, evaluator.holidayDate)) == 0)) {
					// whole weeks plus the working days of the part week
					int nWork = (int) (endday - startday) / 7 * 5
							+ partWeekWorkdays(evaluator.startDate.weekday, evaluator.endDate.weekday);

					// The count so far: for a Monday start and a Friday end eleven days later, 11
					// / 7 = 1 whole week gives 5 and partWeekWorkdays(2, 6) adds 5, so 10. Each
					// remaining holiday inside the range then removes one day.
					if (holidays != null) {
						CellGrid grid = holidays.rangeData;
						int rows = grid.getRowCount();
						int cols = grid.getColCount();
						for (int row = 0; row < rows; row++) {
							CellValue[] cells = grid.getRow(row);
							for (int col = 0; col < cols; col++) {
								double cDay = cells[col].number;
								// Weekend, duplicate and empty holiday cells were set to -1 by
								// addWorkdaysHolidaysCheck, so for a non-negative start they never
								// fall inside the range.
								if (cDay <= endday && cDay >= startday)
									nWork--;
							}
						}
					}

					first.setNumber(mul * nWork);
					break;
				}
				first.setError(nRet);
				break;
			}
			// Base 8 text to base 2 text, limited to the ten-digit binary range.
			case 21: {
				Operand first = evaluator.firstArg();
				Operand places = first.next();
				if (nArgs >= 2 && !places.toNumber(evaluator) || !parseBaseNumber(evaluator, 8, -512L, 511L)) {
					evaluator.argError(nArgs);
					break;
				}
				int nPlaces = nArgs != 2 ? -1 : (int) first.next().number;
				if (nArgs == 2 && (nPlaces <= 0 || nPlaces > 10)) {
					first.setError((short) 6);
					break;
				}
				formatBaseNumber(first, 2, nPlaces);
				break;
			}
			// Base 8 text to a decimal number within the ten-digit octal range.
			case 22: {
				parseBaseNumber(evaluator, 8, -536870912L, 536870911L);
				break;
			}
			// Base 8 text to base 16 text; the limits are those of the octal input.
			case 23: {
				Operand first = evaluator.firstArg();
				Operand places = first.next();
				if (nArgs >= 2 && !places.toNumber(evaluator) || !parseBaseNumber(evaluator, 8, -536870912L, 536870911L)) {
					evaluator.argError(nArgs);
					break;
				}
				int nPlaces = nArgs != 2 ? -1 : (int) first.next().number;
				if (nArgs == 2 && (nPlaces <= 0 || nPlaces > 10)) {
					first.setError((short) 6);
					break;
				}
				formatBaseNumber(first, 16, nPlaces);
				break;
			}
			case 24: {
				if (!evaluator.numericArgs(nArgs))
					break;

				Operand first = evaluator.firstArg();
				double numerator = first.number;
				double denominator = first.next().number;
				// A zero denominator gives error code 2.
				if (denominator == 0.0) {
					first.setError((short) 2);
					break;
				}
				double quotient = numerator / denominator;
				// The quotient is truncated toward zero: -7 / 2 = -3.5 gives -3.
				first.setNumber(quotient >= 0.0 ? Math.floor(quotient) : Math.ceil(quotient));
				break;
			}
			case 25: {
				if (!evaluator.numericArgs(nArgs))
					break;

				Operand first = evaluator.firstArg();
				// Only the two-argument form produces a number; any other count gives error code
				// 7.
				if (nArgs == 2) {
					double bottom = first.number;
					double top = first.next().number;
					// A top below bottom gives error code 6.
					if (top < bottom) {
						first.setError((short) 6);
						break;
					}
					// The bounds become the integers inside them; when none lies between, as for
					// 1.2 and 1.8, high is raised to low and the result is 2.
					double low = Math.ceil(bottom);
					double high = Math.floor(top);
					if (high < low) {
						high = low;
					}
					double belowLow = low - 1.0;
					// The draw is read from evaluator.top right after nextRandom.
					evaluator.nextRandom();
					// Maps a draw r onto the integers low to high: with low 1 and high 6, r = 0
					// gives ceil(6) = 6 and r near 1 gives the ceiling of a value just above 0,
					// that is 1. The factor just below 1 keeps the product from reaching belowLow
					// itself.
					first.setNumber(Math.ceil(high + evaluator.top.number * 0.999999999999999 * (belowLow - high)));
					break;
				}
				first.setError((short) 7);
				break;
			}
			case 26: {
				// Only the first three arguments are checked as numbers; the coefficients are read
				// from their range cache.
				if (!evaluator.numericArgs(3))
					break;

				Operand first = evaluator.firstArg();
				double x = first.number;
				Operand second = first.next();
				double n = second.number;
				Operand third = second.next();
				double m = third.number;
				Operand coefficients = third.next();
				coefficients.loadCache();
				CellGrid grid = coefficients.rangeData;
				int index = 0;
				double sum = 0.0;
				// Coefficients are taken in row-major order, and a non-number gives error code 3.
				for (int row = 0; row < grid.getRowCount(); row++) {
					CellValue[] cells = grid.getRow(row);
					for (int col = 0; col < grid.getColCount(); col++) {
						if (!cells[col].isNumber()) {
							first.setError((short) 3);
							break dispatch;
						}
						// The index-th coefficient multiplies x to the power n + index × m: x = 2,
						// n = 1, m = 2 and coefficients 1, 1 give 2^1 + 2^3 = 10.
						sum += cells[col].number * Math.pow(x, n + index++ * m);
					}
				}
				first.setNumber(sum);
				break;
			}
			case 27: {
				if (!evaluator.numericArgs(1))
					break;

				Operand arg = evaluator.firstArg();
				double ddd = arg.number;
				if (ddd < 0.0) {
					arg.setError((short) 6);
				} else {
					// A negative argument gives error code 6; 1 gives sqrt(π), about 1.7725.
					arg.setNumber(Math.sqrt(ddd * Math.PI));
				}
				break;
			}
			// Week number of a date; the optional return type chooses the weekday a week starts
			// on, and type 21 assigns the days before a year's first Monday-started week to the
			// previous year in some cases.
			case 28: {
				if (!evaluator.numericArgs(nArgs))
					break;

				Operand first = evaluator.firstArg();
				double serial = Math.floor(first.number);
				// The return type defaults to 1 and is truncated to an int.
				int returnType = nArgs != 1 ? (int) first.next().number : 1;
				// Accepted types are 1, 2, 11 to 17 and 21; any other type, or a serial that
				// setSerial rejects, gives error code 6.
				if (returnType != 1 && returnType != 2 && returnType != 21 && (returnType < 11 || returnType > 17)
						|| !evaluator.startDate.setSerial(serial, 0)) {
					first.setError((short) 6);
					break;
				}
				// weekStart is a weekday number with 1 for Sunday: types 1 and 2 map to
				// themselves, 11 to 16 to 2 to 7, 17 to 1 and 21 to 2.
				int weekStart = returnType;
				if (returnType >= 11 && returnType < 17) {
					weekStart = returnType - 9;
				}
				if (returnType == 17) {
					weekStart = 1;
				}
				if (returnType == 21) {
					weekStart = 2;
				}
				// move to January 1st of the same year
				evaluator.startDate.day = 1;
				// Day and month are written directly, so computeSerial must run before serial is
				// read and computeWeekday before weekday; the year stays the one setSerial found.
				evaluator.startDate.month = 1;
				evaluator.startDate.computeSerial();
				double yearStart = evaluator.startDate.serial;
				evaluator.startDate.computeWeekday(0);
				short weekday = evaluator.startDate.weekday;
				short firstWeekday = weekday;
				// offset is how many days January 1st lies after the week start that precedes it:
				// for January 1st on a Wednesday (4) and weekStart 1 the offset is 3, so week 1
				// begins on the Sunday three days earlier.
				int offset = weekStart > firstWeekday ? 7 - weekStart + firstWeekday : firstWeekday - weekStart;
				// Whole weeks since that week start, counted from 1: with the offset 3 above,
				// January 5th gives (4 + 3) / 7 + 1 = 2 and January 4th gives 1.
				int week = (int) ((serial - (evaluator.startDate.serial - offset)) / 7.0 + 1.0);
				// With type 21, when January 1st falls on Friday, Saturday or Sunday, the week
				// holding it is counted as a week of the previous year, so the later weeks drop by
				// one; a Friday start puts January 4th, a Monday, in week 1.
				if (returnType == 21 && (weekday == 1 || weekday == 6 || weekday == 7)) {
					if (week == 1) {
						// Days in that first week get 52 when January 1st is a Sunday, 53 when it
						// is a Friday, and for a Saturday 52 or 53 depending on whether the
						// previous year is a leap year.
						if (weekday == 1) {
							week = 52;
						} else if (weekday == 6) {
							week = 53;
						} else if (weekday == 7) {
							int previousYear = evaluator.startDate.year - 1;
							week = 52;
							// Divisible by 4 and not a century unless divisible by 400; 1900 is
							// counted as a leap year here as well.
							if ((previousYear & 3) == 0 && (previousYear % 100 != 0 || previousYear % 400 == 0 || previousYear == 1900)) {
								week = 53;
							}
						}
					} else {
						week--;
					}
				}
				first.setInt(week);
				break;
			}
			// Adds workdays to a start date, skipping Saturday, Sunday and the holidays given as
			// the optional third argument.
			case 29: {
				Operand first = evaluator.firstArg();
				Operand second = first.next();
				Operand holidays = nArgs != 3 ? null : second.next();
				short nRet = 6;
				// The holiday cache is loaded before any date check, so a bad range reports
				// through argError.
				if (nArgs == 3 && !holidays.loadCache()) {
					evaluator.argError(nArgs);
					break;
				}
				first.resolve(evaluator);
				// A boolean start or a days argument that will not convert leads to error code 3
				// at the end of the case.
				if (!first.isBoolean() && second.toNumber(evaluator)) {
					double startday = Math.floor(first.number);
					double days = second.number;
					// The holiday check uses endDate as its scratch date, so startDate still holds
					// the start date when addWorkdays builds its calendar from it.
					if (evaluator.startDate.setSerial(startday + CommonFunctions.dateBase(evaluator), 0)
							&& (holidays == null || (nRet = addWorkdaysHolidaysCheck(evaluator, holidays, evaluator.endDate)) == 0)) {
						// Zero days returns the floored start unchanged, unless the first operand
						// already holds an error.
						if (days == 0.0) {
							if (!first.isError()) {
								first.setNumber(startday);
							}
							break;
						}
						// A start of 0 is moved to 1 before stepping.
						if (startday == 0.0) {
							startday = 1.0;
						}
						// Fractional days are floored inside addWorkdays, which steps one calendar
						// day at a time.
						addWorkdaysHolidays(evaluator, first, second, holidays, startday, days);
						break;
					}
					first.setError(nRet);
					break;
				}
				// Reached for a boolean start or an unconvertible days argument.
				first.setErrorInt(3);
				break;
			}
			// Solves for the rate of irregular cash flows: values and dates are scanned in step,
			// validated, and handed to the evaluator's xirrSolver.
			case 30: {
				Operand values = evaluator.firstArg();
				Operand dates = values.next();
				Operand guess = dates.next();
				// Both ranges must load and the optional guess must convert, which defaults to
				// 0.1; otherwise argError is reported at the end of the case.
				if (values.loadCache() && dates.loadCache() && (nArgs < 3 || guess.toNumber(evaluator))) {
					double guessValue = nArgs >= 3 ? guess.number : 0.1;
					CellGrid valueGrid = values.rangeData;
					CellGrid dateGrid = dates.rangeData;
					int valueRows = valueGrid.getRowCount();
					int valueCols = valueGrid.getColCount();
					int dateRows = dateGrid.getRowCount();
					int dateCols = dateGrid.getColCount();
					// Only the cell counts must agree, so a row of four values may pair with a
					// column of four dates.
					if (valueRows * valueCols != dateRows * dateCols) {
						values.setError((short) 6);
						break;
					}
					// firstDate is taken only from the date paired with the value cell at row 0,
					// column 0; when that cell is empty it stays 0.
					int firstDate = 0;
					int valueRow = 0;
					int dateRow = 0;
					int valueCol = 0;
					int dateCol = 0;
					CellValue[] valueCells = valueGrid.getRow(valueRow);
					CellValue[] dateCells = dateGrid.getRow(dateRow);
					EngineContext book = evaluator.engine.ctx;
					boolean hasPositive = false;
					boolean hasNegative = false;
					// Walks both grids in row-major order with separate row and column counters,
					// one pair of cells per pass; as the counts are equal, values and dates run
					// out on the same pass.
					while (true) {
						// Only pairs where both cells are filled count as cash flows and set the
						// sign flags.
						if (!valueCells[valueCol].isEmpty() && !dateCells[dateCol].isEmpty()) {
							// A filled pair that will not convert to numbers gives error code 3.
							if (!valueCells[valueCol].coerceNumber(book) || !dateCells[dateCol].coerceNumber(book)) {
								values.setError((short) 3);
								break dispatch;
							}
							double amount = valueCells[valueCol].number;
							int date = (int) dateCells[dateCol].number;
							// Dates are truncated to whole days and must lie in the serial range,
							// and every pair other than the one at position 0, 0 may not date
							// before firstDate; any violation gives error code 6.
							if (!DateTimeValue.isInSerialRange((double) date) || (valueRow != 0 || valueCol != 0) && date < firstDate) {
								values.setError((short) 6);
								break dispatch;
							}
							if (valueRow == 0 && valueCol == 0) {
								firstDate = date;
							}
							if (amount > 0.0) {
								hasPositive = true;
							} else if (amount < 0.0) {
								hasNegative = true;
							}
						} else if (!valueCells[valueCol].isEmpty() && !valueCells[valueCol].coerceNumber(book)
								|| !dateCells[dateCol].isEmpty() && (!dateCells[dateCol].coerceNumber(book)
								|| !DateTimeValue.isInSerialRange(dateCells[dateCol].number))) {
							// A pair with one empty cell is skipped, but its filled cell must
							// still convert, and a filled date must be in range, otherwise error
							// code 3.
							values.setError((short) 3);
							break dispatch;
						}
						// The values position advances first; once the last value row is passed
						// the loop ends before the dates advance.
						if (++valueCol >= valueCols) {
							valueCol = 0;
							if (++valueRow >= valueRows) {
								break;
							}
							valueCells = valueGrid.getRow(valueRow);
						}
						// continue restarts the loop with the next pair while the dates row still
						// has columns left.
						if (++dateCol < dateCols) {
							continue;
						}
						dateCol = 0;
						if (++dateRow >= dateRows) {
							break;
						}
						dateCells = dateGrid.getRow(dateRow);
					}
					// A rate is solved for only when there is at least one positive and one
					// negative amount; otherwise error code 6.
					if (hasPositive && hasNegative) {
						if (!evaluator.xirrSolver.solve(valueGrid, dateGrid, guessValue)) {
							values.setError((short) 6);
							break;
						}
						// The array content of the result operand is reset before the solver's
						// scalar result is stored.
						values.resetArray();
						values.setNumber(evaluator.xirrSolver.result);
						break;
					}
					values.setError((short) 6);
					break;
				}
				evaluator.argError(nArgs);
				break;
			}
			// Sums the cash flows discounted by the rate over their distance in days from the
			// first date, counted in years of 365 days.
			case 31: {
				Operand rateArg = evaluator.firstArg();
				Operand values = rateArg.next();
				Operand dates = values.next();
				// Only the rate is checked as a number; values and dates come from their range
				// caches.
				if (evaluator.numericArgs(1) && values.loadCache() && dates.loadCache()) {
					double rate = rateArg.number;
					CellGrid valueGrid = values.rangeData;
					CellGrid dateGrid = dates.rangeData;
					int valueRows = valueGrid.getRowCount();
					int valueCols = valueGrid.getColCount();
					int dateRows = dateGrid.getRowCount();
					int dateCols = dateGrid.getColCount();
					// The grids may differ in shape but must hold the same number of cells,
					// otherwise error code 6.
					if (valueRows * valueCols != dateRows * dateCols) {
						rateArg.setError((short) 6);
						break;
					}
					int firstDate = 0;
					double npv = 0.0;
					int valueRow = 0;
					int dateRow = 0;
					int valueCol = 0;
					int dateCol = 0;
					CellValue[] valueCells = valueGrid.getRow(valueRow);
					CellValue[] dateCells = dateGrid.getRow(dateRow);
					EngineContext book = evaluator.engine.ctx;
					// The loop continues only while both cells of the pair convert to numbers; the
					// first pair that does not leads to error code 3 after the loop.
					while (valueCells[valueCol].coerceNumber(book) && dateCells[dateCol].coerceNumber(book)) {
						double amount = valueCells[valueCol].number;
						int date = (int) dateCells[dateCol].number;
						// Each date must be in the serial range and, after the first pair, not
						// earlier than the first date; otherwise error code 6.
						if (DateTimeValue.isInSerialRange((double) date) && (valueRow == 0 && valueCol == 0 || date >= firstDate)) {
							if (valueRow == 0 && valueCol == 0) {
								firstDate = date;
							}
							// For example a rate of 0.1 with -1000 on the first date and 1100 365
							// days later gives -1000 + 1100 / 1.1 = 0.
							npv += amount / Math.pow(1.0 + rate, (date - firstDate) / 365.0);
							// continue inside this block restarts the while loop with the next
							// pair; break advance is taken when the last value has been consumed
							// and leads to storing the sum.
							advance: {
								if (++valueCol >= valueCols) {
									valueCol = 0;
									if (++valueRow >= valueRows) {
										break advance;
									}
									valueCells = valueGrid.getRow(valueRow);
								}
								// With equal cell counts the dates reach their end on the same
								// pass as the values, so the plain fall-through below also comes
								// only after the last pair.
								if (++dateCol < dateCols) {
									continue;
								}
								dateCol = 0;
								if (++dateRow < dateRows) {
									dateCells = dateGrid.getRow(dateRow);
									continue;
								}
							}
							// break dispatch leaves the switch at once, skipping the error code 3
							// written after the loop.
							rateArg.setNumber(npv);
							break dispatch;
						}
						rateArg.setError((short) 6);
						break dispatch;
					}
					rateArg.setError((short) 3);
					break;
				}
				evaluator.argError(nArgs);
				break;
			}
			case 32: {
				if (!evaluator.numericArgs(1))
					break;

				Operand arg = evaluator.firstArg();
				double value = arg.number;
				long whole = 0L;
				// Values beyond 2^53 - 1 in magnitude are not converted and count as 0; others are
				// truncated toward zero, so 3.7 tests as 3.
				if (Math.abs(value) <= 9.007199254740991E15) {
					whole = (long) value;
				}
				// For negatives the low bit of the two's complement value still gives the parity:
				// -3 & 1 is 1, so -3 is odd.
				arg.setBoolean((whole & 1L) == 0L);
				break;
			}
			case 33: {
				if (!evaluator.numericArgs(1))
					break;

				Operand arg = evaluator.firstArg();
				double value = arg.number;
				long whole = 0L;
				if (Math.abs(value) <= 9.007199254740991E15) {
					whole = (long) value;
				}
				arg.setBoolean((whole & 1L) == 1L);
				break;
			}
			// This opcode never looks at its arguments and always yields error code 7.
			case 34:
				evaluator.firstArg().setError((short) 7);
				break;
			// Workdays between two dates with a custom weekend: the optional third argument is a
			// weekend type number or a seven-character mask, the optional fourth the holidays;
			// days are checked one by one.
			case 40: {
				// Only the two dates are checked as numbers here; the weekend argument is read
				// from its operand as it stands.
				if (!evaluator.numericArgs(2))
					break;

				Operand first = evaluator.firstArg();
				Operand second = first.next();
				// Arguments arrive in order, so a holiday range needs a weekend argument before
				// it; each stays null when absent.
				Operand weekend = nArgs == 2 ? null : second.next();
				Operand holidays = nArgs != 4 ? null : weekend.next();
				double startday = Math.floor(first.number);
				double endday = Math.floor(second.number);
				double mul = 1.0;
				// The swap puts start before end, and mul restores the sign of the count.
				if (startday > endday) {
					mul = -1.0;
					double temp = startday;
					startday = endday;
					endday = temp;
				}
				int nRet = 6;
				if (nArgs == 4 && !holidays.loadCache()) {
					evaluator.argError(nArgs);
					break;
				}
				double base = CommonFunctions.dateBase(evaluator);
				if (evaluator.startDate.setSerial(startday + base, 0) && evaluator.endDate.setSerial(endday + base, 0)) {
					// weekend days as 0 = Sunday ... 6 = Saturday
					int[] weekendDays = new int[0];
					// A non-numeric weekend argument is read as a mask; one that does not
					// dereference or is not exactly seven characters long leaves the weekend
					// empty, so every day counts.
					if (weekend != null && !weekend.isNumber()) {
						if (weekend.dereference()) {
							String weekendStr = weekend.getText();
							if (weekendStr != null && weekendStr.length() == 7) {
								ArrayList<Integer> list = new ArrayList<>();
								for (int i = 0; i < weekendStr.length(); i++) {
									if (weekendStr.charAt(i) == '1') {
										list.add(Integer.valueOf(i));
									}
								}
								weekendDays = new int[list.size()];
								for (int i = 0; i < list.size(); i++) {
									// Mask position i maps to (i + 1) % 7, so the first character
									// is Monday (1) and the seventh Sunday (0): the mask 0000011
									// gives Saturday and Sunday.
									weekendDays[i] = (list.get(i) + 1) % 7;
								}
							}
						}
					} else {
						int weekendType = weekend == null ? 1 : (int) weekend.number;
						// Row k lists the weekend days of type k with 0 for Sunday: type 1 is
						// Saturday and Sunday, 2 to 7 move that pair along one day at a time, 11
						// to 17 are single days, and 0 and 8 to 10 are empty; without a weekend
						// argument type 1 applies.
						int[][] weekendTable = {new int[0], {6, 0}, {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6},
								new int[0], new int[0], new int[0], {0}, {1}, {2}, {3}, {4}, {5}, {6}};
						// A negative type gives error code 6.
						if (weekendType < 0) {
							first.setError((short) nRet);
							break;
						}
						// Types past the end of the table fall back to type 1; the number is
						// truncated by the int cast.
						if (weekendType >= weekendTable.length) {
							weekendType = 1;
						}
						weekendDays = weekendTable[weekendType];
					}
					ArrayList<Long> holidayList = new ArrayList<>();
					short holidayError;
					// collectHolidays returns the non-weekend holidays as calendar times in
					// holidayList, so a holiday on a weekend day is not subtracted twice.
					if (holidays != null && (holidayError = collectHolidays(evaluator, holidays, evaluator.holidayDate, weekendDays, holidayList)) != 0) {
						first.setError(holidayError);
						break;
					}
					// Both end days are included in dayCount; each day then loses one count for a
					// weekend day and one for a holiday.
					int dayCount = (int) (endday - startday + 1.0);
					int nWork = dayCount;
					// Calendar months are zero-based, hence month - 1; the calendar starts at
					// midnight of the start date.
					Calendar calendar = new GregorianCalendar(evaluator.startDate.year, evaluator.startDate.month - 1, evaluator.startDate.day);
					for (int i = 0; i < dayCount; i++) {
						int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
						long timeInMillis = calendar.getTimeInMillis();
						for (int j = 0; j < weekendDays.length; j++) {
							// Calendar.DAY_OF_WEEK is 1 for Sunday, one above the 0-based weekend
							// entries.
							if (dayOfWeek == weekendDays[j] + 1) {
								nWork--;
								break;
							}
						}
						// holidayList holds midnights built the same way as this calendar, so
						// equal days give equal millisecond values; a holiday listed twice still
						// removes only one day.
						if (holidayList.contains(timeInMillis)) {
							nWork--;
						}
						// Stepping by whole calendar days keeps the time at midnight; the work
						// grows with the number of days times the number of holidays.
						calendar.add(Calendar.DAY_OF_YEAR, 1);
					}
					// For example a Monday-to-Sunday range with type 1 gives 7 - 2 = 5.
					first.setNumber(mul * nWork);
					break;
				}
				first.setError((short) nRet);
				break;
			}
			// Adds workdays to a start date with a custom weekend given as a type number or a
			// seven-character mask, plus optional holidays, stepping one day at a time.
			case 41: {
				Operand first = evaluator.firstArg();
				Operand second = first.next();
				Operand weekend = nArgs == 2 ? null : second.next();
				Operand holidays = nArgs != 4 ? null : weekend.next();
				int nRet = 6;
				if (nArgs == 4 && !holidays.loadCache()) {
					evaluator.argError(nArgs);
					break;
				}
				// The start is resolved once; an error passes through, and a boolean or a value
				// that will not convert gives error code 3.
				first.resolve(evaluator);
				if (first.isError()) {
					break;
				}
				if (first.isBoolean()) {
					first.setErrorInt(3);
					break;
				}
				if (!first.toNumber(evaluator)) {
					first.setErrorInt(3);
					break;
				}
				if (first.number == evaluator.engine.ctx.styles.serial && first.number > 2.958465E06) {
					first.setErrorInt(6);
					break;
				}
				if (!first.isBoolean() && second.toNumber(evaluator)) {
					double startday = Math.floor(first.number);
					// The day count is truncated toward zero to an int.
					int days = (int) second.number;
					if (!evaluator.startDate.setSerial(startday + CommonFunctions.dateBase(evaluator), 0)) {
						first.setError((short) nRet);
						break;
					}
					// Zero days returns the floored start, even when it falls on a weekend day.
					if (days == 0) {
						first.setNumber(startday);
						break;
					}
					if (startday == 0.0) {
						startday = 1.0;
					}
					// weekend days as 0 = Sunday ... 6 = Saturday
					int[] weekendDays = new int[0];
					if (weekend != null) {
						weekend.resolve(evaluator);
					}
					// An absent or empty weekend argument means type 1.
					int useDefault = weekend != null && !weekend.isEmpty() ? 0 : 1;
					String weekendStr = null;
					if (weekend != null && weekend.isText()) {
						weekendStr = weekend.getText();
					}
					// A non-numeric weekend argument is treated as a mask and must be seven
					// characters of 0 and 1 with at least one 0; otherwise error code 3.
					if (useDefault == 0 && !weekend.isNumber()) {
						if (weekendStr != null) {
							if (weekendStr.equals("1111111") || weekendStr.length() != 7) {
								first.setErrorInt(3);
								break;
							}
							for (int i = 0; i < weekendStr.length(); i++) {
								if (weekendStr.charAt(i) != '0' && weekendStr.charAt(i) != '1') {
									first.setErrorInt(3);
									break dispatch;
								}
							}
							if (weekendStr != null && weekendStr.length() == 7) {
								ArrayList<Integer> list = new ArrayList<>();
								for (int i = 0; i < weekendStr.length(); i++) {
									if (weekendStr.charAt(i) == '1') {
										// Positions are stored from 1 and position 7 becomes 0
										// below, the same mapping as case 40: the first character
										// is Monday and the seventh Sunday.
										list.add(Integer.valueOf(i + 1));
									}
								}
								weekendDays = new int[list.size()];
								for (int i = 0; i < list.size(); i++) {
									int day = list.get(i);
									if (day == 7) {
										day = 0;
									}
									weekendDays[i] = day;
								}
							}
						}
					} else {
						int weekendType = useDefault != 0 ? 1 : (int) weekend.number;
						int[][] weekendTable = {new int[0], {6, 0}, {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6},
								new int[0], new int[0], new int[0], {0}, {1}, {2}, {3}, {4}, {5}, {6}};
						// Types below 1, 8 to 10 and 18 or above give error code 6.
						if (weekendType <= 0 || weekendType == 8 || weekendType == 9 || weekendType == 10 || weekendType >= 18) {
							int fallbackType = 1;
							first.setError((short) nRet);
							break;
						}
						if (weekendType >= weekendTable.length) {
							weekendType = 1;
						}
						weekendDays = weekendTable[weekendType];
					}
					ArrayList<Long> holidayList = new ArrayList<>();
					short holidayError;
					// Holidays on weekend days are left out by collectHolidays, so a day is not
					// skipped twice.
					if (holidays != null && (holidayError = collectHolidays(evaluator, holidays, evaluator.holidayDate, weekendDays, holidayList)) != 0) {
						first.setError(holidayError);
						break;
					}
					// step counts calendar days moved, and days rises by one for each skipped day,
					// so the loop ends after the requested workdays plus every weekend day and
					// holiday passed. From a Friday with days 1 and type 1, Saturday and Sunday
					// raise days to 3, so the result is the Monday at start + 3.
					int step = 0;
					Calendar calendar = new GregorianCalendar(evaluator.startDate.year, evaluator.startDate.month - 1, evaluator.startDate.day);
					if (days >= 0) {
						while (step < days) {
							calendar.add(Calendar.DAY_OF_YEAR, 1);
							int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
							long timeInMillis = calendar.getTimeInMillis();
							for (int j = 0; j < weekendDays.length; j++) {
								if (dayOfWeek == weekendDays[j] + 1) {
									days++;
									break;
								}
							}
							if (holidayList.contains(timeInMillis)) {
								days++;
							}
							step++;
							double current = startday + step;
							// Leaving the serial range ends the whole evaluation with error code 6
							// through return rather than break.
							if (current < 0.0 || current >= 2.958466E06) {
								first.setError((short) 6);
								return;
							}
						}
					} else {
						// Moving backwards mirrors the forward loop, with skipped days lowering
						// days and 0 itself counted out of range.
						while (step > days) {
							calendar.add(Calendar.DAY_OF_YEAR, -1);
							int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
							long timeInMillis = calendar.getTimeInMillis();
							for (int j = 0; j < weekendDays.length; j++) {
								if (dayOfWeek == weekendDays[j] + 1) {
									days--;
									break;
								}
							}
							if (holidayList.contains(timeInMillis)) {
								days--;
							}
							step--;
							double current = startday + step;
							if (current <= 0.0 || current >= 2.958466E06) {
								first.setError((short) 6);
								return;
							}
						}
					}
					// The result is the start plus the calendar days moved, in the caller's serial
					// numbering.
					first.setNumber(startday + step);
					break;
				}
				first.setErrorInt(3);
				break;
			}
			// Difference in whole days between two dates, the first minus the second.
			case 42: {
				if (!evaluator.numericArgs(2))
					break;

				Operand first = evaluator.firstArg();
				Operand second = first.next();
				double day1 = Math.floor(first.number);
				double day2 = Math.floor(second.number);
				// Both floored values must be valid serials, checked without the date base;
				// otherwise error code 6.
				if (evaluator.startDate.setSerial(day1, 0) && evaluator.endDate.setSerial(day2, 0)) {
					// For example 45 and 40 give 5; the int cast truncates the difference.
					first.setNumber((double) (int) (day1 - day2));
					break;
				}
				first.setErrorInt(6);
				break;
			}
			// Week number with the return type fixed at 21, following the same steps as case 28
			// for that type.
			case 43: {
				if (!evaluator.numericArgs(nArgs))
					break;

				Operand first = evaluator.firstArg();
				double serial = Math.floor(first.number);
				int returnType = 21;
				if (!evaluator.startDate.setSerial(serial, 0)) {
					first.setError((short) 6);
					break;
				}
				int weekStart = returnType;
				if (returnType == 21) {
					weekStart = 2;
				}
				// move to January 1st of the same year
				evaluator.startDate.day = 1;
				evaluator.startDate.month = 1;
				evaluator.startDate.computeSerial();
				double yearStart = evaluator.startDate.serial;
				evaluator.startDate.computeWeekday(0);
				short weekday = evaluator.startDate.weekday;
				short firstWeekday = weekday;
				int offset = weekStart > firstWeekday ? 7 - weekStart + firstWeekday : firstWeekday - weekStart;
				int week = (int) ((serial - (evaluator.startDate.serial - offset)) / 7.0 + 1.0);
				if (returnType == 21 && (weekday == 1 || weekday == 6 || weekday == 7)) {
					if (week == 1) {
						if (weekday == 1) {
							week = 52;
						} else if (weekday == 6) {
							week = 53;
						} else if (weekday == 7) {
							int previousYear = evaluator.startDate.year - 1;
							week = 52;
							if ((previousYear & 3) == 0 && (previousYear % 100 != 0 || previousYear % 400 == 0 || previousYear == 1900)) {
								week = 53;
							}
						}
					} else {
						week--;
					}
				}
				first.setInt(week);
				break;
			}
			// Computes -rate × pv × (nper - period) / nper: rate 0.1, period 1, nper 4 and pv 1000
			// give -75.
			case 45: {
				if (!evaluator.numericArgs(nArgs))
					break;

				Operand rate = evaluator.firstArg();
				Operand period = rate.next();
				Operand nper = period.next();
				Operand pv = nper.next();
				// A number of periods of zero or less gives error code 6.
				if (nper.number <= 0.0) {
					rate.setError((short) 6);
					break;
				}
				rate.setNumber(-rate.number * pv.number * (nper.number - period.number) / nper.number);
				break;
			}
			case 46: {
				if (!evaluator.numericArgs(nArgs))
					break;

				Operand rate = evaluator.firstArg();
				Operand pv = rate.next();
				Operand fv = pv.next();

				// Rate, present and future value must all be positive, otherwise error code 6.
				if (!(rate.number <= 0.0) && !(pv.number <= 0.0) && !(fv.number <= 0.0)) {
					// Periods needed to grow pv to fv at the rate: ln(121 / 100) / ln(1.1) = 2.
					rate.setNumber((Math.log(fv.number) - Math.log(pv.number)) / Math.log(1.0 + rate.number));
					break;
				}
				rate.setError((short) 6);
				break;
			}
			case 47: {
				if (!evaluator.numericArgs(nArgs))
					break;

				Operand nper = evaluator.firstArg();
				Operand pv = nper.next();
				Operand fv = pv.next();

				// A zero pv or nper gives error code 6.
				if (pv.number != 0.0 && nper.number != 0.0) {
					// The equivalent rate per period: nper 2, pv 100 and fv 121 give 1.21^(1/2) -
					// 1 = 0.1.
					nper.setNumber(Math.pow(fv.number / pv.number, 1.0 / nper.number) - 1.0);
					break;
				}
				nper.setError((short) 6);
				break;
			}
			// Arguments form condition/value pairs; the value after the first true condition
			// becomes the result, and error code 7 follows when none is true.
			case 49: {
				Operand pn = evaluator.firstArg();
				Operand value_pn = pn.next();

				// A condition that does not check as a boolean is treated as not true and the
				// search moves on.
				if (pn.checkBool(evaluator) && pn.isTrue()) {
					pn.copyFrom(value_pn);
					break;
				}
				// Conditions sit at even positions, each followed by its value: with four
				// arguments the pairs are 0/1 and 2/3.
				for (int i = 2; i < nArgs; i += 2) {
					Operand condition = value_pn.next();
					value_pn = condition.next();
					if (condition.checkBool(evaluator) && condition.isTrue()) {
						pn.copyFrom(value_pn);
						break dispatch;
					}
				}
				pn.setError((short) 7);
				break;
			}
			// Compares the first argument with each match value and returns the value paired with
			// the first equal one; an unpaired last argument is the default.
			case 50: {
				Operand pn = evaluator.firstArg();
				Operand v1 = pn.next();
				Operand value_pn = v1.next();
				// The expression and the first match value are resolved before comparing;
				// compareNoEmpty returns 0 for equal values.
				pn.resolve(evaluator);
				v1.resolve(evaluator);

				if (pn.compareNoEmpty(v1) == 0) {
					pn.copyFrom(value_pn);
					break;
				}
				// Pairs sit at positions 1/2, 3/4 and so on; with six arguments the loop checks
				// 3/4 and leaves position 5 as the default.
				for (int i = 3; i + 1 < nArgs; i += 2) {
					v1 = value_pn.next();
					value_pn = v1.next();
					v1.resolve(evaluator);
					if (pn.compareNoEmpty(v1) == 0) {
						pn.copyFrom(value_pn);
						break dispatch;
					}
				}
				// an argument left after the pairs is the default
				if (nArgs % 2 == 0)
					pn.copyFrom(value_pn.next());
				else
					pn.setError((short) 7);
				break;
			}
			// The first operand becomes the running exclusive-or: TRUE, TRUE, TRUE gives TRUE ^
			// TRUE = FALSE, then FALSE ^ TRUE = TRUE.
			case 51: {
				Operand pn = evaluator.firstArg();
				pn.resolve(evaluator);
				Operand value_pn = pn;
				// With a single argument this loop never runs, and the first operand stays as
				// resolved.
				for (int i = 1; i < nArgs; i++) {
					value_pn = value_pn.next();
					value_pn.resolve(evaluator);
					pn.setBoolean(pn.isTrue() ^ value_pn.isTrue());
				}
				break;
			}
			// Only the error named below is replaced; other errors and all other values pass
			// through unchanged.
			case 53: {
				Operand value = evaluator.firstArg();
				Operand valueIfNa = value.next();
				value.resolve(evaluator);

				// error code 7 is #N/A
				if (value.isError() && value.getValue() == 7.0) {
					value.copyFrom(valueIfNa);
				}
				break;
			}
			case 55: {
				Operand value_pn = evaluator.firstArg();
				// Only a single-cell reference with a sheet is inspected; any other operand is
				// left as it is, and a cell with no record answers false.
				if (value_pn.isSingle() && (value_pn.sheet != null)) {
					CellRecord cell = value_pn.sheet.getCell(value_pn.row1, value_pn.col1);
					value_pn.setBoolean(cell != null && cell.isFormula());
				}
				break;
			}
			// Sheet number of a referenced sheet, or of a sheet named by text.
			case 57: {
				Operand value_pn = evaluator.firstArg();
				if (value_pn.sheet != null) {
					value_pn.setInt(value_pn.sheet.getSheetNumber());
				}
				// A text argument is looked up by title in the evaluator's workbook; without a
				// workbook the text stays in place.
				if (value_pn.isText()) {
					String str = value_pn.getText();
					Workbook wb = evaluator.getWorkbook();
					if (wb != null) {
						value_pn.setInt(wb.findSheetByTitle(str).getSheetNumber());
					}
				}
				break;
			}
			// Counts the sheets of the referenced sheet's workbook, or else of the evaluator's
			// workbook.
			case 59: {
				Operand value_pn = evaluator.firstArg();
				if (value_pn.sheet != null) {
					value_pn.setInt(value_pn.sheet.workbook.getSheetCount());
				} else {
					Workbook wb = evaluator.getWorkbook();
					if (wb != null) {
						value_pn.setInt(wb.getSheetCount());
					} else {
						if (value_pn.isText()) {
							value_pn.getText();
							Workbook wb2 = evaluator.getWorkbook();
							if (wb2 != null)
								value_pn.setInt(wb2.getSheetCount());
						}
					}
				}
				break;
			}
			// Joins the text of all arguments in the evaluator's shared text builder.
			case 61: {
				Operand value_pn = evaluator.firstArg();
				Operand pn = value_pn;
				// The builder belongs to the evaluator and is cleared first, so text from an
				// earlier evaluation cannot reach this result.
				TextRunBuilder buff1 = evaluator.textBuilder;

				buff1.clear();
				int i = 0;

				while (i != nArgs) {
					// Cells, areas and arrays are flattened to one text by joinText before being
					// appended.
					if (pn.isCell() || pn.isArea() || pn.isArray()) {
						pn.joinText(evaluator);
						buff1.append(pn.text);
						i++;
						pn = pn.next();
						continue;
					}

					// Any other argument must convert to text; a failure reports through argError
					// and leaves the switch.
					if (!pn.checkText(evaluator)) {
						evaluator.argError(nArgs);
						break dispatch;
					}
					buff1.append(pn.text);
					i++;
					pn = pn.next();
				}
				// The first operand's array is reset before the joined text is stored in it.
				value_pn.resetArray();

				// A result longer than 32767 characters gives error code 3 instead of a cut text.
				if (buff1.length() > 32767) {
					value_pn.setErrorInt(3);
				} else {
					buff1.truncate(32767);
					value_pn.setText(buff1.toString());
				}
				break;
			}
			// Parses text into a number, with the optional second and third arguments supplying
			// their first character as separators.
			case 63: {
				EngineContext book = evaluator.getWorkbook().getContext();
				Operand value_pn = evaluator.firstArg();
				// sep1 is the second argument and sep2 the third; each stays null when absent.
				Operand sep1 = nArgs >= 2 ? value_pn.next() : null;
				Operand sep2 = nArgs > 2 ? sep1.next() : null;

				value_pn.dereference();
				if (sep1 != null)
					sep1.dereference();
				if (sep2 != null)
					sep2.dereference();
				// Missing or empty separator texts fall back to '.' for sep1 and ',' for sep2.
				char sep1_c = (sep1 != null && sep1.getText().length() > 0) ? sep1.getText().charAt(0) : '.';
				CellWriter sep1_cw = new CellWriter(book, sep1_c);
				char sep2_c = (sep2 != null && sep2.getText().length() > 0) ? sep2.getText().charAt(0) : ',';
				CellWriter sep2_cw = new CellWriter(book, sep2_c);
				// Only text is parsed; any other value goes through toNumber.
				if (value_pn.isText()) {
					// The parser receives the two writers in the order third argument, second
					// argument, and must consume the whole text; the fallback passes ',' and '.'
					// in the same positions.
					evaluator.numberParser.setText(value_pn.text);
					// first try the given separators, then the default ones
					if (evaluator.numberParser.parse(sep2_cw, sep1_cw)
							&& evaluator.numberParser.atEnd()) {
						value_pn.setNumber(evaluator.numberParser.parsedNumber);
					} else {
						// rewind returns the parser to the start of the text before the second
						// attempt.
						evaluator.numberParser.rewind();
						if ((evaluator.numberParser.parse(new CellWriter(book, ','), new CellWriter(book, '.')))
								&& evaluator.numberParser.atEnd()) {
							value_pn.setNumber(evaluator.numberParser.parsedNumber);
						} else {
							// Text that is blank after both attempts gives 0, anything else error
							// code 3.
							evaluator.numberParser.skipBlanks();
							if (evaluator.numberParser.atEnd()) {
								value_pn.setNumber(0.0);
							} else {
								value_pn.setError((short) 3);
							}
						}
					}
				} else {
					value_pn.toNumber(evaluator);
				}
				break;
			}
			case 64: {
				Operand value_pn = evaluator.numericArg();

				// A null from numericArg ends the case with nothing written here.
				if (value_pn == null)
					break;
				int i = (int) value_pn.number;

				// Codes from 1 to 0xFFFF become one char; 0 and larger values give error code 3.
				if (i >= 1 && i <= 0xFFFF) {
					value_pn.setChar((char) i);
				} else {
					value_pn.setError((short) 3);
				}
				break;
			}
			case 65: {
				Operand value_pn = evaluator.textArg();

				if (value_pn == null)
					break;
				if (value_pn.text.length() == 0)
					value_pn.setError((short) 3);
				else {
					// Only the first UTF-16 unit is read, so a character outside the basic plane
					// yields its high surrogate; empty text or a NUL char gives error code 3.
					char c = value_pn.text.charAt(0);
					if (c != 0)
						value_pn.setInt(c);
					else
						value_pn.setError((short) 3);
				}
				break;
			}
			// Joins the text arguments from position 3 on, separated by the first argument's text;
			// the second argument decides whether empty parts are skipped.
			case 66: {
				Operand pn = evaluator.firstArg();
				Operand v1 = pn.next();
				// The delimiter is dereferenced first, and an error in it is the result.
				pn.dereference();
				if (pn.isError())
					break;
				// An empty switch means ignore empty parts; otherwise it must convert to a boolean
				// and be true.
				boolean bIgnoreEmpty = v1.isEmpty() ? true : v1.toBoolean(evaluator) && v1.isTrue();
				// An error in the switch becomes the result.
				if (v1.isError()) {
					pn.copyFrom(v1);
					break;
				}
				Operand part = v1.next();
				TextRunBuilder buff1 = evaluator.textBuilder;
				buff1.clear();
				boolean bNeedAddDelimiter = false;
				// Parts start at argument index 2; bNeedAddDelimiter records that something has
				// been written, so no delimiter precedes the first part.
				int i = 2;
				while (true) {
					// The length limit is checked once every part has been added; over 32767
					// characters gives error code 3.
					if (i == nArgs) {
						if (buff1.length() > 32767) {
							pn.setErrorInt(3);
						} else {
							buff1.truncate(32767);
							pn.setText(buff1.toString());
						}
						break;
					}
					// A single value must convert to text, and an error in it becomes the result.
					if (!part.isCell() && !part.isArea() && !part.isArray() && !part.isRange()) {
						if (!part.checkText(evaluator)) {
							evaluator.argError(nArgs);
							break;
						}
						if (part.isError()) {
							pn.copyFrom(part);
							break;
						}
						// With delimiter "-", parts "a", "" and "b" give "a-b" when empty parts
						// are ignored and "a--b" otherwise; an empty part before anything was
						// written adds no delimiter either way.
						if (!part.text.isEmpty()) {
							if (bNeedAddDelimiter)
								buff1.append(pn.text);
							buff1.append(part.text);
							bNeedAddDelimiter = true;
						} else if (!bIgnoreEmpty && bNeedAddDelimiter) {
							buff1.append(pn.text);
						}
					} else {
						// Cells, areas, arrays and ranges are joined by the operand itself, given
						// the delimiter, the ignore switch and whether a delimiter is due before
						// its first item.
						part.joinWithDelimiter(evaluator, pn, bIgnoreEmpty, bNeedAddDelimiter);
						buff1.append(part.text);
						// Only a range that produced text marks the following part as needing a
						// delimiter.
						if (!part.text.isEmpty())
							bNeedAddDelimiter = true;
					}
					i++;
					part = part.next();
				}
				break;
			}
			// Returns the referenced cell's formula with a leading equals sign, or error code 7
			// when the argument is not a reference with a sheet or the cell has no formula.
			case 67: {
				Operand value_pn = evaluator.firstArg();
				if (value_pn.isReference() && (value_pn.sheet != null)) {
					try {
						String formula = value_pn.sheet.getFormula(value_pn.getRow1(), value_pn.getCol1());
						if (formula == null || formula.length() == 0)
							value_pn.setError((short) 7);
						else {
							value_pn.setString("=" + formula);
						}
					} catch (XlsException ex) {
						// On XlsException the stack trace is printed and the operand is left
						// unchanged.
						ex.printStackTrace();
					}
				} else {
					value_pn.setError((short) 7);
				}
				break;
			}
			case 69: {
				// The slot nArgs - 1 below the top, from which the result is read after
				// evaluateRange.
				int stackPtr = evaluator.top.stackIndex - (nArgs - 1);
				if (evaluator.skewAgg == null) {
					evaluator.skewAgg = new VarianceOp();
				}
				((VarianceOp) evaluator.skewAgg).evaluateRange(evaluator, evaluator.stack, stackPtr, nArgs);
				int nCount = ((VarianceOp) evaluator.skewAgg).count;
				CellValue pCellVal = evaluator.stack[stackPtr];
				// Multiplies by (n - 2) / sqrt(n(n - 1)), the ratio of population to sample
				// skewness; for n = 3 the factor is 1 / sqrt(6), about 0.408.
				if (nCount > 2 && !pCellVal.isError()) { // skew is undefined for n <= 2
					pCellVal.setNumber(pCellVal.getValue() * (nCount - 2) / Math.sqrt(nCount * (nCount - 1)));
				}
				// The slot's array content is reset so only the scalar result remains.
				evaluator.stack[stackPtr].resetArray();
				break;
			}
			case 71: {
				Operand x = evaluator.firstArg();
				if (evaluator.numericArgs(nArgs)) {
					Operand alpha = x.next();
					Operand beta = alpha.next();
					Operand cumulativeArg = beta.next();
					Operand lowerArg = nArgs < 5 ? null : cumulativeArg.next();
					Operand upperArg = nArgs < 6 ? null : lowerArg.next();
					double a1 = lowerArg != null ? lowerArg.number : 0.0;
					double b1 = upperArg != null ? upperArg.number : 1.0;
					double tx = x.number;
					double aa = alpha.number;
					double bb = beta.number;
					// The lower and upper bounds default to 0 and 1, and a cumulative argument
					// without a value counts as false.
					int cumulative = cumulativeArg.hasValue() ? cumulativeArg.number != 0.0 ? 1 : 0 : 0;
					// Alpha and beta must be positive, the bounds increasing and x within them;
					// otherwise error code 6.
					if (!(aa <= 0.0) && !(bb <= 0.0) && !(a1 >= b1) && !(tx < a1) && !(tx > b1)) {
						x.number = StatMath.betaDist(tx, aa, bb, a1, b1, cumulative != 0);
						break;
					}
					x.setError((short) 6);
					break;
				}
				// Reached when any argument is not numeric.
				x.setError((short) 3);
				break;
			}
			case 73: {
				Operand trials = evaluator.firstArg();
				Operand probability = trials.next();
				Operand successes = probability.next();
				Operand successes2 = nArgs < 4 ? null : successes.next();
				if (evaluator.numericArgs(nArgs)) {
					// Successes must lie between 0 and the trials, the trials must fit an int (at
					// most 2147483647) and the probability must lie between 0 and 1; otherwise
					// error code 6.
					if (!(successes.number < 0.0) && !(successes.number > trials.number) && !(trials.number > 2.147483647E09)
							&& !(probability.number < 0.0) && !(probability.number > 1.0)) {
						// With no upper bound the result is the probability of exactly that many
						// successes.
						if (successes2 == null) {
							trials.number = StatMath.binomDist((int) successes.number, (int) trials.number, probability.number, false);
							break;
						}
						// For a range the cumulative value below the lower bound is subtracted: 10
						// trials, probability 0.5 and the range 3 to 3 give P(X ≤ 3) - P(X ≤ 2) =
						// P(X = 3).
						if (successes.number > 0.0) {
							trials.number = StatMath.binomDist((int) successes2.number, (int) trials.number, probability.number, true)
									- StatMath.binomDist((int) successes.number - 1, (int) trials.number, probability.number, true);
							break;
						}
						// A lower bound of 0 needs nothing subtracted.
						trials.number = StatMath.binomDist((int) successes2.number, (int) trials.number, probability.number, true);
						break;
					}
					trials.setError((short) 6);
					break;
				}
				trials.setError((short) 3);
				break;
			}
			case 75: {
				Operand x = evaluator.firstArg();
				Operand degrees = x.next();
				// Only x and the degrees are checked as numbers; the cumulative flag is read from
				// its operand as it is.
				if (!evaluator.checkNumericArgs(2)) {
					break;
				}
				Operand cumulativeArg = degrees.next();
				int cumulative = cumulativeArg.hasValue() ? cumulativeArg.number != 0.0 ? 1 : 0 : 0;
				// x must not be negative and the degrees, truncated to a long, must lie from 1 up
				// to below 1e10.
				if (!(x.number < 0.0) && !(degrees.number < 1.0) && !(degrees.number >= 1E10)) {
					if (cumulative != 0) {
						// The cumulative result is 1 minus chiSquareDist, the complement of what
						// that call returns.
						x.number = 1.0 - StatMath.chiSquareDist(x.number, (long) degrees.number);
						break;
					}
					// The density uses the gamma distribution with shape df / 2 and scale 2, which
					// is the chi-square density with df degrees.
					x.number = StatMath.gammaDist(x.number, degrees.number / 2.0, 2.0, false);
					break;
				}
				x.setError((short) 6);
				break;
			}
			case 76: {
				Operand probability = evaluator.firstArg();
				Operand degrees = probability.next();

				if (!evaluator.checkNumericArgs(2)) {
					break;
				}
				if (!(probability.number < 0.0) && !(probability.number > 1.0) && !(degrees.number < 1.0) && !(degrees.number >= 1E10)) {
					// chiSquareInv is called with 1 - p, the complement of the given probability.
					probability.number = StatMath.chiSquareInv(1.0 - probability.number, (long) degrees.number);
					break;
				}
				probability.setError((short) 6);
				break;
			}
			case 77: {
				Operand alpha = evaluator.firstArg();
				Operand stdDev = alpha.next();
				Operand size = stdDev.next();

				if (!evaluator.numericArgs(3)) {
					break;
				}

				// Alpha must lie strictly between 0 and 1, the deviation must be positive and the
				// size at least 1; otherwise error code 6.
				if (!(alpha.number <= 0.0) && !(alpha.number >= 1.0) && !(stdDev.number <= 0.0) && !(size.number < 1.0)) {
					// The interval half-width: the t quantile for size - 1 degrees times the
					// deviation, over the square root of the size.
					alpha.number = StatMath.tInv(alpha.number, (long) (size.number - 1.0)) * stdDev.number / Math.sqrt(size.number);
					break;
				}
				alpha.setError((short) 6);
				break;
			}
			case 79: {
				// The first of the two arguments, one below the top slot.
				int stackPtr = evaluator.top.stackIndex - 1;

				if (evaluator.covarianceAgg == null) {
					evaluator.covarianceAgg = new DeviationCounter();
				}

				Operand first = evaluator.firstArg();
				// The result is read back from the first operand afterwards, and count gives the
				// number of pairs.
				evaluator.covarianceAgg.evaluate(evaluator, evaluator.stack, stackPtr);
				int nCount = evaluator.covarianceAgg.count;

				// Multiplying by n / (n - 1) turns the population covariance into the sample one,
				// 4/3 for four pairs; with one pair or none the value is left as computed.
				if (nCount > 1)
					first.setNumber(first.getValue() * nCount / (nCount - 1));
				first.resetArray();
				break;
			}
			case 81: {
				Operand x = evaluator.firstArg();
				Operand degrees1 = x.next();
				Operand degrees2 = degrees1.next();
				Operand cumulativeArg = degrees2.next();

				// The cumulative flag is read before the numeric check and counts as false without
				// a value.
				int cumulative = cumulativeArg.hasValue() && cumulativeArg.number != 0.0 ? 1 : 0;

				if (!evaluator.numericArgs(3)) {
					break;
				}

				double result = 0.0;

				// Degrees are truncated to int, and no range check is made here.
				if (cumulative != 0) {
					result = StatDistributions.fDistCumulative(x.number, (int) degrees1.number, (int) degrees2.number);
				} else {
					result = StatDistributions.fDistDensity(x.number, (int) degrees1.number, (int) degrees2.number);
				}

				x.setNumber(result);
				break;
			}
			case 82: {
				Operand probability = evaluator.firstArg();
				Operand degrees1 = probability.next();
				Operand degrees2 = degrees1.next();

				if (!evaluator.numericArgs(3)) {
					break;
				}

				// The probability and both degrees, truncated to int, are passed on without a
				// range check.
				probability.setNumber(StatDistributions.fInv(probability.number, (int) degrees1.number, (int) degrees2.number));
				break;
			}
			case 83: {
				Operand x = evaluator.firstArg();
				Operand degrees = x.next();
				Operand cumulativeArg = degrees.next();

				int cumulative = cumulativeArg.hasValue() && cumulativeArg.number != 0.0 ? 1 : 0;

				if (!evaluator.numericArgs(2)) {
					break;
				}

				double result = 0.0;

				// The flag picks the distribution function, otherwise the density; degrees are
				// truncated to int.
				if (cumulative != 0) {
					result = StatDistributions.tDistCumulative(x.number, (int) degrees.number);
				} else {
					result = StatDistributions.tDistDensity(x.number, (int) degrees.number);
				}

				x.setNumber(result);
				break;
			}
			case 84: {
				Operand x = evaluator.firstArg();

				if (!evaluator.numericArgs(3)) {
					break;
				}

				long degrees = (long) x.next().number;
				// The tail count is fixed at two here; case 85 uses one.
				int tails = 2;

				// x must not be negative and at least one degree is needed, otherwise error code
				// 6.
				if (!(x.number < 0.0) && degrees >= 1L && tails >= 1 && tails <= 2) {
					x.number = StatMath.tDist(x.number, degrees, tails);
					break;
				}
				x.setError((short) 6);
				break;
			}
			case 85: {
				Operand x = evaluator.firstArg();

				if (!evaluator.numericArgs(3)) {
					break;
				}

				long degrees = (long) x.next().number;
				// The one-tailed form of case 84.
				int tails = 1;

				if (!(x.number < 0.0) && degrees >= 1L && tails >= 1 && tails <= 2) {
					x.number = StatMath.tDist(x.number, degrees, tails);
					break;
				}
				x.setError((short) 6);
				break;
			}
			case 86: {
				Operand probability = evaluator.firstArg();
				Operand degrees = probability.next();

				if (!evaluator.numericArgs(2)) {
					break;
				}

				probability.setNumber(StatDistributions.tInv(probability.number, (int) degrees.number));
				break;
			}
			case 87: {
				Operand x = evaluator.firstArg();

				// When the argument does not convert, the operand is left as toNumber leaves it.
				if (!x.toNumber(evaluator)) {
				} else if (x.number <= 0.0) {
					// Zero and negative arguments give error code 6.
					x.setError((short) 6);
				} else {
					x.number = StatMath.lnGamma(x.number);
				}
				break;
			}
			case 88: {
				Operand x = evaluator.firstArg();

				if (!x.toNumber(evaluator)) {
				} else if (x.number <= 0.0) {
					x.setError((short) 6);
				} else {
					// Gamma through exp of its logarithm: 5 gives 4! = 24.
					x.number = Math.exp(StatMath.lnGamma(x.number));
				}
				break;
			}
			case 89: {
				Operand z = evaluator.firstArg();
				if (!z.toNumber(evaluator)) {
					break;
				}
				Operand cumulativeArg = z.next();
				// The flag chooses the cumulative distribution of the standard normal over its
				// density.
				int cumulative = cumulativeArg.hasValue() && cumulativeArg.number != 0.0 ? 1 : 0;
				double result = 0.0;
				if (cumulative != 0) {
					result = StatMath.normDist(z.number, 0.0, 1.0, true);
				} else {
					result = StatMath.normDist(z.number, 0.0, 1.0, false);
				}
				z.setNumber(result);
				break;
			}
			case 90: {
				Operand z = evaluator.firstArg();
				if (!z.toNumber(evaluator)) {
					break;
				}

				// The probability that a standard normal value lies between 0 and z: z = 0 gives
				// 0, z = 1.96 about 0.475.
				z.number = StatMath.normDist(z.number, 0.0, 1.0, true) - 0.5;
				break;
			}
			// Only the first four arguments are checked as numbers, the cumulative flag is read
			// before that check, and no range checks are made.
			case 91: {
				Operand sample = evaluator.firstArg();
				Operand sampleSize = sample.next();
				Operand population = sampleSize.next();
				Operand populationSize = population.next();
				Operand cumulativeArg = populationSize.next();
				int cumulative = cumulativeArg.hasValue() && cumulativeArg.number != 0.0 ? 1 : 0;
				if (!evaluator.numericArgs(4)) {
					break;
				}
				double result = 0.0;
				if (cumulative != 0) {
					// The cumulative value adds the point probabilities for 0 up to the sample
					// successes, truncated to a long.
					for (long successes = 0; successes <= (long) sample.number; successes++) {
						result += StatMath.hypGeomDist(successes, (long) sampleSize.number, (long) population.number, (long) populationSize.number);
					}
				} else {
					result = StatMath.hypGeomDist((long) sample.number, (long) sampleSize.number, (long) population.number, (long) populationSize.number);
				}
				sample.setNumber(result);
				break;
			}
			case 92: {
				Operand x = evaluator.firstArg();
				Operand mean = x.next();
				Operand stdDev = mean.next();
				Operand cumulativeArg = stdDev.next();

				// The first three arguments must be numbers and the flag must convert to a
				// boolean; otherwise argError for four arguments.
				if (evaluator.numericArgs(3) && cumulativeArg.toBoolean(evaluator)) {
					// x and the deviation must be positive, otherwise error code 6.
					if (stdDev.number <= 0.0 || x.number <= 0.0) {
						x.setError((short) 6);
						break;
					}
					// Uses the normal distribution of ln x; the density is divided by x, the
					// derivative of ln x.
					x.number = cumulativeArg.number != 0.0 ? StatMath.normDist(Math.log(x.number), mean.number, stdDev.number, true)
							: StatMath.normDist(Math.log(x.number), mean.number, stdDev.number, false) / x.number;
					break;
				}
				evaluator.argError(4);
				break;
			}
			case 93: {
				Operand failures = evaluator.firstArg();
				Operand successes = failures.next();
				Operand probability = successes.next();
				Operand cumulativeArg = probability.next();

				int cumulative = cumulativeArg.hasValue() && cumulativeArg.number != 0.0 ? 1 : 0;

				if (evaluator.numericArgs(3) && cumulativeArg.toBoolean(evaluator)) {
					// Failures must not be negative, successes must be positive and the
					// probability strictly between 0 and 1; otherwise error code 6.
					if (!(failures.number < 0.0) && !(successes.number <= 0.0) && !(probability.number <= 0.0) && !(probability.number >= 1.0)) {
						if (cumulative != 0) {
							double result = 0.0;
							// The cumulative value sums the point probabilities from 0 failures up
							// to the given count; a fractional count such as 2.5 sums 0, 1 and 2.
							for (int i = 0; i <= failures.number; i++) {
								result += StatMath.negBinomDist(i, successes.number, probability.number);
							}
							failures.number = result;
							break;
						}
						failures.number = StatMath.negBinomDist(failures.number, successes.number, probability.number);
						break;
					}
					failures.setError((short) 6);
					break;
				}
				evaluator.argError(4);
				break;
			}
			// Ranks a value, or each value of an array, within a data set as a fraction that
			// leaves out both ends, rounded to a given number of decimal digits.
			case 95: {
				// The first argument's slot, nArgs - 1 below the top.
				int stackPtr = evaluator.top.stackIndex - (nArgs - 1);
				if (evaluator.valueCollector == null) {
					evaluator.valueCollector = new NumberCollector();
				}
				Operand first = evaluator.firstArg();
				Operand x = first.next();
				Operand sig = nArgs < 3 ? null : x.next();
				// The number of digits defaults to 3, and an empty third argument keeps that
				// default.
				int digits = 3;

				if (nArgs == 3) {
					sig.resolve(evaluator);
					if (!sig.isEmpty()) {
						if (!sig.toNumber(evaluator)) {
							first.setError((short) 3);
							break;
						}
						digits = (int) sig.number;
					}
				}
				// The first operand is cleared and prepared as an array before the collector fills
				// it with the data set.
				first.clearValue();
				first.prepareArray();
				// An array or range as the value to rank makes the result an array of ranks of the
				// same shape.
				boolean hasRefArg = x.isArray() || x.isRange();
				if (!hasRefArg && !x.toNumber(evaluator)) {
					first.setError((short) 3);
					break;
				}

				CellGrid grid = null;
				if (hasRefArg) {
					if (x.isArray()) {
						// A fresh grid is made when the operand's array is shared with its range
						// data or missing, so the ranks written into it below leave the loaded
						// data untouched.
						if (x.rangeData == x.array || x.array == null) {
							x.array = new CellGrid();
						}
						x.array.copyFrom(x.rangeData);
					}
					grid = x.array;

					for (int r = 0; r < grid.getRowCount(); r++) {
						for (int c = 0; c < grid.getColCount(); c++) {
							// Every value to rank must convert to a number, otherwise error code
							// 6.
							if (!grid.get(r, c).coerceNumber(evaluator.sheet.getBook().getContext())) {
								first.setError((short) 6);
								break dispatch;
							}
						}
					}
				}

				((ValueCollector) evaluator.valueCollector).evaluate(evaluator, evaluator.stack, stackPtr, 1);
				// The collector was given one argument, the data set at stackPtr, and its values
				// are read back from the first operand's array.
				if (first.isError())
					break;
				int count = first.array.getColCount();
				if (count > 0) {
					CellValue[] input = first.array.getRow(0);
					// The search below expects the data in ascending order and stops at the first
					// value not below v.
					FormulaFunc.shellSort(input, count, false);

					// rank each of the requested values
					int row = 0;
					// For a single value the outer loop runs until a break dispatch inside; for an
					// array it runs once per row.
					while (!hasRefArg || row < grid.getRowCount()) {
						int col = 0;
						while (true) {
							if (hasRefArg && col >= grid.getColCount()) {
								row++;
								break;
							}
							CellValue n0 = hasRefArg ? grid.get(row, col) : x;
							double v = n0.number;
							int i;
							// i becomes the index of the first data value not below v, or count
							// when v is above them all.
							for (i = 0; i < count && input[i].number < v; i++) {
							}
							// A value above the largest or below the smallest gives error code 7.
							if (i < count && (i != 0 || !(input[i].number > v))) {
								double result;
								// With data 1, 2, 3, 4 and v = 2.5, i is 2 and the result is ((2.5
								// - 2) / (3 - 2) + 2) / 5 = 0.5; v = 1 gives i = 0 and 1 / 5 =
								// 0.2. A single data value always gives 1.
								if (count == 1) {
									result = 1.0;
								} else {
									double scale = 1.0 / (count + 1);
									if (i == 0) {
										result = scale;
									} else {
										double min = input[i - 1].number;
										result = ((v - min) / (input[i].number - min) + i) * scale;
									}
								}
								// The digits are checked only once a value has been placed: below
								// 1 gives error code 6, 309 or more error code 2, and more than 15
								// is cut to 15.
								if (digits <= 0) {
									first.setError((short) 6);
									break dispatch;
								}
								if (digits >= 309) {
									first.setError((short) 2);
									break dispatch;
								}
								if (digits > 15)
									digits = 15;
								double pow = Math.pow(10.0, digits);
								// Math.rint rounds half to even at the chosen digit.
								double rounded = Math.rint(result * pow) / pow;
								// For an array each cell is replaced by its rank and the scan
								// moves to the next column.
								if (hasRefArg) {
									n0.setNumber(rounded);
									col++;
									continue;
								}
								first.setNumber(rounded);
								break dispatch;
							}
							first.setError((short) 7);
							break dispatch;
						}
					}
					// The grid of ranks becomes the first operand's array, the function's result.
					first.asGrid();
					first.array.copyFrom(grid);
					break;
				}
				// An empty data set gives error code 3 unless the collector already wrote an
				// error.
				if (!first.isError()) {
					first.setError((short) 3);
				}
				break;
			}
			case 97: {
				Operand number = evaluator.firstArg();
				Operand chosen = number.next();

				if (!evaluator.numericArgs(4)) {
					break;
				}
				// number to the power chosen: 3 and 2 give 9.
				number.number = Math.pow(number.number, chosen.number);
				break;
			}
			case 98: {
				Operand x = evaluator.firstArg();

				if (!evaluator.numericArgs(1)) {
					break;
				}
				x.number = StatMath.normDist(x.number, 0.0, 1.0, false);
				break;
			}
			// Ranks a number, or each number of an array, within the reference, giving tied values
			// the average of their positions.
			case 99: {
				if (evaluator.valueCollector == null) {
					evaluator.valueCollector = new NumberCollector();
				}
				Operand number = evaluator.firstArg();
				Operand ref = number.next();
				Operand order = ref.next();
				// Without an order argument ascending stays 0.
				int ascending = 0;
				if (nArgs == 3) {
					if (!order.toNumber(evaluator)) {
						evaluator.argError(nArgs);
						break;
					}
					ascending = order.number != 0.0 ? 1 : 0;
				}

				// The reference operand is cleared before the collector refills it with the
				// reference's numbers.
				ref.clearValue();

				boolean bHasRefArg = number.isArray() || number.isRange();
				CellGrid refValAddress = null;
				if (!bHasRefArg && !number.toNumber(evaluator)) {
					if (!number.toNumber(evaluator)) {
						evaluator.argError(nArgs);
						break;
					}
				} else if (bHasRefArg) {
					// A fresh grid is made when the operand's array is shared with its range data
					// or missing, so the ranks written below leave the loaded data untouched.
					if (number.isArray()) {
						if (number.rangeData == number.array || number.array == null) {
							number.array = new CellGrid();
						}
						number.array.copyFrom(number.rangeData);
					}
					refValAddress = number.array;

					for (int r = 0; r < refValAddress.getRowCount(); r++) {
						for (int c = 0; c < refValAddress.getColCount(); c++) {
							// A value that will not convert gives error code 6 and ends the
							// evaluation with return.
							if (!refValAddress.get(r, c).coerceNumber(evaluator.sheet.getBook().getContext())) {
								number.setError((short) 6);
								return;
							}
						}
					}
					// The operand is marked as a dynamic array, so the ranks written into its
					// cells form the result.
					number.kind = Operand.DYNAMIC_ARRAY;
				} else if (!number.isNumber()) {
					number.setError((short) 7);
					break;
				}

				((ValueCollector) evaluator.valueCollector).evaluate(evaluator, evaluator.stack, ref.stackIndex, 1);
				// An error met while collecting the reference is copied into the result operand.
				if (ref.isError()) {
					number.setError((short) (int) ref.number);
					break;
				}

				int count = ((ValueCollector) evaluator.valueCollector).size;

				if (count > 0) {
					CellValue[] input = ref.array.getRow(0);
					// The sort flag is true for the default order ascending == 0, the reverse of
					// the false passed by case 95.
					FormulaFunc.shellSort(input, count, ascending == 0);

					// rank each of the requested values
					int row = 0;
					while (true) {
						// For an array every row is ranked before the switch is left; a single
						// number returns from inside the loop.
						if (bHasRefArg && row >= refValAddress.getRowCount())
							break dispatch;
						for (int col = 0; !bHasRefArg || col < refValAddress.getColCount(); col++) {
							CellValue n0 = bHasRefArg ? refValAddress.get(row, col) : number;
							double v = n0.number;

							double dupRank = 0.0;
							int dupCount = 0;
							int i;
							// Each position whose value equals v adds its one-based position: data
							// sorted as 5, 3, 3, 1 and v = 3 give (2 + 3) / 2 = 2.5.
							for (i = 0; i < count; i++) {
								if (input[i].number == v) {
									dupRank += (double) (i + 1);
									dupCount++;
								}
							}

							double rank = i + 1;
							if (dupCount > 0)
								rank = dupRank / dupCount;

							// A value not in the reference gives error code 7 for that cell.
							if (dupCount == 0) {
								n0.setError((short) 7);
								if (!bHasRefArg)
									return;
							} else {
								n0.setNumber(rank);
								if (!bHasRefArg)
									return;
							}
						}
						row++;
					}
				}
				if (ref.isError()) {
					number.setError((short) (int) ref.number);
					break;
				}
				number.setError((short) 3);
				break;
			}
			// Returns the most frequent value, which must occur at least twice; among equally
			// frequent values the one met first in the original order wins.
			case 100: {
				if (evaluator.modeAgg == null) {
					evaluator.modeAgg = new NumberCollector();
				}
				Operand first = evaluator.firstArg();
				// a scratch entry, to sort a copy of the values in
				Operand second = new Operand(evaluator, null);
				((ValueCollector) evaluator.modeAgg).evaluate(evaluator, evaluator.stack, first.stackIndex, nArgs);
				if (first.isError())
					break;
				// The collector leaves the values in row 0 of the first operand's array, one per
				// column.
				int count = first.array.getColCount();
				if (count > 0) {
					// The values are copied into a scratch operand before sorting, so the first
					// operand keeps the original order needed to break ties.
					second.asGrid().copyFrom(first.array);

					CellValue[] input = second.array.getRow(0);
					FormulaFunc.shellSort(input, count, false);

					// find the length of the longest block of equal values
					int nBlocks = 0;
					// j is the length of the current run of equal values, n_max the longest so
					// far, nBlocks how many runs reached that length, and result the value of the
					// first longest run.
					int j = 0;
					int n_max = 1;
					double result = 0.0;
					for (int i = 0; i < count; i++) {
						if (i != 0 && input[i].number == input[i - 1].number) {
							// A run reaching the current maximum adds a block; one growing past
							// it, after counting once at equality, resets nBlocks to 1 at the new
							// length.
							if (++j == n_max) {
								nBlocks++;
							} else if (j > n_max) {
								n_max = j;
								nBlocks = 1;
								result = input[i].number;
							}
						} else {
							j = 1;
						}
					}

					// With no value repeated n_max stays 1 and the result is error code 7.
					if (n_max > 1) {
						if (nBlocks == 1) {
							first.setNumber(result);
							break;
						}
						// several blocks have the same length: take the one whose value comes first in the original order
						CellValue[] pDest = first.array.getRow(0);
						int m = count - 1;
						// The second pass scans the sorted values again and, each time a run
						// reaches n_max, finds where that value first appears in the original
						// order, keeping the smallest position in m.
						for (int i = 0; i < count; i++) {
							if (i != 0 && input[i].number == result) {
								if (++j == n_max) {
									for (int k = 0; k < count; k++) {
										if (pDest[k].number == result) {
											// A value appearing no earlier than m leaves m
											// unchanged.
											if (k >= m)
												break;
											m = k;
											break;
										}
									}
								}
							} else {
								result = input[i].number;
								j = 1;
							}
						}

						// For original values 3, 1, 3, 1 both runs have length 2; value 1 first
						// appears at position 1 and value 3 at position 0, so m is 0 and the
						// result is 3.
						first.setNumber(first.array.get(0, m).number);
						break;
					}
				}
				first.setError((short) 7);
				break;
			}
			// Largest value of a range among the positions where every range/criteria pair
			// matches; an array of criteria gives an array of results, one per criterion.
			case 102: {
				Operand maxRange = evaluator.firstArg();
				Operand criteriaRange = maxRange.next();
				Operand criteria0 = criteriaRange.next();

				// An array criterion is copied into a grid of its own, which receives the results
				// element by element.
				boolean rangeRef = criteria0.isArray();
				if (rangeRef && criteria0.isArray()) {
					if (criteria0.rangeData == criteria0.array
							|| criteria0.array == null) {
						criteria0.array = new CellGrid();
					}
					criteria0.array.copyFrom(criteria0.rangeData);
				}
				criteria0.resolve(evaluator);

				// The criterion must be a number, text or boolean unless it is an array, the
				// criteria range must be a range, and the result range must be a range ending
				// within 1048576 rows and 16384 columns; a failure writes error code 3 into the
				// second slot.
				if (!rangeRef && !criteria0.isNumber() && !criteria0.isText() && !criteria0.isBoolean()
						|| !criteriaRange.isRange()
						|| nArgs >= 3 && (!maxRange.isRange() || maxRange.getRow1() + maxRange.getRowCount() > 1048576
						|| maxRange.getCol1() + maxRange.getColCount() > 16384)) {
					if (!criteriaRange.isError())
						criteriaRange.setError((short) 3);
				} else if (nArgs < 3) {
					maxRange.copyFrom(criteriaRange);
				}

				// A second matcher serves the further criteria, so evaluator.criteriaMatcher keeps
				// the first criterion for the whole scan.
				CriteriaMatcher cm = new CriteriaMatcher(com.selnotia.util.FormatEnv.of(evaluator.getWorkbook().getContext()));

				// Without an array criterion both loops run once, and the first operand is the
				// value being built.
				for (int r = 0; r < (rangeRef ? criteria0.array.getRowCount() : 1); ++r) {
					cellLoop:
					for (int c = 0; c < (rangeRef ? criteria0.array.getColCount() : 1); ++c) {
						CellValue valueRef;
						// Each element of an array criterion is loaded into the criterion operand,
						// and its result is written back into that element.
						if (rangeRef) {
							valueRef = criteria0.array.get(r, c);
							criteria0.load(valueRef);
						} else {
							valueRef = maxRange;
						}

						criteria0.resolve(evaluator);

						// The start value lies below any number, and the first matching number
						// replaces it outright.
						valueRef.setNumber(-Double.MAX_VALUE);
						boolean isfirst = true;
						// Criteria that are not numbers, texts or booleans leave the start value
						// in place.
						if (criteria0.isNumber() || criteria0.isText() || criteria0.isBoolean()) {

							// The iterator walks the cells of the criteria range; the offsets of
							// each match locate the cells at the same position in the other
							// ranges.
							evaluator.rangeIterator.init(criteriaRange.sheet, criteriaRange.getRow1(), criteriaRange.getCol1(),
									criteriaRange.getRow2(), criteriaRange.getCol2());
							if (evaluator.rangeIterator.first()) {
								evaluator.criteriaMatcher.setCriteria(criteria0);

								rangeLoop:
								do {
									if (evaluator.criteriaMatcher.matches(evaluator.rangeIterator.current, evaluator.legacyMode)) {
										// Offsets are relative to the criteria range's top-left
										// cell.
										int offr = evaluator.rangeIterator.row - criteriaRange.getRow1();
										int offc = evaluator.rangeIterator.col - criteriaRange.getCol1();

										// the further range/criteria pairs must match as well
										int paraIndex = nArgs - 3;
										Operand cf_aM = criteria0;

										// The arguments after the first criterion form (nArgs - 3)
										// / 2 further pairs: with seven arguments paraIndex goes
										// 4, 2, 0 and two pairs are checked.
										while (paraIndex > 1) {
											paraIndex -= 2;

											Operand range = cf_aM.next();
											Operand criteria = cf_aM = range.next();

											criteria.resolve(evaluator);

											cm.setCriteria(criteria);

											CellRecord nxtcell = range.sheet.getCell(range.getRow1() + offr,
													range.getCol1() + offc);

											// A missing cell or a failed match rejects the
											// position; continue in the do-while evaluates next()
											// and so moves to the following cell.
											if (nxtcell == null || !cm.matches(nxtcell, evaluator.legacyMode)) {
												continue rangeLoop;
											}
										}

										// The cell at the same offset in the result range supplies
										// the value.
										CellRecord cell = maxRange.sheet.getCell(maxRange.getRow1() + offr,
												maxRange.getCol1() + offc);

										if (null != cell) {
											if (cell.isNumber()) {
												if (isfirst) {
													valueRef.number = cell.number;
													isfirst = false;
													// continue goes through the loop condition to the
													// next cell of the criteria range.
													continue;
												}
												valueRef.number = Math.max(valueRef.number, cell.number);
												continue;
											}
											// An error cell in the result range makes that
											// element's result the error and skips the rest of its
											// scan, including the 0 default below.
											if (cell.isError()) {
												valueRef.setError(cell.getErrorCode());
												continue cellLoop;
											}
										}
									}
								} while (evaluator.rangeIterator.next());

								// When no matching number was found the result is 0 instead of the
								// start value.
								if (isfirst) {
									valueRef.setInt(0);
								}
							}
						}
					}
				}

				// For an array criterion the grid of results becomes the first operand's array.
				if (rangeRef) {
					maxRange.resizeArray(criteria0.array.getRowCount(), criteria0.array.getColCount());
					maxRange.array.copyFrom(criteria0.array);
				}
				break;
			}
			// The mirror of case 102: the same scan, starting from the largest double and keeping
			// the minimum.
			case 103: {
				Operand minRange = evaluator.firstArg();
				Operand criteriaRange = minRange.next();
				Operand criteria0 = criteriaRange.next();

				boolean rangeRef = criteria0.isArray();
				if (rangeRef && criteria0.isArray()) {
					if (criteria0.rangeData == criteria0.array
							|| criteria0.array == null) {
						criteria0.array = new CellGrid();
					}
					criteria0.array.copyFrom(criteria0.rangeData);
				}
				criteria0.resolve(evaluator);

				if (!rangeRef && !criteria0.isNumber() && !criteria0.isText() && !criteria0.isBoolean()
						|| !criteriaRange.isRange()
						|| nArgs >= 3 && (!minRange.isRange() || minRange.getRow1() + minRange.getRowCount() > 1048576
						|| minRange.getCol1() + minRange.getColCount() > 16384)) {
					if (!criteriaRange.isError())
						criteriaRange.setError((short) 3);
				} else if (nArgs < 3) {
					minRange.copyFrom(criteriaRange);
				}

				CriteriaMatcher cm = new CriteriaMatcher(com.selnotia.util.FormatEnv.of(evaluator.getWorkbook().getContext()));

				for (int r = 0; r < (rangeRef ? criteria0.array.getRowCount() : 1); ++r) {
					cellLoop:
					for (int c = 0; c < (rangeRef ? criteria0.array.getColCount() : 1); ++c) {
						CellValue valueRef;
						if (rangeRef) {
							valueRef = criteria0.array.get(r, c);
							criteria0.load(valueRef);
						} else {
							// Unlike case 102, the first operand is resolved before it is reused
							// as the result value.
							minRange.resolve(evaluator);
							valueRef = minRange;
						}

						criteria0.resolve(evaluator);

						valueRef.setNumber(Double.MAX_VALUE);
						boolean isfirst = true;
						if (criteria0.isNumber() || criteria0.isText() || criteria0.isBoolean()) {

							evaluator.rangeIterator.init(criteriaRange.sheet, criteriaRange.getRow1(), criteriaRange.getCol1(),
									criteriaRange.getRow2(), criteriaRange.getCol2());
							if (evaluator.rangeIterator.first()) {
								evaluator.criteriaMatcher.setCriteria(criteria0);

								rangeLoop:
								do {
									if (evaluator.criteriaMatcher.matches(evaluator.rangeIterator.current, evaluator.legacyMode)) {
										int offr = evaluator.rangeIterator.row - criteriaRange.getRow1();
										int offc = evaluator.rangeIterator.col - criteriaRange.getCol1();

										// the further range/criteria pairs must match as well
										int paraIndex = nArgs - 3;
										Operand cf_aM = criteria0;

										while (paraIndex > 1) {
											paraIndex -= 2;

											Operand range = cf_aM.next();
											Operand criteria = cf_aM = range.next();

											criteria.resolve(evaluator);

											cm.setCriteria(criteria);

											CellRecord nxtcell = range.sheet.getCell(range.getRow1() + offr,
													range.getCol1() + offc);

											if (nxtcell == null || !cm.matches(nxtcell, evaluator.legacyMode)) {
												continue rangeLoop;
											}
										}

										CellRecord cell = minRange.sheet.getCell(minRange.getRow1() + offr,
												minRange.getCol1() + offc);

										if (null != cell) {
											if (cell.isNumber()) {
												if (isfirst) {
													valueRef.number = cell.number;
													isfirst = false;
													continue;
												}
												// Only this comparison and the start value differ
												// from case 102.
												valueRef.number = Math.min(valueRef.number, cell.number);
												continue;
											}
											if (cell.isError()) {
												valueRef.setError(cell.getErrorCode());
												continue cellLoop;
											}
										}
									}
								} while (evaluator.rangeIterator.next());

								if (isfirst) {
									valueRef.setInt(0);
								}
							}
						}
					}
				}

				if (rangeRef) {
					minRange.resizeArray(criteria0.array.getRowCount(), criteria0.array.getColCount());
					minRange.array.copyFrom(criteria0.array);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The Monday-to-Friday days of a part week, from the start's weekday to the end's, both
	 * counted; weekdays run from 1 (Sunday) to 7.
	 */
	private static int partWeekWorkdays(int startWeekday, int endWeekday)
	{
		// Walks from the start weekday to the end weekday and counts the days that are neither
		// Sunday (1) nor Saturday (7); equal weekdays count that one day, and 6 to 2 walks 6, 7,
		// 1, 2 for a count of 2.
		int days = 0;
		// day % 7 + 1 wraps 7 back to 1, so the walk always moves forward through the week.
		for (int day = startWeekday;; day = day % 7 + 1) {
			if (day != 1 && day != 7)
				days++;
			if (day == endWeekday)
				return days;
		}
	}

	/**
	 * Checks the holidays: they are converted to whole day numbers, weekend days and
	 * duplicates are set to -1.
	 *
	 * @return 0 on success, otherwise the error code
	 */
	private static short addWorkdaysHolidaysCheck(Evaluator context, Operand op, DateTimeValue wd)
	{
		// Works on the holiday cache in place; case 20 later counts holidays with a plain range
		// test that relies on the -1 markers written here.
		CellGrid holiday = op.rangeData;
		int holi_rows = holiday.getRowCount();
		int holi_cols = holiday.getColCount();

		for (int rowOffset = 0; rowOffset < holi_rows; ++rowOffset) {
			CellValue[] colA = holiday.getRow(rowOffset);
			cellLoop:
			for (int colOffset = 0; colOffset < holi_cols; ++colOffset) {
				CellValue colB = colA[colOffset];

				// Empty cells are marked -1.
				if (colB.getType() == 0) {
					// empty
					colB.setNumber(-1.0);
				} else {
					// A cell that will not convert gives error code 3.
					if (!colB.coerceNumber(context.engine.ctx)) {
						return 3;
					}

					// Times of day are dropped so holidays compare as whole day numbers.
					colB.number = Math.floor(colB.number);
					double v = colB.number;

					// The date base is added as for the start and end dates; an invalid serial
					// gives error code 6.
					if (!wd.setSerial(colB.number + CommonFunctions.dateBase(context), 0)) {
						return 6;
					}

					// Only weekdays are kept; Saturday and Sunday end at -1 below, as the weekday
					// count already leaves them out.
					if (wd.weekday != 1 && wd.weekday != 7) {
						// search the previous values for duplicates
						int prevRow = 0;
						// Searches every earlier cell, the rows before in full and the current row
						// up to this column; a match marks this cell -1 so the day is subtracted
						// only once.
						while (true) {
							if (prevRow > rowOffset) {
								continue cellLoop;
							}
							CellValue[] cA = holiday.getRow(prevRow);
							for (int prevCol = 0; prevCol < holi_cols && (prevRow != rowOffset || prevCol < colOffset); prevCol++) {
								// Earlier cells already hold floored days or -1, so equal days are
								// found.
								if (cA[prevCol].number == v) {
									colB.number = -1.0;
									continue cellLoop;
								}
							}
							prevRow++;
						}
					}
					colB.number = -1.0;
				}
			}
		}

		return 0;
	}

	/**
	 * Adds workdays to a start day.
	 *
	 * @param op1 the result operand
	 * @param op2 the days operand
	 * @param op3 the holidays, may be null
	 * @param offset the start day
	 * @param hint the number of workdays to add
	 */
	private void addWorkdaysHolidays(Evaluator context, Operand op1, Operand op2, Operand op3, double offset, double hint)
	{
		if (true) {
			// This method's holidays are passed on as the holidays of addWorkdays with no weekend
			// operand, so weekend type 1, Saturday and Sunday, applies.
			addWorkdays(context, op1, op2, null, op3, offset, hint);
			return;
		}
		// the older weekday-table calculation below is no longer used
		CellGrid pHoliday = null;
		int holi_rows = 0;
		int holi_cols = 0;
		double rest = 0.0;

		if (op3 != null) {
			pHoliday = op3.rangeData;
			holi_rows = pHoliday.getRowCount();
			holi_cols = pHoliday.getColCount();
			rest = holi_rows * holi_cols;
		}

		double previous = rest + 1.0;
		double result = offset;
		while (rest != previous) {
			int workday5 = (int) (hint + (hint >= 0.0 ? rest : -rest));
			int result7 = workday5 / 5 * 7;
			int restdays = workday5 % 5;
			int shift;
			if (hint < 0.0)
				shift = result7 - ("".charAt((context.startDate.weekday - 1) * 5 - restdays) - 48 - 2);
			else
				shift = result7 + ("".charAt((context.startDate.weekday - 1) * 5 + restdays) - 48 - 2);
			result = offset + shift;

			previous = rest;

			if (pHoliday != null) {
				double low = offset;
				double high = result;
				if (high < low) {
					double temp = low;
					low = high;
					high = temp;
				}

				rest = 0.0;
				// count the holidays within the range
				for (int rowOffset = 0; rowOffset < holi_rows; ++rowOffset) {
					CellValue[] pSRow = pHoliday.getRow(rowOffset);
					for (int colOffset = 0; colOffset < holi_cols; ++colOffset) {
						double holiday = pSRow[colOffset].number;
						if (holiday > low && holiday <= high)
							rest += 1.0;
						else if (holiday != -1.0)
							pSRow[colOffset].number = -1.0;
					}
				}
			}
		}

		if (!context.startDate.setSerial(result, 0))
			op1.setError((short) 6);
		else
			op1.setNumber(result);
	}

	/**
	 * Adds workdays day by day, skipping weekend days and holidays.
	 *
	 * @param op1 the result operand
	 * @param op2 the days operand
	 * @param op3 the weekend operand, may be null
	 * @param op4 the holidays, may be null
	 * @param offset the start day
	 * @param hint the number of workdays to add
	 */
	private void addWorkdays(Evaluator context, Operand op1, Operand op2, Operand op3, Operand op4, double offset, double hint)
	{
		int errorCode = 6;
		// weekend days as 0 = Sunday ... 6 = Saturday
		int[] weekendDays = new int[0];
		if (op3 != null && !op3.isNumber()) {
			if (op3.dereference()) {
				String weekendStr = op3.getText();
				if (weekendStr != null && weekendStr.length() == 7) {
					ArrayList<Integer> list = new ArrayList<>();
					for (int i = 0; i < weekendStr.length(); i++) {
						if (weekendStr.charAt(i) == '1') {
							list.add(Integer.valueOf(i));
						}
					}
					weekendDays = new int[list.size()];
					for (int i = 0; i < list.size(); i++) {
						weekendDays[i] = list.indexOf(i);
					}
				}
			}
		} else {
			// Without a weekend operand the table type is 1, Saturday and Sunday.
			int weekendType = op3 == null ? 1 : (int) op3.number;
			int[][] weekendTable = {new int[0], {6, 0}, {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, new int[0], new int[0],
					new int[0], {0}, {1}, {2}, {3}, {4}, {5}, {6}};
			// Types past the end of the table fall back to 1.
			if (weekendType >= weekendTable.length) {
				weekendType = 1;
			}
			weekendDays = weekendTable[weekendType];
		}
		ArrayList<Long> holidayList = new ArrayList<>();
		short nRet;
		// Holidays on weekend days are left out of the list, so a day is not skipped twice.
		if (op4 != null && (nRet = collectHolidays(context, op4, context.holidayDate, weekendDays, holidayList)) != 0) {
			op1.setError(nRet);
			return;
		}
		// Days are floored first, so 2.7 adds two workdays and -2.3 moves back three.
		double rest = Math.floor(hint);
		// Zero days returns the start unchanged.
		if (rest == 0.0) {
			op1.setNumber(offset);
			return;
		}
		int step = 0;
		// The calendar starts from the date in startDate, which the caller set from offset plus
		// the date base; the result is still given in offset's numbering.
		Calendar calendar = new GregorianCalendar(context.startDate.year, context.startDate.month - 1, context.startDate.day);
		if (rest >= 0.0) {
			// rest grows by one for each weekend day or holiday passed, so step covers the
			// requested workdays plus the skipped days: from a Friday, one workday becomes three
			// calendar days, ending on Monday.
			while (step < rest) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				long timeInMillis = calendar.getTimeInMillis();
				for (int i = 0; i < weekendDays.length; i++) {
					if (dayOfWeek == weekendDays[i] + 1) {
						rest += 1.0;
						break;
					}
				}
				if (holidayList.contains(timeInMillis)) {
					rest += 1.0;
				}
				step++;
				// Stepping out of the serial range gives error code 6.
				double current = offset + step;
				if (current < 0.0 || current >= 2.958466E06) {
					op1.setError((short) 6);
					return;
				}
			}
		} else {
			// The backward walk mirrors the forward one, with skipped days lowering rest and 0
			// itself counted out of range.
			while (step > rest) {
				calendar.add(Calendar.DAY_OF_YEAR, -1);
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				long timeInMillis = calendar.getTimeInMillis();
				for (int i = 0; i < weekendDays.length; i++) {
					if (dayOfWeek == weekendDays[i] + 1) {
						rest -= 1.0;
						break;
					}
				}
				if (holidayList.contains(timeInMillis)) {
					rest -= 1.0;
				}
				step--;
				double current = offset + step;
				if (current <= 0.0 || current >= 2.958466E06) {
					op1.setError((short) 6);
					return;
				}
			}
		}
		// The result is offset moved by the calendar days stepped.
		op1.setNumber(offset + step);
	}

	/**
	 * Collects the holidays that are not weekend days into the given list as calendar times.
	 *
	 * @return 0 on success, otherwise the error code
	 */
	private static short collectHolidays(Evaluator context, Operand op, DateTimeValue wd, int[] weekendDays, ArrayList<Long> holidayList)
	{
		// Works on the holiday cache in place, marking empty and weekend cells -1.
		CellGrid holiday = op.rangeData;
		int holi_rows = holiday.getRowCount();
		int holi_cols = holiday.getColCount();
		for (int rowOffset = 0; rowOffset < holi_rows; rowOffset++) {
			CellValue[] colA = holiday.getRow(rowOffset);
			for (int colOffset = 0; colOffset < holi_cols; colOffset++) {
				CellValue colB = colA[colOffset];
				if (colB.getType() == 0) {
					colB.setNumber(-1.0);
				} else {
					// A cell that does not convert gives error code 3.
					if (!colB.coerceNumber(context.engine.ctx)) {
						return 3;
					}
					colB.number = Math.floor(colB.number);
					// A day of -1, whether written by an earlier pass or present in the data, is
					// skipped.
					if (colB.number != -1.0) {
						// The date base is added before setSerial, and an invalid serial gives
						// error code 6.
						if (!wd.setSerial(colB.number + CommonFunctions.dateBase(context), 0)) {
							return 6;
						}
						// wd.weekday uses 1 for Sunday and weekendDays 0, hence the + 1.
						boolean isWeekend = false;
						for (int i = 0; i < weekendDays.length; i++) {
							if (wd.weekday == weekendDays[i] + 1) {
								isWeekend = true;
								break;
							}
						}
						if (!isWeekend) {
							// Each kept holiday is stored as the millisecond time of its midnight
							// in the default time zone, the same form the day-stepping loops
							// compare against. Duplicates are kept, but callers test with
							// contains, so a day still counts once.
							holidayList.add(Long.valueOf(new GregorianCalendar(wd.year, wd.month - 1, wd.day).getTimeInMillis()));
							continue;
						}
						// A holiday on a weekend day is marked -1.
						colB.number = -1.0;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Parses the first argument as a number in the given base, ten digits at most,
	 * the highest digit carrying the sign.
	 */
	private static boolean parseBaseNumber(Evaluator context, int base, long min, long max)
	{
		// Works on and writes into the first operand: on success it holds the value, on failure an
		// error code, and the boolean says which.
		Operand arg = context.firstArg();
		double multiplier = 1.0;
		int digitCount = 0;
		// An empty argument gives error code 7 before it is even resolved.
		if (arg.isEmpty()) {
			arg.setError((short) 7);
			return false;
		}
		arg.resolve(context);
		// A number is read through its decimal digits, each taken as a digit in the given base:
		// 1010 in base 2 gives 10.
		if (arg.isNumber()) {
			if (arg.number < 0.0) {
				arg.setError((short) 6);
				return false;
			}
			// Negative and fractional numbers give error code 6.
			long digits = (long) arg.number;
			if (arg.number != digits) {
				arg.setError((short) 6);
				return false;
			}
			arg.number = 0.0;
			// The negative flag is set when the number exceeds base / 2 × 10^9, which is
			// 1000000000 for base 2.
			boolean negative = digits > base / 2 * 1000000000L;
			int pos = 0;
			// Takes decimal digits from the lowest up, at most ten; digits left over after ten
			// give error code 6 below.
			for (; pos < 10 && digits > 0L; digits /= 10L, pos++) {
				long digit = digits % 10L;
				// A decimal digit not valid in the base, such as 2 in base 2, gives error code 6.
				if (digit >= base) {
					arg.setError((short) 6);
					return false;
				}
				// The tenth digit carries the sign: its complement is added and the total negated
				// and lowered by one. For 1111111111 in base 2 the lower digits add 0 and the
				// result is -(0 + 1) = -1.
				if (pos == 9 && digit >= base / 2) {
					long excess = digit - base / 2;
					long complement = base / 2 - 1 - excess;
					arg.number += complement * multiplier;
					arg.number = -(arg.number + 1.0);
				} else if (negative) {
					arg.number += (base - 1 - digit) * multiplier;
				} else {
					arg.number += digit * multiplier;
				}
				multiplier *= (double) base;
			}
			// Leftover digits, or a value outside the caller's limits, give error code 6.
			if (digits > 0L || arg.number < min || arg.number > max) {
				arg.setError((short) 6);
				return false;
			}
		} else if (arg.isText()) {
			TextBuffer text = arg.text;
			int length = text.length();
			// Text must hold one to ten characters, otherwise error code 6.
			if (length > 10 || length == 0) {
				arg.setError((short) 6);
				return false;
			}
			// The leading character decides the sign for ten-character text.
			char c = text.chars[0];
			int index = "0123456789ABCDEF".indexOf(c, 0);
			// Lowercase a to f are found by starting the second search at index 10, so they get
			// the same values as uppercase.
			if (index == -1) {
				index = "0123456789abcdef".indexOf(c, 10);
			}
			// Only a ten-character text can be negative, and only when its first digit lies in the
			// top half of the base.
			boolean negative = length == 10 && index >= base / 2;
			double value = 0.0;
			// Reads characters from last to first, so multiplier rises by the base with each
			// position.
			while (length-- > 0) {
				char ch = text.chars[length];
				int digit;
				// A character that is not a hexadecimal digit, or not valid in the base, gives
				// error code 6.
				if ((digit = "0123456789ABCDEF".indexOf(ch, 0)) == -1
						&& (digit = "0123456789abcdef".indexOf(ch, 10)) == -1 || digit >= base) {
					arg.setError((short) 6);
					return false;
				}
				// The leading digit closes the complement form as in the number path: FFFFFFFFFF
				// in base 16 gives -1, while 1F gives 31.
				if (length == 0 && text.length() == 10 && digit >= base / 2) {
					int excess = digit - base / 2;
					value = -(value + (base / 2 - 1 - excess) * multiplier + 1.0);
				} else if (negative) {
					value += (base - 1 - digit) * multiplier;
				} else {
					value += digit * multiplier;
				}
				multiplier *= (double) base;
			}
			// The caller's limits then apply, error code 6 otherwise.
			if (value < min || value > max) {
				arg.setError((short) 6);
				return false;
			}
			arg.setNumber(value);
		} else if (arg.isEmpty()) {
			arg.setNumber(0.0);
		} else {
			// Any other value gives error code 3 unless it already is an error, which is left in
			// place; both paths return false.
			if (!arg.isError()) {
				arg.setError((short) 3);
				return false;
			}
			if (arg.isError()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the number of the operand as text in the given base. Negative numbers use
	 * ten digits in complement form.
	 */
	private static void formatBaseNumber(Operand arg, int base, int places)
	{
		// Fractions are truncated toward zero.
		long value = (long) arg.number;
		boolean negative = false;
		// Negative numbers always use ten digits: value becomes -(v + 1) and each digit is
		// complemented, so -3 turns into 2 and then into 1111111101 in base 2.
		if (value < 0L) {
			negative = true;
			places = 10;
			value = -(value + 1L);
		}
		// Places of zero or less, including the -1 for an absent argument, start with ten
		// positions.
		int pos = places <= 0 ? 10 : places;
		TextBuffer text = arg.initText(pos);
		text.setLength(pos);
		// With given places exactly that many digits are written, padded with leading zeros, so 10
		// in base 2 with eight places is 00001010; without places writing stops once the value is
		// used up, though at least one digit is written.
		for (; pos > 0 && (places > 0 || value > 0L || pos == 10); value /= (long) base) {
			pos--;
			int digit = (int) (value % base);
			if (negative) {
				digit = base - 1 - digit;
				if (places == 0) {
					digit += base;
				}
			}
			text.chars[pos] = "0123456789ABCDEF".charAt(digit);
		}
		// A value left over means the number needs more digits than allowed: 10 in base 2 with
		// three places fits only 010, so error code 6.
		if (value > 0L) {
			arg.setError((short) 6);
		}
		// Without places the unused leading positions are dropped: 10 in base 2 gives 1010.
		if (places == -1 && pos > 0) {
			text.keepLast(10 - pos);
		}
	}

	/**
	 * Returns the index of the last unit that matches the text, or -1.
	 */
	private static short findLongestMatch(TextBuffer text, TextBuffer[] units)
	{
		short index;
		// Scans from the last entry down and returns the first, that is the highest, index whose
		// entry matches the text; -1 when none does.
		for (index = 47; index >= 0 && !text.matches(units[index]); index--) {
		}
		return index;
	}

}
