/*
 * Holds one criterion and tests table cells against it. setCriteria turns a number, boolean, error
 * or text value into an operator code plus a typed value in a CriteriaBuffer. Text that does not
 * parse as a value is compiled into a pattern slot of the RangeCopier. setCellReference instead
 * stores a formula that matches evaluates again for each row. matches reads the cell in the
 * criteria column, applies type rules that differ in compatibility mode, and maps the buffer's
 * comparison result through the operator. clear sets operator back to -1 and empties the buffer
 * and pattern text.
 */
package com.selnotia.formula;

import com.selnotia.ss.filter.RangeCopier;
import com.selnotia.ss.Table;

/**
 * Internal class used to track and evaluate criteria.
 */
class CriteriaMatcher extends com.selnotia.util.Reusable
{

	private final RangeCopier targetTable;
	private CriteriaBuffer valueBuffer;
	private com.selnotia.util.TextBuffer pattern;
	/**
	 * Codes 0 to 5 are positions in operatorCodes, and 4 is also the default when text has no
	 * prefix. Code 6 compares against criteriaCell, 7 never matches and -1 is unset.
	 */
	private short operator;
	private short criteriaIndex;
	private boolean patternValid;
	private boolean patternIsLiteral;
	private boolean matchWhole;
	/**
	 * Slot of this criterion's compiled pattern in targetTable, or -1 when no slot is assigned.
	 */
	private int tableIndex;
	private Formula criteriaCell;

	protected short getOperator()
	{
		return this.operator;
	}

	protected boolean getMatchWhole()
	{
		return this.matchWhole;
	}

	protected boolean getPatternValid()
	{
		return this.patternValid;
	}

	protected boolean getPatternIsLiteral()
	{
		return this.patternIsLiteral;
	}

	protected int getTableIndex()
	{
		return this.tableIndex;
	}

	// Saved operator state used during evaluation...
	private Formula savedCell;
	private short savedOperator;
	private int savedIndex;

	private final com.selnotia.util.TaskContext dataSource;

	CriteriaMatcher(RangeCopier thisTable, com.selnotia.util.TaskContext dataSource)
	{
		this.targetTable = thisTable;
		this.dataSource = dataSource;
		this.operator = -1;
		this.valueBuffer = new CriteriaBuffer(this);
		this.pattern = new com.selnotia.util.TextBuffer(dataSource);
		this.criteriaCell = null;
		this.savedCell = null;
		// Invalidate the index
		savedOperator = 0;
		tableIndex = -1;
	}

	@Override
	public void clear()
	{
		this.operator = -1;
		this.valueBuffer.clear();
		this.pattern.reset();
		this.criteriaCell = null;
	}

	/**
	 * setCriteria tries these prefixes in order and the index of the first one consumed becomes
	 * the operator. The two-code entries come first, so they are checked before the single-code
	 * ones.
	 */
	private static final short[][] operatorCodes =
	{
		{60, 61}, { 62, 61}, {60, 62}, {60}, { 61}, {62}
	};

	protected void setCriteria(Table intab, com.selnotia.util.Value m2, short column, boolean wantsWhole)
	{
		this.matchWhole = wantsWhole;
		// Operator 4 stays unless a prefix from operatorCodes is consumed below.
		this.operator = 4;
		this.criteriaIndex = column;

		this.criteriaCell = null;

		// A null value clears the buffer and leaves operator 4.
		if (m2 == null) {
			valueBuffer.clear();
		} else {
			if (m2.isNumber()) {
				valueBuffer.setNumber(m2.value);
			} else if (m2.isBoolean()) {
				valueBuffer.setBoolean(m2.value != 0.0);
			} else if (m2.isError()) {
				// The error code is carried in value and narrowed to short.
				valueBuffer.setError((short) (int) m2.value);
			} else {
				pattern.set(m2.text);

				boolean matchLiteral = false;

				// A leading comparison operator selects the operator code
				for (short patternI = 0; patternI < operatorCodes.length; patternI++) {
					if (pattern.consumePrefix(operatorCodes[patternI])) {
						matchLiteral = true;

						this.operator = patternI;

						break;
					}
				}

				// A compiled pattern is used when compatibility mode sees no prefix, when operator
				// 4 wants a whole match, or when the remaining text fails to parse. The ||
				// short-circuits, so parse only runs, and only fills valueBuffer, when both
				// earlier tests are false.
				if (intab.compatMode && !matchLiteral || this.operator == 4 && wantsWhole
						|| !valueBuffer.parse(intab.sheet.getParseContext(), pattern, null)) {
					RangeCopier copier = setRange();

					int patterns = copier.getCapacity();

					int storedPatterns = copier.getCount();

					// Grows the item array by one slot when it is empty or full. Example: capacity
					// 2 with 2 stored builds a 3-element array, copies items 0 and 1 and creates a
					// pattern at index 2; tableIndex then becomes 2 and the position 3.
					if (patterns == 0 || patterns <= storedPatterns) {
						com.selnotia.util.TextPattern[] newPatterns = new com.selnotia.util.TextPattern[storedPatterns + 1];

						if (patterns > 0 && storedPatterns >= 0)
							System.arraycopy(copier.getItems(), 0, newPatterns, 0, storedPatterns);

						newPatterns[storedPatterns] = com.selnotia.util.PatternFactory.create(null, dataSource.getLocale(), dataSource.getMatchOptions());
						copier.setItems(newPatterns);
					}

					tableIndex = storedPatterns;
					copier.setPosition(storedPatterns + 1);

					// Copies only the live span of the pattern text, starting at its offset, into
					// an array of exact length for compile.
					char[] localPattern = new char[pattern.length()];
					if (pattern.length() > 0)
						System.arraycopy(pattern.chars, pattern.offset, localPattern, 0, pattern.length());

					patternValid = copier.getItem(tableIndex).compile(localPattern, localPattern.length, true);

					// True when no operator prefix was consumed.
					patternIsLiteral = !matchLiteral;

					valueBuffer.setPattern(pattern);
				}
			}
		}
	}

	protected void setCriteria(Table intab, com.selnotia.util.Value m2, short column)
	{
		setCriteria(intab, m2, column, false);
	}

	protected void setCellReference(com.selnotia.ss.FormulaBase cellRef, short column)
	{
		// Operator 6 defers the value to criteriaCell, which matches evaluates for each row.
		this.operator = 6;
		this.criteriaCell = (Formula) cellRef;
		this.criteriaIndex = column;
		this.matchWhole = false;
	}

	protected void setNeverMatch()
	{
		this.operator = 7;
	}

	/**
	 * Returns whether the cell at rowIndex in the criteria column meets the criterion. For
	 * operator 6, evaluationCol is the column at which the formula is evaluated.
	 */
	protected boolean matches(int rowIndex, int evaluationCol, Table curTable)
	{
		int p;
		int m2Return = 0;
		boolean result;

		CellValue refCell = null;

		boolean isRecalcing = curTable.compatMode;

		// Cleared first so that the finally block only restores state saved by this call.
		savedCell = null;

		try {
			if(operator == 6) {
				Recalculator ggg = (Recalculator) curTable.sheet.calculator;
				// During a recalculation the shared evaluator runs the formula; otherwise the
				// sheet's evaluation context calculates it.
				if(ggg.inRecalc) {
					Evaluator pg = ggg.evaluator;

					try {
						pg.evaluateFormula(criteriaCell, curTable, rowIndex, evaluationCol);

					} catch(InterruptedException ie) {
						// Sets the interrupt flag again so callers still see it, and reports no
						// match.
						Thread.currentThread().interrupt();
						return false;
					}

					refCell = pg.getResult();

					refCell.resolve(pg);

				} else {
					refCell = (CellValue) curTable.sheet.getEvalContext().calculateFormula(criteriaCell, curTable, rowIndex, evaluationCol, true);
				}

				m2Return = classifyResult(isRecalcing, refCell);

				// A boolean result decides the match directly. Any type other than number or
				// string fails it.
				if(m2Return > -1)
					return m2Return != 0;

				valueBuffer.load(refCell);

				// The operator, the cell and tableIndex are saved because the buffer now holds the
				// evaluated value. tableIndex is -1 during the comparison, and the finally block
				// puts all three back.
				savedCell = criteriaCell;
				savedOperator = operator;
				savedIndex = tableIndex;

				tableIndex = -1;
			}

			if (operator == 7) {
				result = false;

				return result;
			}

			// An empty text criterion can only match under operators 4 and 2.
			if(valueBuffer.isString() && valueBuffer.text.length() == 0 && (operator != 4 && operator != 2))
				return false;

			com.selnotia.ss.Cell valueA = curTable.getCell(rowIndex, criteriaIndex);

			// An empty cell matches only operator 2 with non-empty text, or operator 4 with empty
			// text. Example: criterion text of length 0 under operator 4 matches a blank cell.
			if(valueA == null || valueA.isEmpty()) {
				// NO VALUE...
				result = ((operator == 2)
						&& valueBuffer.isString()
						&& valueBuffer.text.length() > 0)
						|| ((operator == 4)
								&& valueBuffer.isString()
								&& valueBuffer.text.length() == 0);

				return result;
			} else {
				if(!isRecalcing) {
					// Outside compatibility mode, a type mismatch makes operator 2 match. Every
					// other case fails unless the criterion is text under operator 4 with
					// matchWhole set and no valid pattern; that case goes on to the comparison.
					if (valueA.getType() != valueBuffer.getType()) {
						if(operator == 2)
							return true;
						else if(!valueBuffer.isString() || !matchWhole || patternValid || operator != 4)
							return false;
					}
				} else {
					// In compatibility mode, types 1 and 3 may match each other, types 2 and 4
					// must match exactly, and any other cell type goes straight to the comparison.
					switch(valueA.getType()) {
						case 1 :
							if(valueBuffer.getType() != 1 && valueBuffer.getType() != 3)
								return false;
							break;
						case 2 :
							if(valueBuffer.getType() != 2)
								return false;
							break;
						case 3 :
							if(valueBuffer.getType() != 1 && valueBuffer.getType() != 3)
								return false;
							break;
						case 4 :
							if(valueBuffer.getType() != 4)
								return false;
							break;
						default :
							break;
					}
				}

				p = valueBuffer.compareWith(valueA, dataSource);

				// Maps the comparison sign to the operator, and codes 5 and -1 fall to the default
				// p < 0. Operator 6 is still set here because restoring waits for finally, so
				// reference criteria test for equality.
				switch(operator) {
					case 0 :
						result = p >= 0;
						break;
					case 1 :
						result = p <= 0;
						break;
					case 2 :
						result = p != 0;
						break;
					case 3 :
						result = p > 0;
						break;
					case 4 :
					case 6 :
						result = p == 0;
						break;
					default :
						result = p < 0;
						break;
				}

				return result;
			}
		} finally {
			if(savedCell != null) {
				criteriaCell = savedCell;
				operator = savedOperator;
				savedCell = null;
				tableIndex = savedIndex;

				// Empty hook run after the saved fields are restored; subclasses can override it.
				restoreState();
			}
		}
	}

	/**
	 * Returns 1 or 0 for a boolean value, -1 for a number or string that
	 * still has to be compared and 0 otherwise.
	 */
	private int classifyResult(boolean isRecalcing, CellValue value)
	{
		int m2Return;
		if(value.isBoolean()) {
			m2Return = value.isTrue() ? 1 : 0;
		} else
			m2Return = value.isNumber() || value.isString() ? -1 : 0;

		return m2Return;
	}

	protected RangeCopier setRange()
	{
		// The RangeCopier returned here is the one that setCriteria fills with compiled patterns.
		return targetTable;
	}

	protected void restoreState()
	{
	}
}
